/*
 * Checks PlayerActivity under Robolectric. playTappedChannel opens the second channel from the
 * main list and registers media info for its URL with ShadowMediaPlayer. It then builds the player
 * from the recorded intent, supplies the video surface that a device's window system would, and
 * waits until the private mediaPlayer reports playing. The tests go on to drive the play button,
 * the error listener, lifecycle pause and resume, and touches on the video view.
 */
package net.telronix.altynasyr.android.MobileTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.telronix.altynasyr.android.MobileTV.TestApp.startMain;
import static net.telronix.altynasyr.android.MobileTV.TestApp.waitFor;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.telronix.altynasyr.android.MobileTV.activity.MainActivity;
import net.telronix.altynasyr.android.MobileTV.activity.PlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/**
	 * Reads the private field by reflection, so renaming that field breaks these tests only at run
	 * time.
	 */
	private static MediaPlayer mediaPlayer(PlayerActivity player) {
		return ReflectionHelpers.getField(player, "mediaPlayer");
	}

	private static void tap(View view) {
		// A down and an up at 0,0 go through the view's touch handling, which performClick would
		// bypass.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Opens the second channel from the main list and waits until it plays on the player's surface. */
	private static ActivityController<PlayerActivity> playTappedChannel() throws Exception {
		MainActivity main = startMain();
		ListView list = main.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Robolectric records the started intent instead of launching the activity, so the player
		// is built from it below.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		// ShadowMediaPlayer needs media info for a source before it can play it; this one lasts
		// 60000 ms and takes 100 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media-server.example/live/sport.m3u8"),
				new ShadowMediaPlayer.MediaInfo(60000, 100));

		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		PlayerActivity player = controller.get();
		assertEquals("Sport", ((TextView) player.findViewById(R.id.channelLabel)).getText().toString());
		View progressBar = player.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, progressBar.getVisibility());

		// the window system's part: the video surface becomes available
		TextureView videoView = player.findViewById(R.id.videoView);
		SurfaceTexture surface = new SurfaceTexture(0);
		videoView.setSurfaceTexture(surface);
		videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
		// Idling 100 ms of main-looper time covers the 100 ms preparation delay registered above,
		// so the prepared callback can fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		waitFor("playback", mediaPlayer(player)::isPlaying);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.controlsBar).getVisibility());
		return controller;
	}

	@Test
	public void tappedChannelPlaysPausesAndClosesOnError() throws Exception {
		PlayerActivity player = playTappedChannel().get();
		MediaPlayer mediaPlayer = mediaPlayer(player);
		player.findViewById(R.id.playButton).performClick();
		waitFor("the pause", () -> !mediaPlayer.isPlaying());

		// An unknown error from the player must close the screen and show the connection error
		// toast.
		shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(player.isFinishing());
		assertEquals(player.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void returningFromSettingsPlaysAgain() throws Exception {
		ActivityController<PlayerActivity> controller = playTappedChannel();
		PlayerActivity player = controller.get();
		player.findViewById(R.id.settingsButton).performClick();
		// Pausing and resuming the controller stands for leaving to settings and coming back; the
		// settings activity itself is never built.
		controller.pause();
		waitFor("the pause", () -> !mediaPlayer(player).isPlaying());
		controller.resume();
		// Again 100 ms of looper time, matching the preparation delay, before playback is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor("playback again", () -> mediaPlayer(player).isPlaying());
		assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void controlsShownAgainHideByThemselves() throws Exception {
		PlayerActivity player = playTappedChannel().get();
		View videoView = player.findViewById(R.id.videoView);
		tap(videoView);
		// After the second tap the controls are shown again, and the test then expects them to
		// hide on their own.
		tap(videoView);
		assertEquals(View.VISIBLE, player.findViewById(R.id.controlsBar).getVisibility());
		// Hidden controls show up as FLAG_FULLSCREEN on the window, and waitFor allows up to ten
		// seconds for that.
		waitFor("the controls to hide", () -> (player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
