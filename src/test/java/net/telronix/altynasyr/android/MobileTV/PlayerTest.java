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
import android.view.TextureView;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Test
	public void tappedChannelPlaysPausesAndClosesOnError() throws Exception {
		MainActivity main = startMain();
		ListView list = main.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media-server.example/live/sport.m3u8"),
				new ShadowMediaPlayer.MediaInfo(60000, 100));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		assertEquals("Sport", ((TextView) player.findViewById(R.id.channelLabel)).getText().toString());
		View progressBar = player.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, progressBar.getVisibility());

		// the window system's part: the video surface becomes available
		TextureView videoView = player.findViewById(R.id.videoView);
		SurfaceTexture surface = new SurfaceTexture(0);
		videoView.setSurfaceTexture(surface);
		videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
		waitFor("playback", mediaPlayer::isPlaying);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.controlsBar).getVisibility());

		player.findViewById(R.id.playButton).performClick();
		waitFor("the pause", () -> !mediaPlayer.isPlaying());

		shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(player.isFinishing());
		assertEquals(player.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}
}
