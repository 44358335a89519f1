/*
 * Drives MainActivity against MediaServerStub, which the Server rule starts fresh for every test.
 * Each test first sets the stub's clients, status or channels and the app's preferences. It then
 * calls startMain, which returns once the channel load has ended, and checks the list, dialogs,
 * panels, preferences and cached icon files. Icon work runs off the main thread, so anything that
 * depends on it is checked through waitFor, which keeps the main looper running.
 */
package net.telronix.altynasyr.android.MobileTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.telronix.altynasyr.android.MobileTV.TestApp.startMain;
import static net.telronix.altynasyr.android.MobileTV.TestApp.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.telronix.altynasyr.android.MobileTV.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	private SharedPreferences prefs() {
		return TestApp.prefs(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstStartRegistersAndListsChannelsWithIcons() throws Exception {
		MainActivity main = startMain();
		// With no saved id the app registered, and the stub stored the appVersion it was sent
		// under the id now saved in preferences.
		String cid = prefs().getString("client_id", null);
		assertNotNull(cid);
		assertEquals("1.0", server.stub.clients.get(cid));
		assertEquals("1.0", prefs().getString("app_version", null));
		ListView list = main.getListView();
		assertEquals(3, list.getAdapter().getCount());
		waitFor("the first icon", () -> {
			ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.image);
			return image.getDrawable() instanceof BitmapDrawable;
		});
		assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
		assertTrue(new File(main.getFilesDir(), "news.png").exists());
	}

	@Test
	public void returningClientWithOtherVersionUpdatesIt() throws Exception {
		// The stub must know the id before the start, otherwise its update answer would be
		// ERROR_ID; replace then records the version 1.0 that the app reports.
		server.stub.clients.put("returning", "0.9");
		prefs().edit().putString("client_id", "returning").putString("app_version", "0.9").commit();
		MainActivity main = startMain();
		assertEquals("1.0", server.stub.clients.get("returning"));
		assertEquals("1.0", prefs().getString("app_version", null));
		assertEquals("returning", prefs().getString("client_id", null));
		assertEquals(3, main.getListView().getAdapter().getCount());
	}

	@Test
	public void notSubscribedShowsToastAndAlertThatOpensInfo() throws Exception {
		// Every known client, including the one registered during this start, now gets this status
		// with its channel list.
		server.stub.status = "ERROR_NOT_SUBSCRIBED";
		MainActivity main = startMain();
		assertEquals(main.getString(R.string.message_not_subscribed), ShadowToast.getTextOfLatestToast());
		View alert = main.findViewById(R.id.alertBtn);
		View info = main.findViewById(R.id.infoView);
		View overlay = main.findViewById(R.id.overlayButton);
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertEquals(View.GONE, info.getVisibility());
		alert.performClick();
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(main.getString(R.string.message_not_subscribed), ((TextView) main.findViewById(R.id.infoText)).getText().toString());
		overlay.performClick();
		// Hiding is awaited instead of asserted at once, because it may finish only after queued
		// main-thread work.
		waitFor("the info panel to hide", () -> info.getVisibility() == View.GONE && overlay.getVisibility() == View.GONE);
	}

	@Test
	public void unknownClientGetsDialogWhoseTryAgainLoadsAgain() throws Exception {
		// The stub has never seen this id, so its answers for it carry ERROR_ID, which ends in the
		// connection error dialog with the info panel shown.
		prefs().edit().putString("client_id", "stranger").putString("app_version", "1.0").commit();
		MainActivity main = startMain();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
		View info = main.findViewById(R.id.infoView);
		assertEquals(View.VISIBLE, info.getVisibility());
		// Because the id is added only now, the first load fails and the retry, sent with the same
		// id, succeeds.
		server.stub.clients.put("stranger", "1.0");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the list after trying again", () -> main.getListView().getAdapter().getCount() == 3);
		assertEquals(View.GONE, info.getVisibility());
	}

	@Test
	public void reloadShowsTheServersCurrentList() throws Exception {
		MainActivity main = startMain();
		MobileTVApp app = (MobileTVApp) main.getApplication();
		// Waiting for a bitmap on the second channel makes the reload start only after the icons
		// from the first load have arrived.
		waitFor("the icons", () -> app.getChannelList().get(1).getBitmap() != null);
		ListView list = main.getListView();
		// The stub's handler reads this same JSONArray, so the removal shows in the next
		// channel_list.json answer: two channels, with Sport first.
		server.stub.channels.remove(0);
		main.findViewById(R.id.reloadBtn).performClick();
		waitFor("the reloaded list", () -> list.getAdapter().getCount() == 2);
		assertEquals("Sport", list.getAdapter().getItem(0));
		// the icon loaded before stays with its channel
		assertNotNull(app.getChannelList().get(0).getBitmap());
	}

	@Test
	public void iconCutOffMidDownloadIsNotKeptAsCached() throws Exception {
		MainActivity main = startMain();
		// a server that sends the first bytes of a chunked icon and then drops the connection
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = socket.accept()) {
				client.getInputStream().read(new byte[4096]);
				// The chunk header promises 0x400, that is 1024, bytes, but only three follow
				// before try-with-resources closes the socket, so the client's read fails partway.
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
		String iconURL = "http://127.0.0.1:" + socket.getLocalPort() + "/cut.png";
		ChannelInfo cut = new ChannelInfo("cut", "Cut", "http://media-server.example/live/cut.m3u8", iconURL, false);
		// The adapter is built by hand around a single channel, so getView starts the download of
		// this one icon and no other.
		ChannelInfoAdapter adapter = new ChannelInfoAdapter(main, (MobileTVApp) main.getApplication(),
				new ArrayList<ChannelInfo>(List.of(cut)), new ArrayList<String>(List.of("Cut")));
		adapter.getView(0, null, main.getListView());
		// A log entry with a throwable under the adapter's tag serves as the sign that the
		// download ended in failure.
		waitFor("the failed download", () -> ShadowLog.getLogsForTag("MobileTV.ChInfoAdapter").stream().anyMatch(l -> l.throwable != null));
		socket.close();
		assertFalse(new File(main.getFilesDir(), "cut.png").exists());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void iconScaleFollowsScreenDensity() {
		assertEquals(2, ((MobileTVApp) RuntimeEnvironment.getApplication()).getScreenFactor());
	}
}
