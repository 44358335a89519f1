package net.telronix.altynasyr.android.MobileTV.app;

/**
 * How a channel load was started; per the notes below, MANUAL_REFRESH also reloads channels
 * already loaded, including their EPG data.
 */
public enum ChannelLoadType {
	STARTUP, 		// application start. All channels loaded during startup. Sequential.
					// 1) progress dialog shown
					// 2) channels downloaded in one batch (all images)
					// 3) presenters are loaded one-by-one and sequentially, using asynctask (because loading e.g. epgs from internet takes several seconds)
					// 4) recreate entire channel list
	MANUAL_REFRESH, // way to force full reload from intenet, when user clicks refresh and not loading is there
					// this is like STARTUP, last bit 3) should execute for all channels, even if
					// they already have been loaded, getting fresh data from server INCLUDING epg
	REFRESH 		// reload all data (images) and recreate entire channel list, or only current channel
					// after reload, set currently selected channel
	
	// TODO: STARTUP: after all channels are loaded, set user's last viewed channel as 'current'
}
