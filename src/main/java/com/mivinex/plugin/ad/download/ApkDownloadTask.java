/*
 * Downloads a file from a URL on its own thread and reports progress through one status-bar
 * notification keyed by notificationId. The file goes to external storage, or to a folder beside
 * the app's files dir when external storage is not mounted. The constructor resolves the target
 * file, builds an intent that views it as an Android package, and posts the first notification.
 * run recreates the file and calls download, which streams the response to disk and refreshes the
 * percent in steps. If enough bytes arrive and the path ends in apk, run opens the installer view.
 * Any exception deletes the file and posts a failure notice.
 */
package com.mivinex.plugin.ad.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloadTask extends Thread {

    private Context context;
    
    private String url;
    private int notificationId;

    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private PendingIntent pendingIntent = null; 
    
    private Intent intent = null;
    private File dir = null;
    private File file = null;
    
    public ApkDownloadTask(Context context, String url, int notificationId) {
    	this.notificationId = notificationId;
        this.context = context;
        this.url = url;
        
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStorageDirectory(), "app/download/");
            // The name is the last path segment of the URL; a URL ending in /a/b.apk saves as
            // b.apk.
            file = new File(dir.getPath(), getFileName(this.url));
        } else {
            dir = new File(context.getFilesDir().getParent() + "/file/");
            file = new File(dir.getPath(), getFileName(this.url));
        }
        
        intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("application/vnd.android.package-archive");
		intent.setData(Uri.fromFile(file));
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		
		// notificationId doubles as the request code, so tasks with different ids keep separate
		// pending intents; FLAG_ONE_SHOT lets the intent fire once.
		pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_ONE_SHOT);
        notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);		
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags = Notification.FLAG_AUTO_CANCEL;	
		notification.tickerText = "开始下载";
		String title = "下载失败";
		String info = "url不正确";
		
		// Only a URL starting with "http" gets the progress title and 0%; any other is shown as a
		// failed download from the start.
		if(url.startsWith("http")) {
			title = "下载";
			info = "0%";
		}
		notification.setLatestEventInfo(context, title, info, pendingIntent);
		notificationManager.notify(notificationId, notification);
    }

    @Override
    public void run() {
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // An existing file is deleted and recreated so an earlier download is not mixed with
            // the new bytes.
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }

            long progress = download(url, file, context);

            // Opens the installer only after more than one byte was written and the path ends in
            // apk. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
            if (progress > 1 && file.getAbsolutePath().endsWith("apk")) { //下载完成
                Uri uri = Uri.fromFile(file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri,"application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Failures from download, such as the 404 check or an open or read error, land here.
            // The partial file is removed and the notification text is replaced.
            e.printStackTrace();
            file.delete();
            notification.setLatestEventInfo(context, "下载失败", "", pendingIntent);
            notificationManager.notify(notificationId, notification);
        }
    }

    public long download (String url, File file, final Context context) throws Exception {
        HttpURLConnection urlCon = null;
        InputStream is = null;
        FileOutputStream out = null;
        long downloadSize = 0;

        try {
            urlCon = (HttpURLConnection) new URL(url).openConnection();
            urlCon.setRequestProperty("User-Agent", "PacificHttpClient");
            urlCon.setConnectTimeout(10000);
            urlCon.setReadTimeout(20000);

            
            // Is -1 when the server sends no length, and that turns progress posting off below.
            long totalSize = urlCon.getContentLength();
            
            // Only 404 is checked here; other error codes make getInputStream throw, which also
            // reaches run's catch.
            if (urlCon.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("download file fail!");
            }

            is = urlCon.getInputStream();
            out = new FileOutputStream(file, false);

            byte[] buffer = new byte[4 * 1024];
            int length;
            int beginTen = 0;
            while ((length = is.read(buffer)) > 0) {
                out.write(buffer, 0, length);
                downloadSize += length;
                
                // 进度变化不够大时不刷新通知，长度未知时不显示进度
                if(totalSize <= 0)
                	continue;
                // The first chunk always posts a percent. After that, a chunk posts only when
                // percent minus 10 exceeds beginTen, which grows by 2 per post. With 100000 bytes
                // total, the first 4096-byte chunk posts 4% and beginTen becomes 2. The next post
                // needs more than 12%, the one after that more than 14%.
                if(beginTen != 0) {
                	// Integer percent, truncated: 12999 of 100000 bytes gives 12.
                	int tenth = (int)(downloadSize * 100 /  totalSize) - 10;
                	if(tenth <= beginTen)
                		continue;
                }
                
                beginTen += 2;
                notification.setLatestEventInfo(context, "正在下载", (downloadSize * 100  /  totalSize ) + "%", pendingIntent);
    			notificationManager.notify(notificationId, notification);
            }  
            
            // Posted once the loop ends, whatever the byte count, even when the length was
            // unknown.
            notification.setLatestEventInfo(context, "下载完成", "100%", pendingIntent);
			notificationManager.notify(notificationId, notification);
        } finally {
            // Releases the connection and both streams on success and on exceptions alike.
            if (urlCon != null) urlCon.disconnect();
            if (is != null) is.close();
            if (out != null) out.close();
        }
        // Total bytes written, which run compares against 1.
        return downloadSize;
    }
    
    public String getFileName(String url) {
        // String.split drops trailing empty strings, so a URL ending in "/" yields the segment
        // before it, and a string of only slashes yields an empty array and null.
        String[] parts = url.split("/");
        if (parts.length < 1) return null;
        return parts[parts.length - 1];
    }
}
