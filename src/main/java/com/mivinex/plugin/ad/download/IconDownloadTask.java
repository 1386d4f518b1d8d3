/*
 * Fetches an image on a background thread with AdUtils.downloadBitmap. It writes the image as a
 * PNG into the icons folder of external storage, named by AdUtils.getFileName, replacing any
 * earlier file of that name. run recycles the bitmap in its finally block, whether saving
 * succeeded or failed.
 */
package com.mivinex.plugin.ad.download;

import android.graphics.Bitmap;
import android.os.Environment;

import com.mivinex.plugin.ad.utils.AdUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图标下载
 * 
 */
public class IconDownloadTask extends Thread {

	/**
	 * 图标目录
	 */
	public final static String ICON_DIR = Environment.getExternalStorageDirectory() + "/icons/";

	private Bitmap bitmap;

	private String url;

	private String fileName;

	public IconDownloadTask(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {

			fileName = AdUtils.getFileName(url);
			bitmap = AdUtils.downloadBitmap(url);

			// 保存图标
			if (null != bitmap) {
				saveBitmap(bitmap, fileName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 释放图片内存
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}

	}

	public void saveBitmap(Bitmap bitmap ,String fileName) throws IOException {
		File file = new File(ICON_DIR);
		if (!file.exists()) {
			// mkdir creates only this last folder, so the external storage root must already
			// exist.
			file.mkdir();
		}
		file = new File(ICON_DIR + fileName);
		//如果已经存在文件，就要删除，覆盖
		if( file.exists()) {
			file.delete();
		}
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		try {
			// PNG is lossless, so the quality value 80 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}

}
