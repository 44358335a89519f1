/*
 * The start: Robolectric stands in for Android, the host that starts this app. It starts the media
 * server's stand-in (not with -DnoStub=true), launches the app from its manifest (MobileTVApp, then
 * the launcher activity), lets the channel load finish and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.telronix.altynasyr.android.MobileTV.R;
import net.telronix.altynasyr.android.MobileTV.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MediaServerStub stub = Boolean.getBoolean("noStub") ? null : new MediaServerStub();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
			TestApp.waitFor("the channel load", () -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
			ListView list = main.findViewById(android.R.id.list);
			try {
				TestApp.waitFor("the icons", () -> {
					for (int i = 0; i < list.getChildCount(); i++) {
						if (!(((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable)) {
							return false;
						}
					}
					return true;
				});
			} catch (AssertionError notAllIcons) {
				// the rows say which icons are missing
			}
			System.out.println("Main screen of " + app.getClass().getSimpleName() + " / " + launcher.getSimpleName() + ":");
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				boolean icon = ((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable;
				System.out.println("  row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.label)).getText()
						+ (icon ? " (icon loaded)" : " (placeholder icon)"));
			}
			System.out.println("  rows: " + list.getAdapter().getCount());
			System.out.println("  progress bar: " + shown(main, R.id.progressBar));
			System.out.println("  alert button: " + shown(main, R.id.alertBtn));
			System.out.println("  info panel: " + shown(main, R.id.infoView) + ", \""
					+ ((TextView) main.findViewById(R.id.infoText)).getText() + "\"");
		} finally {
			if (stub != null) {
				stub.stop();
			}
		}
	}

	private static String shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
