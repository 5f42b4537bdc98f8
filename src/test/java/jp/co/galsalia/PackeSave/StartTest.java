package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.daldelin.DebugLog;

/** The README's start: Robolectric starts the app from its manifest as Android would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void applicationStartsFromManifest() {
		assertSame(RuntimeEnvironment.getApplication(), MyApplication.instance);
		assertEquals("jp.co.galsalia.PackeSave", MyApplication.getAppContext().getPackageName());
		assertEquals("PackeSave", DebugLog.tag);
	}
}
