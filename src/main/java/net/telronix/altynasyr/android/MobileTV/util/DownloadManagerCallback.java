/*
 * Receives each download's outcome on the download thread, with a null result and success false on
 * failure.
 */
package net.telronix.altynasyr.android.MobileTV.util;

import java.net.URL;

public interface DownloadManagerCallback {
	public void complete(URL url, boolean success, Object result);
}
