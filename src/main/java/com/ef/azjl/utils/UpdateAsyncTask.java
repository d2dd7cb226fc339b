/*
 * Checks a remote service for a newer app version, asks the user, downloads the package and opens
 * the system installer. doInBackground posts a request, reads a JSON reply and compares the
 * reported version with the installed one as floats. If the reported version is newer,
 * publishProgress asks the UI thread to show a dialog, and the worker waits on the volatile choice
 * field that the dialog's buttons set. onProgressUpdate handles the progress markers, and
 * onPostExecute turns the result code into a toast or the install intent. The fields pass data
 * from the worker to these UI callbacks, and an AsyncTask runs only once, so each check needs a
 * new instance.
 */
package com.ef.azjl.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ef.azjl.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAsyncTask extends AsyncTask<Context, Integer, Integer> {
	private String version;
	private String updateInfo;
	private String downloadUrl;
	private ProgressDialog pd;
	private Context context;
	/**
	 * -1 until the user answers, 0 for cancel, 1 for download; volatile so the waiting worker sees
	 * the UI thread's write.
	 */
	private volatile int choice = -1;

	@Override
	protected Integer doInBackground(Context... params) {
		// -1已是最新版本 -2网络错误 0取消或出错 1已下载
		context = params[0];
		// The system property azjl.update.url overrides the built-in address when it is set.
		String url = System.getProperty("azjl.update.url", "https://updates.example/download/moblie_update.php");
		HttpPost httpRequest = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				JSONObject jsonObject = new JSONObject(strResult);
				// All three keys are required; a missing key throws JSONException and the task
				// returns 0.
				version = jsonObject.getString("版本号");
				updateInfo = jsonObject.getString("更新内容");
				downloadUrl = jsonObject.getString("下载地址");
				if (Float.parseFloat(version) > getAppVersion()) {
					publishProgress(-1);
					// Checks every 100 ms until a button is pressed; the dialog is not cancelable,
					// so one of the buttons must be used.
					while (choice == -1) {
						Thread.sleep(100);
					}
					if (choice == 0)
						return 0;
					URL pkgUrl = new URL(downloadUrl);
					URLConnection conn = pkgUrl.openConnection();
					// Sends (0, length) to open the progress dialog with its maximum set.
					publishProgress(0, conn.getContentLength());
					BufferedInputStream bis = new BufferedInputStream(
							conn.getInputStream());
					byte[] bytes = new byte[1024];
					int len;
					// The path SDpath/update/<version>.apk must match the one onPostExecute gives
					// the installer.
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(MainActivity.SDpath + "/update/"
									+ version + ".apk"));
					while ((len = bis.read(bytes)) != -1) {
						bos.write(bytes, 0, len);
						bos.flush();
						// Each chunk count is at least 1, because read blocks until data arrives
						// or the stream ends, so it never clashes with the -1 and 0 markers.
						publishProgress(len);
					}
					bis.close();
					bos.close();
					return 1;

				} else
					return -1;
			} else
				return -2;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// A version such as 1.2.3 is no number: the check ends as on any other error.
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Parses versionName as a float, e.g. 2.5. A name that is not a number throws
	 * NumberFormatException to doInBackground, which then returns 0.
	 */
	private float getAppVersion() {
		PackageManager manager = context.getPackageManager();
		float version = 0;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			String ver = info.versionName;
			version = Float.parseFloat(ver);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] == -1) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("发现新版本");
			dialog.setMessage(updateInfo);
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					choice = 0;
				}
			});
			dialog.setCancelable(false);
			dialog.setNeutralButton("下载", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					choice = 1;
				}
			});

			dialog.create().show();
		} else if (values[0] == 0) {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setProgress(0);
			pd.setTitle("下载中");
			pd.show();
			pd.setMax(values[1]);
		} else {
			// Adds each chunk's byte count to the running progress.
			pd.setProgress(pd.getProgress() + values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Result 0 without a progress dialog, from a cancel or an error before the download, shows
		// nothing.
		if (result != null) {
			if (result == -1) {
				// The toast is skipped only when the context's class is exactly MainActivity;
				// other contexts, subclasses included, show it.
				if (context.getClass() != MainActivity.class)
					Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
			} else if (result == 1) {
				pd.dismiss();
				Uri uri = Uri.fromFile(new File(MainActivity.SDpath + "/update/"
						+ version + ".apk"));
				Intent in = new Intent(Intent.ACTION_VIEW);
				in.setDataAndType(uri, "application/vnd.android.package-archive");
				// Needed because the context may not be an Activity, and starting an activity from
				// a non-Activity context requires a new task.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			} else if (result == -2) {
				Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
			} else if (pd != null) {
				// The download began and failed.
				pd.dismiss();
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
