/*
 * File helpers for the credit wall. They store one serialized object per file, take a download
 * URL's file name, and check a file's size to tell whether a download is already complete. Read
 * and write errors are swallowed, and each stream is closed in a finally block through close.
 */
package com.mivinex.plugin.credit.cache;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象文件缓存与下载文件工具
 */
public class ObjectFileCache {

	/**
	 * 读取序列化对象, 不存在或不可读时返回null
	 */
	public static Object loadObject(String path) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(path));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static void saveObject(String dir, String name, Object object) {
		ObjectOutputStream out = null;
		try {
			File folder = new File(dir);
			// The result of mkdirs is ignored. If the folder cannot be made, the stream
			// constructor throws and the error is printed.
			folder.mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(new File(folder, name)));
			out.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * 下载地址对应的本地文件名
	 */
	public static String getFileName(String url) {
		// Gives the last path segment without the query, e.g. ".../files/app.apk?v=2" gives
		// "app.apk". A URL with no path gives null.
		return Uri.parse(url).getLastPathSegment();
	}

	public static boolean isFileSizeAtLeast(String dir, String fileName, long length) {
		File file = new File(dir, fileName);
		// A length of 0 accepts any existing file.
		return file.exists() && file.length() >= length;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
