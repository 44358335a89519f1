/*
 * startMain rests on waitFor, and every test class holds a Server rule, so a new MediaServerStub
 * runs during each test and is stopped after it.
 */
package net.telronix.altynasyr.android.MobileTV;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import net.telronix.altynasyr.android.MobileTV.activity.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import stubs.MediaServerStub;

/**
 * The tests' shared steps: waiting the way the device would (the main looper runs what the app's
 * threads post to it), starting the main screen, the preferences, and the stub around each test.
 */
public class TestApp {

	/**
	 * Each round first idles the main looper so that work posted from background threads runs,
	 * then checks the condition. Rounds come every 20 ms, so there are about 500 at most before
	 * the assertion fails at 10 s.
	 */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Launches the main screen as Android does and waits until its channel load has finished. */
	public static MainActivity startMain() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View progressBar = main.findViewById(R.id.progressBar);
		// The progress bar going to GONE is taken as the end of the load.
		waitFor("the channel load", () -> progressBar.getVisibility() == View.GONE);
		return main;
	}

	public static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
	}

	/** Runs the media server's stand-in around each test. */
	public static class Server extends ExternalResource {
		public MediaServerStub stub;

		@Override
		protected void before() throws Exception {
			stub = new MediaServerStub();
		}

		/**
		 * Stopping frees port 80, which the next test's stub binds again.
		 */
		@Override
		protected void after() {
			stub.stop();
		}
	}
}
