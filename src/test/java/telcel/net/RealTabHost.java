/*
 * Both shadows declare no methods, so TabHost and TabSpec calls run the framework's code. They
 * apply only where a Robolectric config lists them as shadows.
 */
package telcel.net;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own TabHost shadow keeps tabs to itself and adds no indicator to the
 * TabWidget. These empty shadows take its place, so TabHost and TabSpec run as on the device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
