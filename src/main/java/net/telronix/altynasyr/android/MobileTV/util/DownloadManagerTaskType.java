/*
 * Chooses the result form: text string, JSONObject, decoded Bitmap or raw bytes.
 */
package net.telronix.altynasyr.android.MobileTV.util;

public enum DownloadManagerTaskType {
	IMAGE,
	TEXT,
	BINARY,
	JSON,
}
