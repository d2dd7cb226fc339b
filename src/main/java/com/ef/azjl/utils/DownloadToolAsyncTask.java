/*
 * Downloads a zip archive in the background and unpacks it into the app's files directory, then
 * marks the python directory and zipalign as executable. doInBackground steers a progress dialog
 * through publishProgress codes that onProgressUpdate decodes. -100 opens a connection dialog, 0
 * with the content length opens a horizontal bar, -1 switches to the unpack message, and any other
 * value is a byte count added to the bar. onPostExecute closes the dialog, then shows a toast on
 * success or an undismissable dialog whose button finishes the Activity passed in. The context and
 * pd fields are shared between the background step and the UI callbacks.
 */
package com.ef.azjl.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class DownloadToolAsyncTask extends AsyncTask<Context, Integer, Integer> {
    Context context;
    String path;
    private ProgressDialog pd;

    @Override
    //result - 操作结果
    //1 - 完成
    //-1 - 下载失败
    //-2 - 解压失败
    protected Integer doInBackground(Context... params) {
        // Kept for the UI callbacks. The error dialogs cast it to Activity, so execute should
        // receive an Activity.
        context = params[0];
        int result = -1;
        try {
            // The URL comes from the system property azjl.tool.url when it is set, otherwise from
            // the default shown.
            URL url = new URL(System.getProperty("azjl.tool.url", "https://tools.example/azjl_update/raw/master/newtool.zip"));
            publishProgress(-100);//开始建立连接
            URLConnection connection = url.openConnection();
            BufferedInputStream buffer = new BufferedInputStream(connection.getInputStream());
            byte[] bufs = new byte[1024];
            int len;
            // URLConnection.getContentLength returns -1 when the server sends no length, and that
            // value becomes the bar's maximum.
            publishProgress(0, connection.getContentLength());
            File dir = context.getExternalCacheDir();
            // Staged as tool.zip in the external cache directory, replacing any earlier copy.
            path = dir.getPath() + "/tool.zip";
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(path));
            while ((len = buffer.read(bufs)) != -1) {
                outputStream.write(bufs, 0, len);
                outputStream.flush();
                // Each positive chunk length is forwarded, and onProgressUpdate adds it to the
                // bar.
                publishProgress(len);
            }
            buffer.close();
            outputStream.close();
            result = 1;
            publishProgress(-1);//解压
            // Set before extraction, so it holds the python path even if unpacking then fails.
            MainActivity.PythonPath = context.getFilesDir().getPath() + "/python";
            ZipFile zip = new ZipFile(path);
            zip.extractAll(context.getFilesDir().getPath());
            String cmd[] = {
                    "cd " + context.getFilesDir().getPath(),
                    "chmod -R 755 python",
                    "chmod 755 zipalign"
            };
            // All three commands run in one call. The cd must come first so that the relative
            // names python and zipalign resolve inside the files directory.
            ShellUtils.execCommand(cmd, false);
            // The archive is deleted only on this success path; after a ZipException it stays in
            // the cache directory.
            new File(path).delete();
        } catch (IOException e) {
            // Any IOException, including one raised after result was set to 1, reports -1, which
            // shows the network error.
            result = -1;
        } catch (ZipException e) {
            System.out.println(e.toString());
            result = -2;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... p) {
        // The first value is a code; the length in p[1] comes only with code 0.
        if (p[0] == -100) {
            pd = new ProgressDialog(context);
            pd.setMessage("正在建立连接...");
            pd.setCancelable(false);
            pd.show();
        } else if (p[0] == 0) {
            // Replaces the connection dialog opened for -100 with a determinate progress bar.
            pd.dismiss();
            pd = new ProgressDialog(context);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setCancelable(false);
            pd.setMax(p[1]);
            pd.setProgress(0);
            pd.setTitle("正在下载");
            pd.setMessage("正在下载数据包...");
            pd.show();
        } else if (p[0] == -1) {
            pd.setMessage("正在解压");
        } else {
            // Any other value is a chunk length from the download loop, added to the bar's current
            // position.
            pd.setProgress(pd.getProgress() + p[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer s) {
        // 1 is success, -2 is an extraction failure, and every other result, which here means -1,
        // shows the download error.
        if (s == 1) {
            pd.cancel();
            Toast.makeText(context, "完成", Toast.LENGTH_SHORT).show();
        }else if(s==-2){
            pd.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("解压错误，请到官方群反馈问题");
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Casts the shared context to Activity and finishes it, which closes the
                    // screen that started the task.
                    Activity context = (Activity)DownloadToolAsyncTask.this.context;
                    context.finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }else {
            pd.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("下载错误，请检查网络");
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity context = (Activity)DownloadToolAsyncTask.this.context;
                    context.finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
    }
}
