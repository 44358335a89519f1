package net.telronix.altynasyr.android.MobileTV.app;

/**
 * OK and WARNING_ values mean the server was reached; ERROR_ values mean the load failed.
 */
public enum ChannelLoadStatus {
	OK,					// everything ok, channel_list.json loaded, channelList built up
	WARNING_NOT_LTE,	// connection to server ok, but channel not available over LTE
	WARNING_EXT,		// connection to server ok, but channel not available to external network
	ERROR_CONNECTION,	// error, connection problem. Show 'try again' button
	ERROR_TEMP_UNAVAILABLE,	// ditto for other stuff
	ERROR_ID,			// error, channel ID invalid
	ERROR_NOT_SUBSCRIBED// error, user not subscribed
}
