package telcel.net;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests that start with the app launched on a phone holding the line 5512345678.
 */
public abstract class LaunchedAppTest {

	protected Device device;
	protected ActivityController<MainActivityTab> controller;
	protected MainActivityTab activity;

	@Before
	public void setUp() throws Exception {
		device = Device.boot("5512345678", "+525512345678");
		controller = device.launch();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		device.shutdown();
	}
}
