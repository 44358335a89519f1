package net.telronix.altynasyr.android.MobileTV.util;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Holds pending download tasks in a priority queue guarded by taskQueueLock.
 */
public class DownloadManager {
	private static final String TAG = "MobileTV.DownloadManager";
	
	private final ReentrantLock taskQueueLock = new ReentrantLock();
	private Queue<DownloadManagerTask> taskQueue;
	
	public DownloadManager() {		
		taskQueue = new PriorityQueue<DownloadManagerTask>();
	}
	
	/**
	 * Queue access is locked so tasks can be added from several threads; unlock sits in finally so
	 * an exception from add cannot leave the lock held.
	 */
	private void addTask(DownloadManagerTask task) {
		taskQueueLock.lock();
		try {
			taskQueue.add(task);
		}
		finally {
			taskQueueLock.unlock();
		}
	}
	
	/**
	 * Wraps the URL, type and callback in a task stamped with its creation time, queues it and
	 * starts a thread that takes the oldest queued task.
	 */
	public void download(URL url, DownloadManagerTaskType type, DownloadManagerCallback callback) {
		DownloadManagerTask task = new DownloadManagerTask(url, type, callback);
		addTask(task);
		Thread t = new Thread(new DownloadRunnable());
		t.start();
	}
	
	/**
	 * Takes the oldest queued task, fetches its URL by type and hands the result to its callback;
	 * a failure gives success false and a null result.
	 */
	private class DownloadRunnable implements Runnable {
		@Override
		public void run() {
			DownloadManagerTask task;
			taskQueueLock.lock();
			try {
				task = taskQueue.poll();
			}
			finally {
				taskQueueLock.unlock();
			}
			task.startRetry();
			Object result = null;
			try {
				switch (task.getType()) {
				case TEXT:
					result = loadSyncText(task.getUrl());
					break;
				case JSON:
					result = new JSONObject(loadSyncText(task.getUrl()));
					break;
				case IMAGE:
					byte[] data = loadSyncBinary(task.getUrl());
					result = BitmapFactory.decodeByteArray(data, 0, data.length);
					break;
				case BINARY:
					result = loadSyncBinary(task.getUrl());
					break;
				}
			}
			catch (Exception e) {
				Log.e(TAG, String.format("Download failed: %s", task.getUrl()), e);
			}
			task.finish(result != null);
			task.getCallback().complete(task.getUrl(), result != null, result);
		}
	}
	
	private byte[] loadSyncBinary(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}
	
	public void downloadText(URL url, DownloadManagerCallback listener) {
		this.download(url, DownloadManagerTaskType.TEXT, listener);
	}
	
	public void downloadJSON(URL url, DownloadManagerCallback listener) {
		this.download(url, DownloadManagerTaskType.JSON, listener);
	}
	
	public void downloadImage(URL url, DownloadManagerCallback listener) {
		this.download(url, DownloadManagerTaskType.IMAGE, listener);
	}
	
	public void downloadBinary(URL url, DownloadManagerCallback listener) {
		this.download(url, DownloadManagerTaskType.BINARY, listener);
	}
	
	// This is a simple synchronous loadSyncText(URL) method. It still involves
	// disk IO, network connection (e.g. for web address)
	// so a few rules of thumb.
	// 1) dont call it on UI thread
	// 2) call it just once, especially with e.g. web server url
	public String loadSyncText(URL url) {
		InputStream in = null;
		
		try { 
			URLConnection conn = url.openConnection();
			int contentLength = conn.getContentLength();
			in = conn.getInputStream();
			
			// readLine drops line terminators, so the returned text has the lines joined with no
			// separators.
			BufferedReader r = new BufferedReader(new InputStreamReader(in), 2048);
			// content length is -1 when the server does not report it
			StringBuilder total = new StringBuilder(Math.max(contentLength, 0));
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			
			in.close();
			
			return total.toString();
		}
		catch (IOException ioe) {
			Log.e(TAG, "IO Exception", ioe);
			// IO failures are logged and rethrown unchecked, so callers get a RuntimeException
			// rather than null or partial text.
			throw new RuntimeException(String.format("Could not load URL %s", url), ioe);
		}
		finally {
			// Closes the stream on every exit path, including a failed read; a close error is only
			// logged.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ioe) {
					Log.e(TAG, "IO Exception", ioe);
				}
			}
		}
	}	
}
