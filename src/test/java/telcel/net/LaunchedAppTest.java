package telcel.net;

import org.junit.After;
import org.junit.Before;

/**
 * Tests that start with the app launched on a phone holding the line 5512345678.
 */
public abstract class LaunchedAppTest {

	protected Device device;
	protected MainActivityTab activity;

	@Before
	public void setUp() throws Exception {
		device = Device.boot("5512345678", "+525512345678");
		activity = device.launch().get();
	}

	@After
	public void tearDown() {
		device.shutdown();
	}
}
