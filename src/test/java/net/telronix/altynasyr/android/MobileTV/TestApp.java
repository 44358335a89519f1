package net.telronix.altynasyr.android.MobileTV;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import net.telronix.altynasyr.android.MobileTV.activity.MainActivity;

import org.robolectric.Robolectric;

/** Waits the way the device would: the main looper runs what the app's threads post to it. */
public class TestApp {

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
		waitFor("the channel load", () -> progressBar.getVisibility() == View.GONE);
		return main;
	}
}
