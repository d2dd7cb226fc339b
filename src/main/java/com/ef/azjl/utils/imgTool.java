/*
 * Unpacks and rebuilds Android boot images on disk, with native code doing the image work and Java
 * handling the ramdisk. Unpack runs the native unpack into a directory, moves any bytes that come
 * before the gzip magic in ramdisk.gz into a separate ramdisk_header file, and drops an empty dt
 * file. unRamdisk extracts ramdisk.gz into a ram_disk folder, and reRamdisk turns such a folder
 * back into a gzipped cpio named ramdisk.gz in its parent directory. Repack then puts
 * ramdisk_header back in front of that ramdisk.gz before calling the native repack, so it expects
 * the file layout Unpack leaves. img2sdat runs a Python script through a shell, using paths held
 * in MainActivity statics.
 */
package com.ef.azjl.utils;

import android.os.Build;

import com.ef.azjl.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;

/**
 * Has no fields, so calls share nothing except the files they read and write in the working
 * directory.
 */
public class imgTool {
 
	/**
	 * 将img解包到分区解开后存放的位置
	 * @param BootFilePath boot.img的路径
	 * @param TarDirPath  	boot.img要存放的位置 例如/sdcard/smart/linshi/UnPack
	 * @return	unpack的返回值
	 */
	public int Unpack(String  BootFilePath,String TarDirPath)
	{
            File TarDir =new File(TarDirPath);
            if(!TarDir.exists())
            {
            	TarDir.mkdirs();     //目标路径不存在就创建目录
            }

            // Exceptions below overwrite this native result with -1.
            int result= unpack(BootFilePath,TarDirPath);

            File ramdiskgz=new File(TarDirPath+"/"+"ramdisk.gz");
            System.out.println("ramdisk.gz size="+ramdiskgz.length());
            try{
                BufferedInputStream bufferedInput =new BufferedInputStream(new FileInputStream(ramdiskgz));
                byte[] buffer =new byte[2048]; 
                // Only the first 2048 bytes are searched for the gzip magic; any part of the
                // buffer left unfilled stays zero.
                bufferedInput.read(buffer);
                // Signum 1 reads the bytes as unsigned. The hex string is padded to two digits a
                // byte, so byte i starts at index 2*i.
                BigInteger bigIntegerdata = new BigInteger(1, buffer); 
                bufferedInput.close();
            	
            	// 在十六进制字符串中查找gzip头(1f8b)，其前面的数据单独保存为ramdisk_header
            	// Only a match at an even index starts on a byte; an odd one is skipped.
            	String hex = String.format("%0" + buffer.length * 2 + "x", bigIntegerdata);
            	int offset=hex.indexOf("1f8b");
            	// In Java, -1 % 2 is -1, so a missing match ends this loop with offset still -1.
            	while (offset % 2 == 1)
            	    offset = hex.indexOf("1f8b", offset + 1);
                // An offset of 0 means the file already starts with the gzip magic, so no header
                // is split off.
                if (offset != 0)
                {
                    BufferedOutputStream ramdisk_header =new BufferedOutputStream(new FileOutputStream(TarDirPath+"/"+"ramdisk_header"));
                    buffer =new byte[1024];
                    byte[] data=new byte[0];
                    BufferedInputStream bufferedInputall =new BufferedInputStream(new FileInputStream(ramdiskgz));
                    int len=0;
                    // Grows data by one chunk each pass, so the whole ramdisk.gz ends up in
                    // memory.
                    while ((len = bufferedInputall.read(buffer)) != -1)  
                    {
                    	byte[] datatemp =new byte[data.length+len];
                    	System.arraycopy(data,0,datatemp,0,data.length); 
                    	System.arraycopy(buffer,0,datatemp,data.length, len);
                    	data=datatemp;
                    }
                    bufferedInputall.close();
                        // Converts the hex-digit index to a byte count. For example, "1f8b" at
                        // digit 8 gives (8-1)/2+1 = 4 header bytes. If it is not found, offset is
                        // -1 and this gives 0, so the header file is empty and the ramdisk is
                        // rewritten unchanged.
                        int offset_header = (offset - 1) / 2 + 1;
                        ramdisk_header.write(data,0,offset_header);
                        ramdisk_header.close();
                        // ramdisk.gz is rewritten to hold only the bytes from offset_header on, so
                        // it starts at the gzip magic.
                        ramdiskgz.delete();
                        BufferedOutputStream ramdisk =new BufferedOutputStream(new FileOutputStream(ramdiskgz));
                        ramdisk.write(data,offset_header,data.length-offset_header);
                        ramdisk.close();
                }
                
                File DT =new File(TarDirPath+"/"+"dt");
        		// An empty dt is removed; Repack still passes the dt path to the native repack.
        		if(DT.length()==0)
        		{
        			DT.delete();
        		}
        			
                		
            }catch (FileNotFoundException e){ 
	                e.printStackTrace(); 
	                result = -1;
	        }catch (IOException e){ 
	                e.printStackTrace(); 
	                result = -1;
	        }
		return result;
            
	} 
	
	
	/**
	 * 重新打包ramdisk
	 * */
	public void reRamdisk(String DirPath)
	{
		
		// The cpio archive is built fully in memory and then gzipped from that byte array.
		ByteArrayOutputStream cpiodata =new ByteArrayOutputStream();
		CpioArchiveOutputStream cpioout =new CpioArchiveOutputStream(cpiodata);
		File RamDiskDir =new File(DirPath);
		try
		{
			// A null Dir makes the walk start at RamDiskDir itself.
			addAllFilesToCpio(cpioout,RamDiskDir,null);
			  
			// Closing writes the cpio trailer, so it must come before toByteArray.
			cpioout.close();
			byte[] outdata = cpiodata.toByteArray();
			
			
			ByteArrayOutputStream gzipbyteout = new ByteArrayOutputStream();
			
			GZIPOutputStream gzipout =new GZIPOutputStream(gzipbyteout);
			gzipout.write(outdata);
			gzipout.close();
			byte[] outgzipdata = gzipbyteout.toByteArray();
			
	        // The gzipped ramdisk goes to the parent of DirPath, so passing …/ram_disk replaces
	        // the ramdisk.gz that unRamdisk read.
	        FileOutputStream fos=new FileOutputStream(RamDiskDir.getParent()+"/"+"ramdisk.gz");
	        
	        fos.write(outgzipdata);
	        fos.close();
	       
	        gzipbyteout.close();
	        
	        
		
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		
		String busybox=MainActivity.Filepath+"/"+"busybox";
		String mkbootfs=MainActivity.Filepath+"/"+"mkbootfs";
        String cmd[] = { "cd "+DirPath,"rm ../ramdisk.gz",mkbootfs+" . > ../ramdisk","cd ..",busybox+" gzip ramdisk","rm ramdisk" };
        	
		
	}
	
	
	/**
	 * 将指定Ramdisk解包路径的所有文件添加到cpio文件中
	 * @param cpioout  CpioArchiveOutputStream(Cpio输出流)
	 * @param RamDiskDir 存放Ramdisk解包文件的根目录
	 * @param Dir	操作当前的目录
	 * */
	public void addAllFilesToCpio(CpioArchiveOutputStream cpioout,File RamDiskDir,File Dir) throws IOException
	{
		  String listfiles[] = null;
		  if(Dir!=null){
			  listfiles  =  Dir.list();
		  }
		  else
		  {
			  Dir=RamDiskDir;
			  listfiles  =  RamDiskDir.list();
		  }
		  
          
		  // list() returns null for a path that is not a readable directory, so Dir (or
		  // RamDiskDir) must be one.
		  for(int i=0 ; i < listfiles.length; i++)
		  {
               
		      File cpiofileentry =new File(Dir,listfiles[i]);
		      System.out.println(cpiofileentry.getPath());
		      // The entry name is the absolute path minus the root's path; with root /w/ram_disk,
		      // /w/ram_disk/sbin/adbd becomes "/sbin/adbd".
		      cpioout.putArchiveEntry(cpioout.createArchiveEntry(cpiofileentry, cpiofileentry.getAbsolutePath().substring(RamDiskDir.getAbsolutePath().length())));
		      if(cpiofileentry.isDirectory())
		      {
		    	  // A directory entry is closed without data before its children are added, so
		    	  // parents come before their contents in the archive.
		    	  cpioout.closeArchiveEntry();
		          addAllFilesToCpio(cpioout,RamDiskDir,cpiofileentry);
		      }
		      else
		      {
		    	  cpioout.write(readFully(cpiofileentry));
		    	  cpioout.closeArchiveEntry(); 
		      }
		  }
         
	}
	
	
	/**
	 * Reads 128 bytes at a time until read returns -1; the caller still owns and closes the
	 * stream.
	 */
	public static byte[] readFully(InputStream input) throws IOException 
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buf = new byte[128];

		int length;
		while ((length = input.read(buf)) >= 0) {
			output.write(buf, 0, length);
		}

		return output.toByteArray();
	}
	
	public static byte[] readFully(File input) throws IOException 
	{
		// Opens and closes its own stream around the stream overload.
		InputStream inputStream=new FileInputStream(input);
		byte[] output = readFully(inputStream);
		inputStream.close();

		return output;
	}
	
	
	/**
	 * 将gz解压并Cpio解包
	 * @param DirPath ramdisk.gz所在的目录
	 */
	public void unRamdisk(String DirPath)
	{
		Tool mytool =new Tool();
	  	// The decompressed cpio goes to DirPath/ramdisk and is extracted into DirPath/ram_disk.
	  	mytool.UnGzip(DirPath+"/"+"ramdisk.gz",DirPath+"/"+"ramdisk");
	  	File outdir = new File(DirPath,"ram_disk");
	  	outdir.mkdirs();
	  	File rdcpio = new File(DirPath,"ramdisk");
		try
		{
	  	  	mytool.unPackCpio(rdcpio,outdir);
	  		// The temporary cpio is deleted only if extraction throws no IOException.
	  		rdcpio.delete();
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	 /**
	   * 将指定目录的文件重新打包为.img文件
	  * @param src 需要打包的文件所在的目录
	  * @param outFile  生成的.img文件的文件名
	  * @return  repack的返回值
	   */
	public int Repack(String src, String outFile)
	{
	       // Stays 0 if copying the header and ramdisk fails, because the catch blocks return
	       // before repack is called.
	       int result=0;
	       File ramdisk_header=new File(src,"ramdisk_header");
	       File new_ramdiskgz=new File(src,"new_ramdisk.gz");
	       // A header exists only when Unpack found bytes before the gzip magic, and they must sit
	       // in front of the ramdisk again.
	       if(ramdisk_header.exists())
	       {
	           try
	           {
	               BufferedInputStream head = new BufferedInputStream(new FileInputStream(ramdisk_header));
	               BufferedInputStream ramdiskgz = new BufferedInputStream(new FileInputStream(src+"/"+"ramdisk.gz"));
	               // Reads all of ramdisk_header and then all of ramdisk.gz, so new_ramdisk.gz is
	               // their concatenation.
	               SequenceInputStream input = new SequenceInputStream(head,ramdiskgz);
	               BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(new_ramdiskgz,true));
	               byte[] buffer = new byte[1024];  
	               int len=0;
	               while ((len=input.read(buffer))!=-1)//要用输入流读取文件中的数据，通过输出流输出
	               {
	            	   output.write(buffer, 0, len);
	               }
	               head.close();
	               ramdiskgz.close();
	               input.close();
	               output.close();
	       }catch (FileNotFoundException e){ 
	            e.printStackTrace(); 
	            new_ramdiskgz.delete();
	            return result;
	           }catch (IOException e){ 
	            e.printStackTrace(); 
	            new_ramdiskgz.delete();
	            return result;
	           }
	           result= repack(src+"/"+"kernel",new_ramdiskgz.getPath(),src+"/"+"dt",src+"/"+"second",src+"/"+"base",src+"/"+"cmdline",src+"/"+"ramdisk_offset",src+"/"+"second_offset",src+"/"+"tags_offset",src+"/"+"pagesize",outFile);
	           // The temporary file is deleted after the native call, whatever it returns.
	           new_ramdiskgz.delete();
	       }
	       else
	       {
	           result=repack(src+"/"+"kernel",src+"/"+"ramdisk.gz",src+"/"+"dt",src+"/"+"second",src+"/"+"base",src+"/"+"cmdline",src+"/"+"ramdisk_offset",src+"/"+"second_offset",src+"/"+"tags_offset",src+"/"+"pagesize",outFile);
	       }
	       return result;
	}

    /** 
    * 设置Python环境后调用img2sdat.py进行转换
    * @param rimg 需要转换的文件的路径
    * @param outdir 转换后的文件存放的目录
    * @return 命令执行成功返回true
    */
	public boolean img2sdat(String rimg,String outdir){
		boolean returnvalue =true;
        String pythonparm="python";
        // API 21 and above use the python-with-pie executable.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            pythonparm="python-with-pie";
        
        // All commands run in one shell, so the exports and the cd still hold when img2sdat.py
        // runs; both paths are quoted with shellQuote.
        String cmd[] = { "export PATH=$PATH:"+MainActivity.PythonPath+"/bin","export PYTHONHOME="+MainActivity.PythonPath,"export PYTHONPATH=$PYTHONHOME/lib/python2.7/lib-dynload:$PYTHONHOME/lib/python2.7","export LD_LIBRARY_PATH=$PYTHONHOME/lib:$LD_LIBRARY_PATH", "cd "+MainActivity.PythonPath, pythonparm+" img2sdat.py " + shellQuote(rimg) + " " + shellQuote(outdir)};
        ShellUtils.CommandResult result = ShellUtils.execCommand(cmd, false);
        // Any nonzero exit status from the shell gives false.
        if(result.result!=0){
           returnvalue =false;
        }
        return returnvalue;
    }

    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and turns each ' into '\'' (close, escaped quote,
        // reopen), so a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }
	
 /**
  * 调用C/C++拆包函数
  * @param BootFilePath T卡中boot.img的路径
  * @param TarDirPath 解包后文件存放的路径如"/sdcard/smart/linshi"
  */
 public native int unpack(String  BootFilePath,String TarDirPath);
 
 /**
  * 调用C/C++repack函数
  * @param kernelpath zImage路径
  * @param ramdiskpath ramdisk.gz路径
  * @param dtpath dt路径
  * @param secondpath second路径
  * @param base base路径
  * @param cmdpath cmdline路径
  * @param ramdisk_offset ramdisk_offset路径
  * @param second_offset second_offset路径
  * @param tags_offset tags_offset路径
  * @param pagesizepath pagesize路径
  * @param outputimgpath 打包好的boot.img存放的绝对路径
  */
 public native int repack(String kernelpath,
          String ramdiskpath,
          String dtpath,
          String secondpath,
          String base,
          String cmdpath,
          String ramdisk_offset,
          String second_offset,
          String tags_offset,
          String pagesizepath,
          String outputimgpath
          );
 
 /**
  * 调用simg2img转换文件系统格式
  */
 public native int simg2img(String inputsparse,String outputext4);
 
 static {
	  
    // Runs on class initialization, so the native library is loaded before any native method can
    // be called.
    System.loadLibrary("imgTool");
   }
}
