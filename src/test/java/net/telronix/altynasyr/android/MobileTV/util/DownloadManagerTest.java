/*
 * Calls DownloadManager against MediaServerStub: loadSyncText for a blocking text fetch, and
 * download for a typed fetch reported through a callback. Each is tried on a URL that answers and
 * on one that gives 404.
 */
package net.telronix.altynasyr.android.MobileTV.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.telronix.altynasyr.android.MobileTV.TestApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * The stub does not know this cid, so it answers with a predictable body: status ERROR_ID and
	 * no channels.
	 */
	private static final String LIST_URL = "http://media-server.example/channel_list.json?cid=nobody";
	private static final String MISSING_URL = "http://media-server.example/missing.png";
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Test
	public void loadSyncTextReadsTextAndThrowsOnFailure() throws Exception {
		DownloadManager manager = new DownloadManager();
		assertEquals("ERROR_ID", new JSONObject(manager.loadSyncText(new URL(LIST_URL))).getString("status"));
		try {
			manager.loadSyncText(new URL(MISSING_URL));
			// AssertionError is not a RuntimeException, so if nothing was thrown it escapes the
			// catch and fails the test.
			throw new AssertionError("no RuntimeException");
		} catch (RuntimeException expected) {
			// the IO failure comes out unchecked
		}
	}

	/** Waits for the callback of one download and gives back what it delivered. */
	private Object[] complete(URL url, DownloadManagerTaskType type) throws InterruptedException {
		// The slots hold url, success and result; they are set on the callback's thread and read
		// after await, which the latch orders.
		final Object[] delivered = new Object[3];
		final CountDownLatch done = new CountDownLatch(1);
		new DownloadManager().download(url, type, new DownloadManagerCallback() {
			public void complete(URL url, boolean success, Object result) {
				delivered[0] = url;
				delivered[1] = success;
				delivered[2] = result;
				done.countDown();
			}
		});
		assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
		return delivered;
	}

	@Test
	public void downloadsDeliverTheirResultByType() throws Exception {
		URL url = new URL(LIST_URL);
		Object[] json = complete(url, DownloadManagerTaskType.JSON);
		assertEquals(url, json[0]);
		assertEquals(true, json[1]);
		assertEquals("ERROR_ID", ((JSONObject) json[2]).getString("status"));

		// The missing icon gives a 404, which is reported as success false with a null result.
		Object[] failed = complete(new URL(MISSING_URL), DownloadManagerTaskType.IMAGE);
		assertEquals(false, failed[1]);
		assertNull(failed[2]);
	}
}
