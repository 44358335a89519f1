/*
 * Plays one channel's stream, taken from the launching Intent, with a MediaPlayer that draws onto
 * a TextureView, and shows a controls bar that hides itself. onCreate applies the saved language
 * and inflates the layout. loadMedia then runs from onResume if the surface already exists, or
 * from onSurfaceTextureAvailable if it does not; prepareAsync leads to onPrepared or onError.
 * onVideoSizeChanged and onConfigurationChanged scale the picture through changeVideoSize. Hiding
 * is driven by a Timer whose tasks run off the UI thread, so view changes go through
 * runOnUiThread. Player start and pause run on worker threads that lock the activity, as
 * releaseMediaPlayer does.
 */
package net.telronix.altynasyr.android.MobileTV.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.telronix.altynasyr.android.MobileTV.ChannelInfo;
import net.telronix.altynasyr.android.MobileTV.MobileTVApp;
import net.telronix.altynasyr.android.MobileTV.R;
import net.telronix.altynasyr.android.MobileTV.app.AspectRatio;

public class PlayerActivity extends Activity implements View.OnTouchListener,
				View.OnClickListener, MediaPlayer.OnPreparedListener,
				MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, 
				TextureView.SurfaceTextureListener {

	private static final String TAG = "MobileTV.Player";
	/**
	 * Milliseconds the controls stay up after being shown. It is also the throttle window in
	 * scheduleHideControls, and the play button passes twice this value.
	 */
	private static final int SHOW_DURATION = 5000;
	
	private ChannelInfo channelInfo;
	private RelativeLayout controlsBar;
	private TextView channelLabel;
	private TextureView videoView;
	private ImageButton playButton, settingsButton;
	private ProgressBar progressBar;
	private SurfaceTexture surface;
	private Surface videoSurface;
	
	/**
	 * Time of the last ACTION_DOWN on the video, used by onTouch to tell a short tap from a long
	 * press.
	 */
	private long videoLastTouch;
	private Timer controlsBarTimer;
	
	private MediaPlayer mediaPlayer;
	
	private MobileTVApp app;
	private String currentLang;
	/**
	 * The play state the user last chose, applied again in onPrepared so that a stream reloaded in
	 * onResume stays paused if it was paused.
	 */
	private boolean playState = true;
	/**
	 * Reset to false on each load; onVideoSizeChanged rescales only while it is false.
	 */
	private boolean videoSizeSetupDone = false;
	private boolean controlsVisible = true;
	private int shortAnimDuration;
	/**
	 * Wall-clock time at which the pending hide was scheduled; 0 means none is pending.
	 */
	private long lastHideTimestamp;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (MobileTVApp) getApplicationContext();
        currentLang = app.getLang();
        
		mediaPlayer = new MediaPlayer();
		controlsBarTimer = new Timer();
		
		shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        
		setupLang();
		setupUI();
    }
    
    /**
     * Runs before setupUI because updateConfiguration changes the Resources that the next
     * setContentView inflates from. It does nothing when the resource locale's language already
     * matches the app's.
     */
    private void setupLang() {
    	Locale current = getResources().getConfiguration().locale;
		if (!current.getLanguage().equals(currentLang)) {
			Locale newLocale = new Locale(currentLang);
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = newLocale;
			res.updateConfiguration(conf, dm);
		}
    }
    
    /**
     * Every field bound here points at views of the newly inflated layout. A second call from
     * checkLang therefore replaces all of them and attaches their listeners again.
     */
    private void setupUI() {
    	setContentView(R.layout.player);
    	
        channelLabel = (TextView) findViewById(R.id.channelLabel);
        videoView = (TextureView) findViewById(R.id.videoView);
        
		playButton = (ImageButton) findViewById(R.id.playButton);
		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		controlsBar = (RelativeLayout) findViewById(R.id.controlsBar);

		playButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		
		videoView.setSurfaceTextureListener(this);
		videoView.setOnTouchListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);       
	}
    
    /**
     * The language can change in SettingsActivity while this activity is paused. When it has, the
     * new locale is applied, the layout is inflated again and every view and listener is looked up
     * anew.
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
     * A cancelled Timer cannot schedule again, so it is replaced with a fresh one. Every later
     * schedule() depends on this. No hide is pending any more, so the next schedule is not throttled.
     */
    private void cancelTimer() {
    	if (controlsBarTimer != null) {
    		controlsBarTimer.cancel();
    		controlsBarTimer = new Timer();
    		lastHideTimestamp = 0;
    	}
    }
    
    protected void onResume() {
    	super.onResume();
    	
    	Log.d(TAG, "onResume {");
    	
    	checkLang();

    	Intent intent = this.getIntent();
    	// The launching intent must carry a ChannelInfo under CHANNEL_INFO, because the lines
    	// below dereference it without checking.
    	channelInfo = intent.getExtras().getParcelable("CHANNEL_INFO");
    	
    	channelLabel.setText(channelInfo.getName());
		videoView.requestFocus();
		videoView.postInvalidateDelayed(500);
		progressBar.setVisibility(View.VISIBLE);
		// Back from another screen the surface still exists and no new one becomes available, so
		// the stream paused in onPause is prepared again here.
		if (videoView.isAvailable()) {
			loadMedia(channelInfo.getURL());
		}

    	Log.i(TAG, String.format("Displaying stream: %s", channelInfo.getStream()));
		Log.d(TAG, "} onResume");
    }
    
    /**
     * Callable from any thread. It first cancels any pending hide. Showing restores full opacity,
     * clears fullscreen so the status bar returns, and starts a new SHOW_DURATION countdown.
     */
    private void setControlsVisible(final boolean visible) {
    	runOnUiThread(new Runnable() {

			public void run() {
				cancelTimer();
		    	if (visible) {
		    		controlsBar.setVisibility(View.VISIBLE);
		    		controlsBar.setAlpha(1.0f);
		    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    		scheduleHideControls(SHOW_DURATION);
		    	} else {
		    		hideControls();
		    	}
		    	controlsVisible = visible;
			}
    		
    	});
    }
    
    /**
     * Throttled: a new hide is scheduled only if more than SHOW_DURATION ms have passed since the
     * last one that is still pending. So the 10000 ms timeout from the play button is ignored when
     * controls were shown under 5000 ms earlier.
     */
    private void scheduleHideControls(long timeout) {
    	// A hide that has already fired does not clear the timestamp. For example, with controls
    	// shown at t=0 and the hide firing at 5000, a play click at 6000 gives 6000 - 0 > 5000, so
    	// a hide is scheduled for 16000.
    	long now = System.currentTimeMillis();
    	if (now - lastHideTimestamp > SHOW_DURATION) {
    		// Drops any pending hide and supplies a usable Timer; it also zeroes the timestamp,
    		// which is set again just below.
    		cancelTimer();
    		controlsBarTimer.schedule(new TimerTask() {
    			public void run() {
    				hideControls();
    			}
    		}, timeout);
        	lastHideTimestamp = now;
    	}
    }
    
    /**
     * Usually called from the Timer thread. The alpha fade ends in GONE, which setControlsVisible
     * undoes with VISIBLE and alpha 1.
     */
    private void hideControls() {
    	runOnUiThread(new Runnable() {
			
			public void run() {
	    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    		controlsBar.animate()
	            .alpha(0f)
	            .setDuration(shortAnimDuration)
	            .setListener(new AnimatorListenerAdapter() {
	                @Override
	                public void onAnimationEnd(Animator animation) {
	                	controlsBar.setVisibility(View.GONE);
	                }
	            });
	    		// Set at once rather than at the end of the fade, so a tap during the fade brings
	    		// the controls back.
	    		controlsVisible = false;
			}
		});
 
    }
    
    protected void onPause() {
        super.onPause();
        
        Log.d(TAG, "onPause {");
        
        // The player is kept, not released. videoPause returns before the pause happens, and
        // onResume later resets the player through loadMedia.
        cancelTimer();
        videoPause();

        Log.d(TAG, "} onPause");
    }
    
    protected void onDestroy() {
    	// A final cancel with no new Timer, unlike cancelTimer.
    	controlsBarTimer.cancel();
    	releaseMediaPlayer();
    	if (surface != null) {
    		surface.release();
    		surface = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * reset returns the player to its idle state so setDataSource is allowed again, which lets the
     * same player be reused on every resume. It requires a live player, because releaseMediaPlayer
     * nulls the field. prepareAsync returns at once, and the outcome arrives in onPrepared or
     * onError.
     */
    private void loadMedia(String url) {
		try {
			mediaPlayer.reset();
			// The reset player no longer draws on the previous load's surface.
			if (videoSurface != null)
				videoSurface.release();
			videoSurface = new Surface(videoView.getSurfaceTexture());
			mediaPlayer.setSurface(videoSurface);
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Cleared here so the next stream's first non-zero size is applied.
			videoSizeSetupDone = false;
			mediaPlayer.prepareAsync();
		} catch (IOException ioe) {
			Log.e(TAG, "IO Exception", ioe);
			// A data-source failure takes the same path as a player error, so the activity closes
			// with the connection toast.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
		}
	}

    /**
     * start/pause run on a separate thread rather than the UI thread. They hold the activity's lock,
     * as releaseMediaPlayer does, and do nothing once the player is released.
     */
    private void videoPause() {
    	(new Thread(new Runnable() {
			public void run() {
				synchronized (PlayerActivity.this) {
			    	if (mediaPlayer != null && mediaPlayer.isPlaying())
			    		mediaPlayer.pause();
				}
			}
    	})).start();
    }

    private void videoPlay() {
    	(new Thread(new Runnable() {
			public void run() {
				synchronized (PlayerActivity.this) {
			    	if (mediaPlayer != null && !mediaPlayer.isPlaying())
			    		mediaPlayer.start();
				}
			}
    	})).start();
    }
    
    /**
     * isPlaying is checked on the calling thread, but the start or pause happens later on a worker
     * thread, so the icon and playState change right away. Nothing changes when the player is
     * already in the requested state. For example, after a fresh prepare with playState false the
     * player is not playing, so the call leaves everything as it is.
     */
    private void setVideoPlay(boolean play) {
    	if (play) {
    		if (!mediaPlayer.isPlaying()) {
    			videoPlay();
        		playButton.setImageResource(R.drawable.pause);
        		playButton.setContentDescription(getString(R.string.control_btn_pause_description));
        		playState = true;
    		}
    	} else {
    		if (mediaPlayer.isPlaying()) {
    			videoPause();
        		playButton.setImageResource(R.drawable.play);
        		playButton.setContentDescription(getString(R.string.control_btn_play_description));
        		playState = false;
    		}
    	}
    }

	/**
	 * Shows the controls, removes the spinner and restores the remembered play state.
	 */
	public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "Media Player Prepared");
        setControlsVisible(true);
        runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
        });
        setVideoPlay(playState);
	}
	
	/**
	 * finish runs first; the toast uses the application context so it is not tied to the closing
	 * activity. Returning true tells MediaPlayer the error was handled, so no completion callback
	 * follows.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		String msg = getString(R.string.connection_error);
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
		return true;
	}

	public void onClick(View view) {
		if (view == playButton) {
			setVideoPlay(!playState);
			// Asks for a 10000 ms hide, which the throttle skips if a hide was scheduled within
			// the last 5000 ms.
			scheduleHideControls(SHOW_DURATION*2);
		} else if (view == settingsButton) {
			// On return, onResume reloads the stream. checkLang picks up a language change, and
			// the reload's first size report makes changeVideoSize read the new aspect-ratio
			// preference.
			Intent launchIntent = new Intent(getBaseContext(), SettingsActivity.class);
        	startActivity(launchIntent);
		}
	}
	
	/**
	 * A down followed by an up within 500 ms toggles the controls, while a longer press does
	 * nothing. All of the video view's events are consumed, and other views are left alone.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean used = false;
		if (v == videoView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				videoLastTouch = System.currentTimeMillis();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (System.currentTimeMillis() - videoLastTouch < 500) {
					setControlsVisible(!controlsVisible);
				}
			}
			used = true;
		}
		return used;
	}

	/**
	 * Handles the first start, when onResume found no surface yet; it relies on channelInfo having
	 * been set in onResume.
	 */
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "Surface Texture Available");
		loadMedia(channelInfo.getURL());
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "Surface Texture Size Changed");
	}

	/**
	 * Returning true lets the TextureView release its SurfaceTexture itself.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (this.surface != null) {
			releaseMediaPlayer();
			this.surface.release();
			this.surface = null;
		}
		return true;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Empty body
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Handler handler = new Handler(getMainLooper());
		// Runs 100 ms later on the main thread, so changeVideoSize reads the view's size at that
		// moment rather than during this callback.
		handler.postDelayed(new Runnable() {
			
			public void run() {
				setControlsVisible(true);
				changeVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
			}
		}, 100);
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// MediaPlayer reports 0 for a size it does not know yet, so such reports are skipped.
		if (width > 0 && height > 0) {
			if (!videoSizeSetupDone) {
				Log.d(TAG, String.format("Video Size changed: (%d, %d)", width, height));
				changeVideoSize(width, height);
			}
		}
	}

	/**
	 * Computes height/width for the chosen ratio: the video's own ratio for FIT, fixed 9/16 or
	 * 3/4, or for FILL the view's ratio in landscape (stretching to fill) and the video's in
	 * portrait. The result is then fitted inside the view. For example, a 1080x1920 view with
	 * 1280x720 video gives 0.5625; 1080*0.5625=607 < 1920, so the box is 1080x607 with
	 * yoff=(1920-607)/2=656. A 1920x1080 view with AR_43 gives 1440 > 1080, so the box is
	 * 1440x1080 with xoff=240.
	 */
	private void changeVideoSize(int width, int height) {
		int viewWidth = videoView.getWidth();
		int viewHeight = videoView.getHeight();
		
		AspectRatio prefAR = app.getAspectRatio();
		double aspectRatio = (double) height / width;
		switch (prefAR) {
		case AR_169:
			aspectRatio = 9.0 / 16;
			break;
		case AR_43:
			aspectRatio = 3.0 / 4;
			break;
		case FILL:
			aspectRatio = (double) viewHeight/viewWidth > 1.0 ? (double) height/width : (double) viewHeight/viewWidth;
			break;
		default:
			break;
		}
		
		int newWidth, newHeight;
		if (viewHeight > (int) (viewWidth * aspectRatio)) {
			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		} else {
			newWidth = (int) (viewHeight / aspectRatio);
			newHeight = viewHeight;
		}
		
		int xoff = (viewWidth - newWidth) / 2;
		int yoff = (viewHeight - newHeight) / 2;

		Matrix txform = new Matrix();
		videoView.getTransform(txform);
		// The TextureView otherwise stretches frames over the whole view; scaling from the
		// top-left corner and then translating centers the box.
		txform.setScale((float) newWidth/viewWidth, (float) newHeight/viewHeight);
		txform.postTranslate(xoff, yoff);
		videoView.setTransform(txform);
	}
	
	/**
	 * Detaches the surface before release, then releases the surface too. Nulling the field makes
	 * repeated calls do nothing.
	 */
	private synchronized void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(null);
			mediaPlayer.release();
			mediaPlayer = null;
			if (videoSurface != null)
				videoSurface.release();
		}
	}
	
}
