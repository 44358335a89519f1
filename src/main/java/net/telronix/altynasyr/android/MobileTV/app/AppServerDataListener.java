/*
 * Callback that reports the outcome of a channel load as one ChannelLoadStatus value.
 */
package net.telronix.altynasyr.android.MobileTV.app;

public interface AppServerDataListener {

	public void onChannelLoadFinished(ChannelLoadStatus status);
	
}
