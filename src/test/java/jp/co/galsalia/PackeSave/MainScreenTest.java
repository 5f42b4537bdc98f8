/*
 * Exercises the main screen as launched from the launcher, with two apps installed and the mail
 * app already on the pass list. The tests go through drawer rows, the options menu, the toolbar's
 * home button and back, and check which fragment in `main.fragments` is visible. Further tests
 * cover the status button's VPN consent flow, editing the pass list across a leave-and-return
 * cycle, and the dialog shown when a listed app has been uninstalled. The TUN device and
 * connection-owner shadows stand in for the VPN plumbing. `tearDown` stops the blocker whenever a
 * test left it in state 2 or 3.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;
import jp.co.galsalia.PackeSave.UI.CountryFilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.FilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.HelpPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.HorizontalListView;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;
import jp.co.galsalia.PackeSave.UI.SettingPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.StatusFragment;
import stubs.ConnectionOwners;
import stubs.TunDevice;

/** The main screen as a user reaches it from the launcher, with the app's service bound. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class, ConnectionOwners.class})
public class MainScreenTest extends CoreTestSupport {
	// Kept so tests can take the screen through pause, stop, restart, start and resume, as happens
	// when the user leaves and comes back.
	ActivityController<? extends Activity> controller;
	MainActivityInternal main;

	@Before
	public void setUp() throws Exception {
		install("com.example.mail", 10123, "Mail", true);
		install("com.example.browser", 10124, "Browser", true);
		// Puts the mail app on the pass list before launch, so the home page's list holds one app
		// and the browser remains available to add.
		passListOf("com.example.mail", 10123);
		controller = StartTest.launch(RuntimeEnvironment.getApplication());
		main = (MainActivityInternal) controller.get();
	}

	@After
	public void tearDown() throws Exception {
		// Only the consent test reaches states 2 or 3. Stopping through the bound service there
		// keeps the blocker from staying in those states into the next test.
		if (NetBlockerService.serviceState == 2 || NetBlockerService.serviceState == 3) {
			main.blockerService.setPolicy(101, 0);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Returns true if any fragment the activity tracks is an instance of the given class and is
	// not hidden. It returns false when none match or all matches are hidden.
	boolean shows(Class<?> screen) {
		for (Fragment fragment : main.fragments) {
			if (screen.isInstance(fragment) && !fragment.isHidden()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void drawerRowsOpenTheirScreensAndHomeOrBackReturns() {
		ListView drawer = main.findViewById(R.id.left_drawer);
		Class<?>[] screens = {SettingPreferenceFragment.class, FilterSettingsFragment.class,
				CountryFilterSettingsFragment.class, ImportExportSettingActivity.class,
				RegistrationFragment.class, HelpPreferenceFragment.class};
		for (int row = 0; row < screens.length; row++) {
			// Each row is clicked the way the list view reports a tap, using the adapter's view
			// and item id for that position.
			drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getAdapter().getItemId(row));
			idle();
			// Row 3 starts the import and export activity instead of showing a fragment. Only the
			// started intent is checked, and the back-and-home check is skipped for this row.
			if (screens[row] == ImportExportSettingActivity.class) {
				Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
				assertEquals(ImportExportSettingActivity.class.getName(), started.getComponent().getClassName());
				continue;
			}
			assertTrue(screens[row].getSimpleName(), shows(screens[row]));
			assertFalse(shows(StatusFragment.class));
			// The banner is hidden on every drawer screen. The uninstall test shows it visible on
			// the home page.
			assertEquals(View.GONE, main.findViewById(R.id.galsalia_banner).getVisibility());
			// Back and the toolbar's home (up) both return to the home page.
			if (row % 2 == 0) {
				// Even rows 0, 2 and 4 use back, and odd rows 1 and 5 use home, since row 3 is
				// skipped. Each route is therefore checked on at least two screens.
				main.onBackPressed();
			} else {
				shadowOf(main).clickMenuItem(android.R.id.home);
			}
			idle();
			assertTrue(shows(StatusFragment.class));
			assertFalse(shows(screens[row]));
			// Either route must land on page 0, the status page.
			assertEquals(0, main.currentPage);
		}
	}

	@Test
	public void optionsMenuOpensHelpAndRegistration() {
		shadowOf(main).clickMenuItem(R.id.help_menu_item);
		idle();
		assertTrue(shows(HelpPreferenceFragment.class));
		main.onBackPressed();
		idle();
		shadowOf(main).clickMenuItem(R.id.register_menu_item);
		idle();
		assertTrue(shows(RegistrationFragment.class));
		assertFalse(shows(StatusFragment.class));
	}

	/** Taps the status and confirms its dialog; returns the VPN consent request it starts. */
	Intent askToStart() {
		// The status button first opens a confirmation dialog. The consent request is started only
		// after its positive button is pressed.
		main.findViewById(R.id.statusButton).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Returns the intent the screen started for result, which the caller answers to grant or
		// refuse consent.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	@Test
	public void serviceLinkAndVpnConsent() throws Exception {
		assertTrue(main.serviceBound);
		StatusFragment status = null;
		// Scans every tracked fragment and keeps the last `StatusFragment` found, so the state
		// checks read that fragment's `currentState`.
		for (Fragment fragment : main.fragments) {
			if (fragment instanceof StatusFragment) {
				status = (StatusFragment) fragment;
			}
		}
		// The service's state reaches the fragments: no VPN consent yet.
		assertEquals(999, status.currentState);

		// Refusing consent leaves the service stopped and the fragment still at 999.
		shadowOf(main).receiveResult(askToStart(), Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(VpnSessionManager.isServiceStarted(main));
		assertEquals(999, status.currentState);

		Intent consent = askToStart();
		// Makes the shadow report that consent is already held, so the service can start once the
		// result arrives.
		ShadowVpnService.setPrepareResult(null);
		shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
		// Polls up to 300 times at 10 ms, about 3 s in all, and idles each time so state updates
		// posted to the main looper reach the fragment. The loop stops as soon as `currentState`
		// leaves 999.
		for (int i = 0; i < 300 && status.currentState == 999; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(VpnSessionManager.isServiceStarted(main));
		// Started: blocking (2) or, when the settings block nothing, passing all (3).
		assertTrue(NetBlockerService.serviceState == 2 || NetBlockerService.serviceState == 3);
		// The fragment has to mirror the service's static state exactly, whichever of the two it
		// reached.
		assertEquals(NetBlockerService.serviceState, status.currentState);
	}

	@Test
	public void homeAndBackKeepsTheListedAppsAndSavesEditsWithTheirPackages() {
		// Pausing and stopping, then restarting through resume, stands for pressing home and
		// returning to the app.
		controller.pause().stop();
		controller.restart().start().resume();
		idle();
		Fragment off = main.getSupportFragmentManager().findFragmentById(R.id.application_pass_screen_off);
		// The list still holds the one app from setup after the screen comes back.
		assertEquals(1, ((HorizontalListView) off.getView().findViewById(R.id.view_pager)).getAdapter().getCount());
		off.getView().findViewById(R.id.imageView1).performClick();
		idle();
		Fragment editor = main.getSupportFragmentManager().findFragmentById(R.id.app_list_fragment_off);
		editor.getView().findViewById(R.id.add_button).performClick();
		idle();
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		// Of the two installed apps only one is offered, and picking row 0 adds the browser, as
		// the saved order below shows. The mail app is already listed.
		assertEquals(1, add.getListView().getCount());
		// The row's check box is tapped directly, since the dialog lists a custom row view.
		add.getListView().getAdapter().getView(0, null, add.getListView()).findViewById(R.id.check_select).performClick();
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back leaves the editor, and the assertions that follow show the edited list has been
		// stored by then.
		main.onBackPressed();
		idle();
		SharedPreferences saved = main.getSharedPreferences("packesave_passlist_settings_new", 0);
		// The stored list keeps the existing entry at index 0 and appends the new one at index 1,
		// each with its package name.
		assertEquals(2, saved.getInt("_size", 0));
		assertEquals("com.example.mail", saved.getString("_package_0", null));
		assertEquals("com.example.browser", saved.getString("_package_1", null));
	}

	@Test
	public void uninstalledPassListAppIsReportedAndBannerShowsUnlicensed() {
		// Read before anything else changes, in the state `StartTest.launch` leaves.
		assertEquals(View.VISIBLE, main.findViewById(R.id.galsalia_banner).getVisibility());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.gone";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The uid that the pass-list entry below refers to as `_prog_0`.
		info.applicationInfo.uid = 10150;
		shadowOf(main.getPackageManager()).installPackage(info);
		// Replaces the stored pass list with a single entry for the app about to be removed, in
		// the same key layout the blocking service test uses.
		main.getSharedPreferences("packesave_passlist_settings_new", 0).edit()
				.putInt("_passlist_version", 5).putInt("_size", 1)
				.putString("_package_0", info.packageName).putInt("_dport_0", 0)
				.putInt("_prog_0", 10150).putString("_perttern_0", "\t_SCR_ANY_\t").commit();

		// The user leaves the app, uninstalls the listed app and comes back.
		controller.pause().stop();
		// Removed while the screen is stopped, so the screen only sees the change when it resumes.
		shadowOf(main.getPackageManager()).deletePackage(info.packageName);
		controller.restart().start().resume();
		idle();
		// Resuming with a listed app missing shows a dialog, and its message is compared with
		// `application_uninstalled_toast`.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.application_uninstalled_toast),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
