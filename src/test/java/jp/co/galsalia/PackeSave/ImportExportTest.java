/*
 * Drives the settings export and import screen from the main screen's drawer against an in-memory
 * document. The test answers the document picker with a fixed document URI whose output stream is
 * the buffer `saved`, and that buffer is later fed back as the import input. The round-trip test
 * writes values into several preference stores, exports them, clears the stores and imports them
 * again. It then hands the import screen's result back to the main screen and follows the restart
 * chain to a fresh main screen. The two error tests make closing the output stream fail, or import
 * a file with a foreign header.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.Activity.MainActivity;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.UI.HorizontalListView;

/** Settings export and import, opened from the main screen's drawer. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportExportTest extends CoreTestSupport {
	/**
	 * Kept so the round-trip test can take the first main screen through pause, stop and destroy
	 * before it reads the restart intent that screen leaves.
	 */
	org.robolectric.android.controller.ActivityController<? extends Activity> mainController;
	MainActivityInternal main;
	/**
	 * The intent the drawer's fourth row started for result. The round-trip test returns the
	 * import screen's result against this same request intent.
	 */
	Intent opened;
	ImportExportSettingActivity screen;
	/** The document the user picks, kept by the document provider. */
	final Uri document = Uri.parse("content://com.android.externalstorage.documents/document/settings");
	/**
	 * Collects whatever the export writes to the document. `confirmImport` later copies these
	 * bytes into the input stream, so an export followed by an import round-trips through memory.
	 */
	final ByteArrayOutputStream saved = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		install("com.example.mail", 10123, "Mail", true);
		mainController = StartTest.launch(RuntimeEnvironment.getApplication());
		main = (MainActivityInternal) mainController.get();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Index 3 is the import and export row. It starts an activity for result rather than
		// showing a fragment, so the next line takes the started intent from the main screen's
		// queue.
		drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, drawer.getAdapter().getItemId(3));
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(ImportExportSettingActivity.class, opened).setup().get();
		// From here on, an export written to `document` lands in `saved`. The full-storage test
		// replaces this registration with a stream that fails on close.
		shadowOf(main.getContentResolver()).registerOutputStream(document, saved);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences prefs(String name) {
		return main.getSharedPreferences(name, 0);
	}

	/** Taps a button and answers the document picker it opens with the document. */
	void pick(int button) {
		screen.findViewById(button).performClick();
		// Taking the picker intent out of the started-for-result queue lets `receiveResult` answer
		// that exact request with the chosen document.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
		// Runs the work the picker result posts to the main looper, so the toast or dialog it
		// produces exists before the caller reads it.
		idle();
	}

	void confirmImport() {
		// Registered again on every call because the stream can be read only once. It copies
		// `saved` as it is at this moment, so bytes written later are not part of the import.
		shadowOf(main.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(saved.toByteArray()));
		pick(R.id.import_button);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepts the confirmation dialog the import pick opens, then idles so the result toast or
		// the error dialog has been posted.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void exportThenImportRestoresTheStoresAndRestartsTheMainScreen() throws Exception {
		// Each store gets one string and one int, so the checks after the import can tell a
		// restored store from one that was only left empty.
		String[] stores = {"common_settings", "packesave_common_settings", "packesave_pattern_settings",
				"packesave_passlist_settings_new", "custom_cidr_list_pref"};
		for (String store : stores) {
			prefs(store).edit().putString("key_" + store, store).putInt("n_" + store, 7).commit();
		}
		// `_data1_` is 111 at export time and 222 at import time. Reading 222 afterwards shows the
		// import did not write back the exported 111.
		prefs("common_settings").edit().putLong("_data1_", 111L).commit();
		passListOf("com.example.mail", 10123);
		pick(R.id.export_button);
		assertEquals(main.getString(R.string.ok_export), ShadowToast.getTextOfLatestToast());
		// The export must have produced bytes, or the import below would have nothing to restore.
		assertTrue(saved.size() > 0);

		for (String store : stores) {
			// Clearing `packesave_passlist_settings_new` also removes the mail entry that
			// `passListOf` wrote. The single app seen after the restart can therefore only come
			// from the imported file.
			prefs(store).edit().clear().commit();
		}
		prefs("common_settings").edit().putLong("_data1_", 222L).commit();
		confirmImport();
		assertEquals(main.getString(R.string.ok_import), ShadowToast.getTextOfLatestToast());
		for (String store : stores) {
			assertEquals(store, prefs(store).getString("key_" + store, null));
			assertEquals(7, prefs(store).getInt("n_" + store, 0));
		}
		// Licence and first-launch data stay as they are on this device.
		assertEquals(222L, prefs("common_settings").getLong("_data1_", 0));

		// The import asks the main screen to restart, which starts over from the launcher.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Delivers the import screen's result to the main screen the way the system would, keyed
		// to the original request intent.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		idle();
		assertTrue(main.isFinishing());
		mainController.pause().stop().destroy();
		// The restart intent is read only after the first main screen has been destroyed.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("RESTART", false));
		// The restarted main screen shows the restored list's app.
		Activity entry = Robolectric.buildActivity(MainActivity.class, restart).create().get();
		// The `MainActivity` built from the restart intent starts `MainActivityInternal` in turn.
		// The test follows that next started intent to reach the real main screen.
		main = Robolectric.buildActivity(MainActivityInternal.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		idle();
		Fragment off = main.getSupportFragmentManager().findFragmentById(R.id.application_pass_screen_off);
		// A count of 1 is the mail app from the imported pass list, which the clear step above had
		// removed.
		assertEquals(1, ((HorizontalListView) off.getView().findViewById(R.id.view_pager)).getAdapter().getCount());
	}

	@Test
	public void exportToAFullStorageShowsTheError() throws Exception {
		// the storage provider finds no room for the file when it is closed
		shadowOf(main.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream() {
			@Override
			public void close() throws java.io.IOException {
				// Writing into the buffer succeeds and only `close` fails. The error dialog below
				// therefore shows that a failure at close is reported and is not taken as a
				// finished export.
				throw new java.io.IOException("No space left on device");
			}
		});
		pick(R.id.export_button);
		// The success toast must not appear alongside the error.
		assertFalse(ShadowToast.showedToast(main.getString(R.string.ok_export)));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_export),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void fileWithAnotherHeaderShowsTheError() throws Exception {
		// A UTF header followed by a map object, but with the header `*OTHER_APP*`. It is written
		// into `saved`, which `confirmImport` then serves as the document.
		try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
			out.writeUTF("*OTHER_APP*");
			out.writeObject(new HashMap<String, Object>());
		}
		// A value set just before the import. It still reads 2 afterwards, which shows the
		// rejected file changed none of the settings.
		prefs("packesave_common_settings").edit().putInt("_pass_wifi_switch", 2).commit();
		confirmImport();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(main.getString(R.string.error_import),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// Unlike a successful import, which finishes the screen, a rejected file leaves the screen
		// open.
		assertFalse(screen.isFinishing());
		assertEquals(2, prefs("packesave_common_settings").getInt("_pass_wifi_switch", 0));
	}
}
