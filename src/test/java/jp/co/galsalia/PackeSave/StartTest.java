package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

/**
 * The README's start: Robolectric starts the app from its manifest as Android would. The launcher
 * activity is looked up from MAIN/LAUNCHER, each activity it starts is started in turn until the
 * main screen is up, and each screen is written to target/&lt;activity&gt;.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void applicationStartsFromManifest() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), MyApplication.instance);
		assertEquals("jp.co.galsalia.PackeSave", MyApplication.getAppContext().getPackageName());
		assertEquals("PackeSave", DebugLog.tag);

		Activity screen = start(MyApplication.instance);
		assertTrue(screen instanceof MainActivityInternal);
		assertNotNull(screen.findViewById(R.id.main_screen));
	}

	/** Starts the launcher activity and the activities it starts; returns the main screen. */
	public static Activity start(android.content.Context context) throws Exception {
		return launch(context).get();
	}

	/** Starts the launcher activity and the activities it starts until the main screen is up. */
	public static ActivityController<? extends Activity> launch(android.content.Context context) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// The app's own service runs in its process: a bind reaches its binder, and only the
		// service's death (not an unbind) reports a disconnection.
		shadowOf(MyApplication.instance).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(
				new ComponentName(context, NetBlockerService.class),
				Robolectric.buildService(NetBlockerService.class).create().get().onBind(null));
		while (true) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			Activity activity = controller.get();
			// An activity that finishes in onCreate is never shown, as on Android.
			if (!activity.isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				shadowOf(Looper.getMainLooper()).idle();
				snapshot(activity);
			}
			if (activity instanceof MainActivityInternal) {
				return controller;
			}
			// The wait screen builds the pass list on other threads, then starts the main screen.
			intent = null;
			for (int i = 0; i < 500 && intent == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(activity).getNextStartedActivity();
			}
			assertNotNull(intent);
		}
	}

	/** Draws the activity's window into target/&lt;activity name&gt;.png (native graphics only). */
	public static void snapshot(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Only native graphics draw the screen as a person sees it.
		if (decor.getWidth() == 0 || ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + activity.getClass().getSimpleName() + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
