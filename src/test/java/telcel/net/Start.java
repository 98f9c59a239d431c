/*
 * Boots one device, launches the main activity and prints where the screenshot was written. The
 * qualifiers fix a 360 by 640 dp screen at xhdpi, twice the mdpi density.
 */
package telcel.net;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, as the phone would (README: "Start"). The
 * phone holds the line 5512345678 of the operator's stub; the app starts, syncs, and its screen is
 * saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Device device = Device.boot("5512345678", "+525512345678");
		Activity activity = device.launch().get();
		// The result of waitForSync is not checked, so the screenshot is taken even when the 60000
		// limit runs out.
		device.waitForSync(60000);
		File png = Device.screenshot(activity, new File("target/start.png"));
		System.out.println("The app's screen is saved in " + png.getAbsolutePath());
		device.shutdown();
	}
}
