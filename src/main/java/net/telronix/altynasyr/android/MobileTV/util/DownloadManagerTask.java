/*
 * Holds one queued download: its URL, result type and callback, plus timestamps and a try counter.
 * Tasks order by creation time, so the priority queue yields the oldest first; startRetry stamps
 * each attempt and finish records the outcome.
 */
package net.telronix.altynasyr.android.MobileTV.util;

import android.util.Log;

import java.net.URL;
import java.util.Date;

public class DownloadManagerTask implements Comparable<DownloadManagerTask> {
	private static final String TAG = "MobileTV.DownloadManagerTask";
	
	private URL _url;
	private DownloadManagerTaskType _type;
	private DownloadManagerCallback _callback;
	/**
	 * Epoch milliseconds set once in the constructor; the only field that drives ordering.
	 */
	private long _addedTs;
	private long _lastTryTs;
	private int _retryCount;
	
	private boolean _finished;
	private boolean _success;
	
	public void startRetry() {
		Log.v(TAG, "startRetry {");
		_lastTryTs = new Date().getTime();
		// Counts every attempt, so after the first try the count is 1, not 0.
		_retryCount++;
		Log.v(TAG, "} startRetry");
	}
	
	public void finish(boolean success) {
		_success = success;
		_finished = true;
	}
	
	public DownloadManagerTask (URL url, DownloadManagerTaskType type, DownloadManagerCallback callback) {
		_url = url;
		_type = type;
		_callback = callback;
		_finished = false;
		_success = false;
		
		_addedTs = new Date().getTime();
		_lastTryTs = 0;
		_retryCount = 0;
	}
	
	public URL getUrl() { return _url; }
	public DownloadManagerTaskType getType() { return _type; }
	public DownloadManagerCallback getCallback() { return _callback; }
	public long getAddedTs() { return _addedTs; }
	public boolean isFinished() { return _finished; }
	public long getLastTryTs() { return _lastTryTs; }
	public int getRetryCount() { return _retryCount; }

	/**
	 * The queue takes the oldest task first.
	 */
	@Override
	public int compareTo(DownloadManagerTask other) {
		// Long.compare avoids subtraction overflow; for example, 1000 against 2000 gives a
		// negative value, so the earlier task polls first.
		return Long.compare(_addedTs, other._addedTs);
	}
}
