/*
 * Caches request text as one file per key under a fixed directory on external storage, using each
 * file's modification time as its write time. put overwrites the file, which resets that time. get
 * returns the content only while the file is younger than lifeTime milliseconds, and otherwise
 * returns null.
 */
package com.valmetor.ting.util;

import android.os.Environment;
import android.util.Log;

import com.valmetor.ting.MoguApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * http请求缓存处理接口
 * 
 */
public class RequestFileCache implements RequestCache 
{
	/**
	 * Resolved once when the class loads; keys are used directly as file names inside it.
	 */
	private static String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mogu/Ting/Cache";
	
	public RequestFileCache()
	{
		File cacheDirFile = new File(CACHE_PATH);
		// Creates the directory and any missing parents so that put can open files in it.
		cacheDirFile.mkdirs();
		cacheDirFile.lastModified();
	}
	/**
	 * 将key对应的一个字符串data写入
	 * @param key key作为此请求的唯一标识，很多缓存都是通过key值来取的。
	 * @param data key的对应值。
	 */
	public void put(String key, String data)
	{
		try {
			FileOutputStream fos = new FileOutputStream(new File(CACHE_PATH, key));
			fos.write(data.getBytes());
			fos.flush();
			fos.close();			
		} catch (FileNotFoundException e) {
			Log.e(MoguApplication.TAG, key + " not find.");
		} catch (IOException e) {
			Log.e(MoguApplication.TAG, key + " , unknow error");
		}
	}
	
	/**
	 * 返回key对应的值
	 * @param key
	 * @param lifeTime 缓存的时间，超过时间，则认为缓存值失效，返回空。
	 * @return
	 */
	public String get(String key, int lifeTime)
	{
		File cacheFile = new File(CACHE_PATH, key);
	    if (cacheFile.exists()) {
	    	long mt = cacheFile.lastModified();
	        	long time = System.currentTimeMillis();
		        // lifeTime is in milliseconds. With 60000, a file written 30 s ago is returned,
		        // and one written exactly 60 s ago is not.
		        if (time - mt < lifeTime) {
		        	try {
		        		FileInputStream fis = new FileInputStream(cacheFile);
		 				byte[] buffer = new byte[1024];
		 				int count = 0;
		 				// decode once at the end so multi-byte characters are not split
		 				ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 				while((count = fis.read(buffer)) >=0 ) 
		 				{
		 					bos.write(buffer, 0, count);
		 				}
		 				fis.close();
		 				return new String(bos.toByteArray());
		 			} catch (IOException e) {
		 				Log.e(MoguApplication.TAG, e.getStackTrace().toString());
		 			} catch (Exception e) {
		 				Log.e(MoguApplication.TAG, e.getStackTrace().toString());
		 			}	
		        }
	       } 
		
		return null;
	}
}
