/*
 * Stores named byte blobs as files in a subdirectory, named after the package, of the app's cache
 * directory. Each method rebuilds that path itself. Only save creates the directory. Read-side
 * methods report a missing directory or file as null or false, not as an exception.
 */
package com.calrinex;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileCache {
	private Context context;
	private File cacheRoot;

	public FileCache(Context mcontext){
		this.context = mcontext;
		this.cacheRoot = context.getCacheDir();
	}
	
	/**
	 * Checks only that the directory exists, not the file, so it may return a path to a file not
	 * yet written.
	 */
	public String getPath(String name){
		try {
			File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
			
			if (!cachedir.exists()){
				Log.d("Calrinex","no cache dir");
				return null;
			}
			
			File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
			return cachefile.getAbsolutePath();
			
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
		return null;
	}
	
	/*!
	 * ファイル保存
	 */
	public void save(String name, byte[] data) throws IOException {
		File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
		
		if (!cachedir.exists()){
			if (!cachedir.mkdirs()){
				Log.d("Calrinex","fail to mkdirs");
			}
		}
		
		File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(cachefile);
			os.write(data);
		} finally {
			if (os != null) os.close();
		}
	}
	
	/*!
	 * ファイルロード
	 */
	public byte[] load(String name) throws IOException {
		File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
		
		if (!cachedir.exists()){
			Log.d("Calrinex","no cache dir");
			return null;
		}
		
		File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
		
		if (!cachefile.exists()){
			Log.d("Calrinex","no cache file");
			return null;
		}
		
		InputStream is = null;
		ByteArrayOutputStream bos = null; 
		
		try {
			is = new FileInputStream(cachefile);
			
			bos  = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			
			return bos.toByteArray();
		} finally {
			if (is != null) is.close();
			if (bos != null) bos.close();
		}
	}
	
	/**
	 * IO errors are logged and count as absent.
	 */
	public boolean exists(String name){
		try {
			File cachedir = new File(cacheRoot.getCanonicalPath() + File.separator + context.getPackageName());
			
			if (!cachedir.exists()) return false;
			
			File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
			if (cachefile.exists()) return true;
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
		
		return false;
	}
	
	public void delete(String name){
		try {
			File dir = context.getCacheDir();
			File cachedir = new File(dir.getCanonicalPath() + File.separator + context.getPackageName());
			
			if (!cachedir.exists()) return ;
			
			File cachefile = new File(cachedir.getCanonicalPath() + File.separator + name);
			if (!cachefile.exists()) return ;
			cachefile.delete();
		} catch (IOException e) {
			Log.e("Calrinex", e.toString(), e);
		}
	}
	
}
