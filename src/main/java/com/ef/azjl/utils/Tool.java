/*
 * Static file helpers for archive and storage work: gzip, zip and cpio extraction, zip and bzip2
 * packing, recursive copy and delete, a free-space query and a shell call that runs a Python
 * script. The zip and cpio extractors share checkInside, which rejects any entry whose canonical
 * path falls outside the target directory before anything is created for it. Most helpers report
 * failure through a boolean, a fixed return value or a log line instead of throwing. unzip,
 * unPackCpio and packGzip pass IOExceptions on to the caller.
 */
package com.ef.azjl.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ef.azjl.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class Tool {
	/***
	 * 第一个参数为文件的路径，第二个参数为解压后文件的名字，一般解压前后文件名文字不变。
	 * 
	 * @param inFileName
	 * @param outFileName
	 */
	public static void UnGzip(String inFileName, String outFileName) {
		int BUFFER = 1024;
		try {
			BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(outFileName));// 输出流
			FileInputStream fis = new FileInputStream(inFileName);// 文件输入流
			GZIPInputStream gzip = new GZIPInputStream(new BufferedInputStream(
					fis));
			byte[] buffer = new byte[BUFFER];
			int len = -1;
			while ((len = gzip.read(buffer)) != -1) {
				dest.write(buffer, 0, len);
			}
			dest.close();
			gzip.close();

		} catch (Exception e) {
			// 捕捉异常: a partial output is removed, so no caller takes it for the whole file
			e.printStackTrace();
			new File(outFileName).delete();
		}
	}

	/**
	 * Extracts every entry of the zip at zipPath into filePath, creating that directory and any
	 * sub-directories the entry names need, and replacing existing files of the same name. The
	 * first entry that escapes the directory aborts with an IOException, and entries written
	 * before it stay on disk.
	 */
	public static void unzip(String zipPath, String filePath) throws Exception {
		File zipFile = new File(zipPath);
		File unzipFileDir = new File(filePath);

		if (!unzipFileDir.exists() || !unzipFileDir.isDirectory()) {
			unzipFileDir.mkdirs();
		}

		String szName = "";
		String tmpPath = filePath + "/";
		int ch2;
		byte[] data = new byte[1024];

		ZipFile zipIn = new ZipFile(zipFile);
		Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipIn.entries();
		while (e.hasMoreElements()) {
			ZipEntry zipEntry = e.nextElement();
			szName = zipEntry.getName();

			// 接着的这一段是防止压缩文件里如果有目录结构，创建子目录，否则后面说到的FileOutputStream是创建不了文件的
			String filePathName = tmpPath + File.separator + szName;
			// Runs before any directory or file is made for this entry, so a name such as ../x
			// stops extraction at once; the doubled separator in out//a/b.txt is harmless because
			// canonical resolution removes it.
			checkInside(unzipFileDir, new File(filePathName));
			String fileTmpDirectoryPath = filePathName;
			// Cutting at the last separator gives the parent, e.g. out//a/b.txt gives out//a,
			// which is created even when the archive has no directory entry for it or lists it
			// later.
			if (fileTmpDirectoryPath.lastIndexOf(File.separator) != -1) {
				fileTmpDirectoryPath = fileTmpDirectoryPath.substring(0,
						fileTmpDirectoryPath.lastIndexOf(File.separator));
			} else {
				fileTmpDirectoryPath = "";
			}

			File f = new File(fileTmpDirectoryPath);
			if (!f.exists() || !f.isDirectory()) {
				f.mkdirs();
			}

			// 检查文件是否存在
			f = new File(filePathName);
			// Directory entries end here once created; only file entries reach the copy below.
			if (zipEntry.isDirectory()) {
				f.mkdirs();
				continue;
			}
			if (f.exists()) {
				SecurityManager sm = new SecurityManager();
				sm.checkDelete(filePathName);
				f.delete();
			}

			// 开始解压文件
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			BufferedInputStream bis = new BufferedInputStream(
					zipIn.getInputStream(zipEntry));
			while ((ch2 = bis.read(data, 0, 1024)) != -1) {
				bos.write(data, 0, ch2);
			}
			bos.flush();
			bos.close();
			bis.close();
		}
		zipIn.close();
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
	 * separator stops a sibling that shares a prefix from passing: for base /data/out,
	 * /data/out2/f fails, while /data/out/f and /data/out itself pass.
	 */
	private static void checkInside(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + target.getPath());
		}
	}

	/**
	 * Adds a file as one entry named curPath plus its name, or walks a directory and extends the
	 * prefix by the directory name and a slash, so an empty directory adds no entry. An
	 * IOException on one file is logged, that file is skipped, and the walk continues with the
	 * next entry.
	 */
	private static void zipFileOrDirectory(ZipOutputStream out,
			File fileOrDirectory, String curPath) throws IOException {
		FileInputStream in = null;
		try {
			if (fileOrDirectory.isDirectory()) {
				// recursive
				File[] entries = fileOrDirectory.listFiles();
				for (int i = 0; i < entries.length; i++) {
					zipFileOrDirectory(out, entries[i],
							curPath + fileOrDirectory.getName() + "/");
				}
			} else {
				// write file to zip
				byte[] buffer = new byte[4096];
				int bytes_read;
				in = new FileInputStream(fileOrDirectory);
				ZipEntry entry = new ZipEntry(curPath + fileOrDirectory.getName());
				out.putNextEntry(entry);
				while ((bytes_read = in.read(buffer)) != -1)
					out.write(buffer, 0, bytes_read);
				out.closeEntry();
			}
		} catch (IOException ex) {
			Log.e("zip", "zipFileOrDirectory", ex);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * A single file becomes one root entry, while for a directory only its contents are added, so
	 * src/a/b.txt is stored as a/b.txt without the src name. Every path returns 0, failures
	 * included; closing the stream in finally writes the zip's central directory.
	 */
	public static byte zip(String src, String dest) throws IOException {
		ZipOutputStream out = null;
		try {
			File outFile = new File(dest);
			File fileOrDirectory = new File(src);
			out = new ZipOutputStream(new FileOutputStream(outFile));
			if (fileOrDirectory.isFile()) {
				zipFileOrDirectory(out, fileOrDirectory, "");
			} else {
				File[] entries = fileOrDirectory.listFiles();
				for (int i = 0; i < entries.length; i++) {
					// recursive
					zipFileOrDirectory(out, entries[i], "");
				}
			}
			return 0;
		}catch(IOException e){
			Log.e("zip", "zip", e);
			return 0;
		}catch(Throwable e){
			// any other failure is swallowed as well
			return 0;
		}finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	// 删除指定文件夹及其下所有文件
	public static boolean deleteDirectory(final String pathStr) {
		// Returns true only when the directory and everything under it were removed; a missing
		// path or a plain file gives false. Deletion stops at the first child that cannot be
		// removed and leaves the rest in place.
		String dir = pathStr;
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		boolean result = false;
		File folder = new File(dir);
		if (folder.exists() && folder.isDirectory()) {

			boolean flag = true;
			File[] files = folder.listFiles();
			// 如果是目录使用递归删除
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					flag = files[i].delete();
					if (!flag)
						break;
				} else if (files[i].isDirectory()) {
					flag = deleteDirectory(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
			// The folder is removed last because File.delete fails on a non-empty directory.
			if (flag)
				if (folder.delete())
					result = true;
		}
		return result;
	}

	/**
	 * Copies byte for byte and replaces any file at fileTo. Returns true only when the whole copy
	 * finished and both streams closed; a missing source or any I/O error gives false.
	 */
	public static boolean copyFile(String fileFrom, String fileTo) {
		boolean copystate = false;
		File file = new File(fileFrom);
		byte[] buffer = new byte[1024];
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(file));
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(fileTo));
			int len;
			while ((len = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
				bos.flush();
			}
			bis.close();
			bos.close();
			copystate = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return copystate;
	}

	// 拷贝文件夹下的所有文件
	public static boolean copyDirectory(String sourcePathStr, String targetPathStr) {
		// Recursively mirrors the source tree and returns false at the first failed file or
		// sub-directory. For a source that is not a directory, list() returns null; the resulting
		// NullPointerException is caught and false is returned. An empty source returns true
		// without creating the target, because mkdirs runs only inside the loop.
		boolean copystate = false;
		File sourcepathFile = new File(sourcePathStr);
		File targetpathFile = new File(targetPathStr);
		try {
			String[] filepath = sourcepathFile.list();
			for (int k = 0; k < filepath.length; k++) {
				// 请注意文件夹要先创建
				targetpathFile.mkdirs();
				if (new File(sourcepathFile.getPath() + "/" + filepath[k])
						.isFile()) {
					copystate = copyFile(sourcepathFile.getPath() + "/"
							+ filepath[k], targetpathFile.getPath() + "/"
							+ filepath[k]); // 复制文件
				} else {
					copystate = copyDirectory(sourcepathFile.getPath() + "/"
							+ filepath[k], targetpathFile.getPath() + "/"
							+ filepath[k]); // 复制文件夹
				}
				if (!copystate) {
					return false;
				}
			}
			copystate = true;
		} catch (java.lang.NullPointerException e) {
		}
		return copystate;
	}

	/**
	 * The lines run in order in one shell session: the exports set up the Python environment under
	 * MainActivity.PythonPath, and the cd must come before the last line because sdat2img.py is
	 * named without a path. Returns false when the command's exit result is non-zero.
	 */
	public static boolean sdat2img(String transfer_list, String system_new_file, String system_img) {
		boolean result = true;
		String pythonstring = "python";
		// From Android 5.0 the position-independent build is chosen, because the platform refuses
		// non-PIE executables there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			pythonstring = "python-with-pie";
		}
		String command[] = {"export PATH=$PATH:" + MainActivity.PythonPath + "/bin",
				"export PYTHONHOME=" + MainActivity.PythonPath,
				"export PYTHONPATH=$PYTHONHOME/lib/python2.7/lib-dynload:$PYTHONHOME/lib/python2.7",
				"export LD_LIBRARY_PATH=$PYTHONHOME/lib:$LD_LIBRARY_PATH",
				"cd " + MainActivity.PythonPath, pythonstring + " sdat2img.py " + shellQuote(transfer_list) + " " + shellQuote(system_new_file) +  " " + shellQuote(system_img)};
		ShellUtils.CommandResult cr = ShellUtils.execCommand(command, false);
		Log.i("tag1", ""+cr.result);
		Log.i("tag1", cr.errorMsg);
		Log.i("tag1", cr.successMsg);
		if(cr.result != 0){
			System.out.println("python-error=" + cr.errorMsg);
			result = false;
		}
		return result;
	}

	// 将参数用单引号包裹，防止被shell解释
	static String shellQuote(String arg) {
		// Each ' becomes '\'' (close the quote, add an escaped quote, reopen), so it's becomes
		// 'it'\''s' and the shell receives the text as one unexpanded word; null gives 'null'.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	/**
	 * Returns the space on external storage that is available to apps, in whole MiB rounded down:
	 * 262144 available blocks of 4096 bytes give 1073741824 bytes, and /1024/1024 gives 1024.
	 */
	public static long getSDFreeSize(){
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize, freeSize;
		// The long getters exist only from API 18. Both values are held as long before the
		// product, so the multiplication cannot overflow int.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			blockSize = sf.getBlockSizeLong();
			long availCount = sf.getAvailableBlocksLong();
			freeSize = availCount * blockSize / 1024 / 1024;
		}else{
			blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			freeSize = availCount * blockSize / 1024 / 1024;
		}
		return freeSize;
	}

	/**
	 * UnPack CPIO file.
	 *
	 * @param cpio   source CPIO file
	 * @param outDir destination directory
	 * @throws IOException
	 */
	public static void unPackCpio(File cpio, File outDir) throws IOException {
		// Streams the archive entry by entry, creating directories and writing each other entry as
		// a file of exactly getSize() bytes. checkInside rejects names that lead outside outDir
		// before anything is created.
		CpioArchiveInputStream is = null;
		int b_len = 1024;
		try {
			is = new CpioArchiveInputStream(new BufferedInputStream(new FileInputStream(cpio), b_len));
			CpioArchiveEntry entry;
			while ((entry = is.getNextCPIOEntry()) != null) {
				if (entry.isDirectory()) {
					File directory = new File(outDir, entry.getName());
					checkInside(outDir, directory);
					directory.mkdirs();
				} else {
					BufferedOutputStream bos = null;
					try {
						byte[] b = new byte[b_len];
						File outFile = new File(outDir, entry.getName());
						checkInside(outDir, outFile);
						bos = new BufferedOutputStream(new FileOutputStream(outFile), b_len);
						long len = entry.getSize();
						// Never asks for more than the bytes left, so the next entry is not
						// consumed: a size of 2500 reads 1024, 1024, then 452, and short reads
						// simply loop again.
						while (len > 0) {
							int n = 0;
							if (len < b_len)
								n = is.read(b, 0, (int) len);
							else
								n = is.read(b);
							bos.write(b, 0, n);
							len -= n;
						}
					} finally {
						IOUtils.closeQuietly(bos);
					}
				}
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Compresses the single file dictDir with bzip2 into gzipFile; closing the output in finally
	 * completes the bzip2 stream.
	 */
	protected static void packGzip(File dictDir, File gzipFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		int b_len = 1024;
		try {
			is = new BufferedInputStream(new FileInputStream(dictDir), b_len);
			os = new BZip2CompressorOutputStream(new BufferedOutputStream(new FileOutputStream(gzipFile), b_len));
			IOUtils.copy(is, os);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
}
