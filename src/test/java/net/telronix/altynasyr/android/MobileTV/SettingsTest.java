/*
 * Exercises SettingsActivity opened from the main screen or the player: language choice, aspect
 * ratio and the about section. openSettings clicks the given button, takes the intent that
 * Robolectric recorded instead of starting it, and builds the settings activity from that intent.
 * Each test then checks both what settings saves to preferences and how the screen that opened it
 * reacts.
 */
package net.telronix.altynasyr.android.MobileTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.telronix.altynasyr.android.MobileTV.TestApp.prefs;
import static net.telronix.altynasyr.android.MobileTV.TestApp.startMain;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import net.telronix.altynasyr.android.MobileTV.activity.MainActivity;
import net.telronix.altynasyr.android.MobileTV.activity.PlayerActivity;
import net.telronix.altynasyr.android.MobileTV.activity.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	private static SettingsActivity openSettings(android.app.Activity from, int button) {
		from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void russianIsSavedAndRedrawsSettingsAndMain() throws Exception {
		MainActivity main = startMain();
		SettingsActivity settings = openSettings(main, R.id.settingsBtn);
		// Before any choice the label shows its default-language text, and picking Russian must
		// relabel it in place.
		assertEquals("Sygdyr", ((TextView) settings.findViewById(R.id.lbl_current_ar)).getText().toString());
		settings.findViewById(R.id.radioLangRu).performClick();
		assertEquals("ru", prefs(settings).getString("lang", null));
		assertEquals("Вписать", ((TextView) settings.findViewById(R.id.lbl_current_ar)).getText().toString());

		// Changing language finishes the main screen and starts a new MainActivity, which the test
		// builds itself to check that it comes up with Russian texts.
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("Обновить", restarted.findViewById(R.id.reloadBtn).getContentDescription().toString());
	}

	@Test
	public void aspectRatioIsSavedHighlightedAndScalesThePlayer() throws Exception {
		// The player is built directly from an intent carrying a ChannelInfo under CHANNEL_INFO,
		// with no icon URL and no main screen before it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		intent.putExtra("CHANNEL_INFO", new ChannelInfo("news", "News", "http://media-server.example/live/news.m3u8", null, false));
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		SettingsActivity settings = openSettings(player, R.id.settingsButton);
		View button43 = settings.findViewById(R.id.btn_ar_43);
		button43.performClick();
		assertEquals("AR_43", prefs(settings).getString("aspect_ratio", null));
		assertEquals("4:3", ((TextView) settings.findViewById(R.id.lbl_current_ar)).getText().toString());
		// The chosen ratio's button turns green while the fit button stays white.
		assertEquals(settings.getColor(R.color.green), ((ColorDrawable) button43.getBackground()).getColor());
		assertEquals(settings.getColor(R.color.white), ((ColorDrawable) settings.findViewById(R.id.btn_ar_fit).getBackground()).getColor());

		// A 16:9 source of 1920x1080 with 4:3 chosen: each scale times the view's size gives the
		// shown height and width, whose ratio must be 3/4 = 0.75 within 0.01.
		player.onVideoSizeChanged(null, 1920, 1080);
		TextureView videoView = player.findViewById(R.id.videoView);
		float[] m = new float[9];
		videoView.getTransform(null).getValues(m);
		assertEquals(0.75, (m[Matrix.MSCALE_Y] * videoView.getHeight()) / (m[Matrix.MSCALE_X] * videoView.getWidth()), 0.01);
	}

	@Test
	public void aboutShowsVersionAndIdWhichDoubleTapCopies() throws Exception {
		MainActivity main = startMain();
		SettingsActivity settings = openSettings(main, R.id.settingsBtn);
		// This id was registered with the stub during startMain.
		String cid = prefs(settings).getString("client_id", null);
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.txt_client_version)).getText().toString());
		View id = settings.findViewById(R.id.txt_client_id);
		assertEquals(cid, ((TextView) id).getText().toString());
		// Two clicks in a row count as the double tap that copies the id and shows the id_copied
		// toast.
		id.performClick();
		id.performClick();
		ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(cid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(settings.getString(R.string.id_copied), ShadowToast.getTextOfLatestToast());
	}
}
