/*
 * Shows the channel list, keeps it in step with channel loads run by the application object, and
 * opens the player or settings screens. The activity registers with the app as a load listener
 * between onResume and onPause. Load results arrive through onChannelLoadFinished, and every view
 * change they cause is moved onto the main thread. The language comes from the app; a "lang"
 * preference change restarts the activity, and a change seen at resume re-inflates the layout.
 * Status shows as a toast, dialog, alert button or full info panel, chosen by the load status and
 * whether any channels are on hand.
 */
package net.telronix.altynasyr.android.MobileTV.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.telronix.altynasyr.android.MobileTV.ChannelInfo;
import net.telronix.altynasyr.android.MobileTV.ChannelInfoAdapter;
import net.telronix.altynasyr.android.MobileTV.MobileTVApp;
import net.telronix.altynasyr.android.MobileTV.R;
import net.telronix.altynasyr.android.MobileTV.app.AppServerDataListener;
import net.telronix.altynasyr.android.MobileTV.app.ChannelLoadStatus;
import net.telronix.altynasyr.android.MobileTV.app.ChannelLoadType;

public class MainActivity extends ListActivity implements AppServerDataListener,
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "MobileTV.Main";

	private MobileTVApp app;
	private String currentLang;
	private ProgressBar progressBar;
	private ImageButton reloadButton;
	private ImageButton settingsButton;
	private ImageButton alertButton;
	private List<ChannelInfo> channels;
	private ChannelInfoAdapter adapter;
	private ChannelLoadStatus currentStatus;
	private LinearLayout infoView;
	private ImageView infoImage;
	private TextView infoText;
	private RelativeLayout overlayButton;
	private Timer infoTimer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MobileTVApp) getApplicationContext();
		currentLang = app.getLang();
		// Registered here and removed only in onDestroy, so a language change is caught while this
		// activity sits paused under the settings screen.
		getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);
        // The locale must be set before setupUI inflates the layout, or the views load their
        // strings in the old language.
        setupLang();
		setupUI();
	}

    private void setupLang() {
        Locale current = getResources().getConfiguration().locale;
        // Only the language part of the resource locale is compared, so a country variant of the
        // same language causes no update.
        if (!current.getLanguage().equals(currentLang)) {
            Locale newLocale = new Locale(currentLang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = newLocale;
            res.updateConfiguration(conf, dm);
        }
    }

    private void setupUI() {
	    setContentView(R.layout.main);
		this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
		this.reloadButton = (ImageButton) findViewById(R.id.reloadBtn);
		this.settingsButton = (ImageButton) findViewById(R.id.settingsBtn);
		this.alertButton = (ImageButton) findViewById(R.id.alertBtn);
		this.overlayButton = (RelativeLayout) findViewById(R.id.overlayButton);
		this.infoView = (LinearLayout) findViewById(R.id.infoView);
		this.infoImage = (ImageView) findViewById(R.id.infoImage);
		this.infoText = (TextView) findViewById(R.id.infoText);
		// The info panel, overlay and alert button start hidden and appear only after a load
		// reports its status.
		infoView.setVisibility(View.GONE);
		overlayButton.setVisibility(View.GONE);
		alertButton.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		alertButton.setOnClickListener(this);
		overlayButton.setOnClickListener(this);
    }

	/**
	 * Re-inflates the layout in the new language if the app language changed while paused. setupUI
	 * rebinds every view field and hides the info panel, overlay and alert button again.
	 */
	private void checkLang() {
		Log.d(TAG, "Check Lang: " + currentLang);
		if (!currentLang.equals(app.getLang())) {
			currentLang = app.getLang();
			setupLang();
			setupUI();
		}
	}

	/**
	 * The timer calls this from its own thread, so the view changes are posted to the UI thread;
	 * cancelling and clearing the timer also covers an early dismiss through the overlay.
	 */
	private void hideInfoView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.this.infoTimer != null) {
					MainActivity.this.infoTimer.cancel();
					MainActivity.this.infoTimer = null;
				}
				MainActivity.this.infoView.setVisibility(View.GONE);
				MainActivity.this.overlayButton.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume {");
		checkLang();
		app.register(this);
		// An empty list starts a STARTUP load and shows the spinner until onChannelLoadFinished
		// hides it; the adapter below is still built, possibly empty, and filled when the load
		// ends.
		if (app.getChannelList().size() == 0) {
			Log.d(TAG, "Reloading Channels");
			progressBar.setVisibility(View.VISIBLE);
			app.loadChannels(ChannelLoadType.STARTUP);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		channels = app.getChannelList();
		List<String> channelNames = new ArrayList<String>();
		for (ChannelInfo ch : channels) {
			channelNames.add(ch.getName());
		}
		adapter = new ChannelInfoAdapter(this, app, channels, channelNames);
		setListAdapter(adapter);
		Log.v(TAG, "} onResume");
		updateStatusView();
	}

	private void updateStatusView() {
		// A null status means no load has finished since creation, so the views keep whatever
		// setupUI left.
		if (currentStatus != null) {
			int infoImageID;
			String infoMessage;
			switch (currentStatus) {
				case WARNING_EXT:
					infoImageID = R.drawable.nottmcell;
					infoMessage = getResources().getString(R.string.message_not_lte);
					break;
				case WARNING_NOT_LTE:
					infoImageID = R.drawable.notlte;
					infoMessage = getResources().getString(R.string.message_not_lte);
					break;
				case ERROR_NOT_SUBSCRIBED:
					infoImageID = R.drawable.notsubscribed;
					infoMessage = getResources().getString(R.string.message_not_subscribed);
					break;
				// The default branch also covers OK, but in that case the info panel stays hidden
				// anyway.
				default:
					infoImageID = R.drawable.notconnected;
					infoMessage = getResources().getString(R.string.connection_error);
					break;
			}
			infoImage.setImageResource(infoImageID);
			Log.d(TAG, "Info Image Width: " + infoImage.getWidth());
			infoText.setText(infoMessage);
			overlayButton.setVisibility(View.GONE);
			// Example: ERROR_CONNECTION with 0 channels shows the full info panel, while the same
			// error with 5 channels shows only the alert button, which reveals the panel on
			// demand.
			if (currentStatus == ChannelLoadStatus.OK) {
				infoView.setVisibility(View.GONE);
				alertButton.setVisibility(View.GONE);
			} else if (channels.size() > 0) {
				infoView.setVisibility(View.GONE);
				alertButton.setVisibility(View.VISIBLE);
			} else {
				infoView.setVisibility(View.VISIBLE);
				alertButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause {");
		// Unregistering stops load callbacks from touching views while the activity is not in
		// front.
		app.unregister(this);
		Log.v(TAG, "} onPause");
	}

	@Override
	protected void onDestroy() {
		getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onChannelLoadFinished(ChannelLoadStatus status) {
		// Stored so that updateStatusView can rebuild the status views again after a resume.
		currentStatus = status;
		// check if channels are loaded
		final List<ChannelInfo> channelList = app.getChannelList();
		int channelCount = channelList.size();
		Log.d(TAG, String.format("Channels Loaded. Status %s. Count: %d", status, channelCount));
		
		// Loads may finish off the main thread, so every list and view change below goes through
		// the main looper.
		final Handler mainHandler = new Handler(this.getMainLooper());
		// hide progress bar on UI thread
		mainHandler.post(new HideProgressBarRunnable());
		// update list of channels
		if (channelCount > 0) {
			Log.d(TAG, "Channels Loaded");
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.channels = channelList;
					adapter.clear();
					for (ChannelInfo channel : MainActivity.this.channels) {
						adapter.add(channel);
					}
				}
			});
		}
		// check if there are errors or connection issues to display
		// messages
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (status) {
				case WARNING_EXT:
				case WARNING_NOT_LTE:
					String warningMessage = getString(R.string.message_not_lte);
					Toast warningToast = Toast.makeText(
							getApplicationContext(), warningMessage,
							Toast.LENGTH_SHORT);
					warningToast.show();
					alertButton.setVisibility(View.VISIBLE);
					break;
				case ERROR_NOT_SUBSCRIBED:
					String subscribedMessage = getString(R.string.message_not_subscribed);
					Toast subscribeToast = Toast.makeText(getApplicationContext(), subscribedMessage,
							Toast.LENGTH_SHORT);
					subscribeToast.show();
					alertButton.setVisibility(View.VISIBLE);
					break;
				case OK:
					alertButton.setVisibility(View.GONE);
					break;
				case ERROR_ID:
				case ERROR_CONNECTION:
				case ERROR_TEMP_UNAVAILABLE:
					AlertDialog.Builder builderConn = new AlertDialog.Builder(MainActivity.this);
					builderConn.setMessage(getString(R.string.connection_error))
					       .setCancelable(true)
					       .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   // Retrying from the dialog starts a manual refresh, which
					        	   // reports back through this same callback.
					        	   app.loadChannels(ChannelLoadType.MANUAL_REFRESH);
					           }
					       });
					AlertDialog alertConn = builderConn.create();
					alertConn.show();
					alertButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				// Runs after the switch and can override it: with no channels loaded, an error
				// hides the alert button again and shows the full info panel instead.
				updateStatusView();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The views are told apart by identity because setupUI registered this activity as the
		// listener for all four.
		if (view == reloadButton) {
			app.loadChannels(ChannelLoadType.MANUAL_REFRESH);
		} else if (view == settingsButton) {
			Intent launchIntent = new Intent(getBaseContext(),
					SettingsActivity.class);
			startActivity(launchIntent);
		} else if (view == alertButton) {
			infoView.setVisibility(View.VISIBLE);
			overlayButton.setVisibility(View.VISIBLE);
			// The panel hides itself after 3000 ms; the timer thread reaches the views only
			// through hideInfoView.
			infoTimer = new Timer();
			infoTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					hideInfoView();
				}
			}, 3000L);
		} else if (view == overlayButton) {
			Log.d(TAG, "Overlay Button clicked");
			hideInfoView();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		 Log.d(TAG, String.format("List Item Click: %d",  position));
		 // The bounds check keeps a stale click, on a position past the end of a replaced list,
		 // from starting the player.
		 if (channels != null && channels.size() > position) {
			 ChannelInfo currentChannel = channels.get(position);
			 Intent launchPlayerActivityIntent = new Intent(getBaseContext(), PlayerActivity.class);
			 // ChannelInfo travels to the player as an intent extra under the key "CHANNEL_INFO".
			 launchPlayerActivityIntent.putExtra("CHANNEL_INFO", currentChannel);
			 startActivity(launchPlayerActivityIntent);
		 }
	}

	private void restartActivity() {
		Intent currentIntent = getIntent();
		// Finishing and relaunching with the same intent builds a fresh instance, whose onCreate
		// applies the new language from the app.
		finish();
		startActivity(currentIntent);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only the "lang" key triggers a restart; other preference changes are ignored here.
		if (key.equals("lang")) {
			Log.d(TAG, "Lang Changed");
			restartActivity();
		}
	}

	/**
	 * Posted to the main looper by onChannelLoadFinished, since the progress bar may only be
	 * touched from the UI thread.
	 */
	private class HideProgressBarRunnable implements Runnable {
		@Override
		public void run() {
			progressBar.setVisibility(View.GONE);
		}
	}
}
