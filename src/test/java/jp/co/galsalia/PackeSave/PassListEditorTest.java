/*
 * Drives the three app pass-list editors, reached from the main screen: screen off, screen on and
 * Wi-Fi. The screen-off editor adds apps through a checkbox dialog and deletes them through a
 * confirmation, and the saved list is then checked in the service's filter. An unlicensed user is
 * held to ten apps and is offered registration instead. The screen-on switch and the Wi-Fi spinner
 * store their choices in packesave_common_settings and enable each editor's add button.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import jp.co.galsalia.PackeSave.UI.AppListFragment;

/** Job 1: the pass-list editors. */
@RunWith(AppTestRunner.class)
public class PassListEditorTest extends EditorsTestSupport {

    /**
     * Keeps the entries' order, so the assertions below also check the order in which apps were
     * added.
     */
    static List<Integer> uids(List<PassList.PassEntry> entries) {
        List<Integer> uids = new ArrayList<>();
        for (PassList.PassEntry e : entries) uids.add(e.uid);
        return uids;
    }

    @Test
    public void screenOffListAddsAndDeletesAppsSavesThemAndTellsTheService() throws Exception {
        // Installs three apps with uids 10001 to 10003, one choice row each in the add dialog.
        for (int i = 1; i <= 3; i++) install("com.example.app" + i, 10000 + i, "App " + i, true);
        startMainScreen();
        click(page(R.id.application_pass_screen_off), R.id.imageView1);
        AppListFragment editor = page(R.id.app_list_fragment_off);
        assertFalse(editor.isHidden());

        click(editor, R.id.add_button);
        ListView choices = dialog().getListView();
        assertEquals(3, choices.getCount());
        ((CheckBox) row(choices, 0).findViewById(R.id.check_select)).performClick();
        ((CheckBox) row(choices, 2).findViewById(R.id.check_select)).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Checking rows 0 and 2 adds the first and third apps, so the list holds uids 10001 and
        // 10003 in row order.
        assertEquals(List.of(10001, 10003), uids(editor.adapter.items));

        ListView rows = editor.getView().findViewById(R.id.app_list_view);
        row(rows, 0).findViewById(R.id.delete_button).performClick();
        idle();
        // The delete confirmation names the app of the row, App 1 here.
        assertTrue(message().contains("App 1"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(10003), uids(editor.adapter.items));

        // leaving the editor, the service reloads the saved list
        back();
        // After the editor is left, only uid 10003 remains in the service's filter for the
        // any-screen pattern.
        assertEquals(List.of(10003), uids(service.appFilter.findEntries(SCR_ANY)));

        // the delete dialog's end frees the add button again
        click(page(R.id.application_pass_screen_off), R.id.imageView1);
        // Reopening the editor shows no new dialog, so dialog() still returns the delete
        // confirmation; the add button must then open a different dialog.
        DialogInterface deleted = dialog();
        click(editor, R.id.add_button);
        assertNotSame(deleted, dialog());
    }

    @Test
    public void unlicensedListsStopAtTenAppsWithTheRegistrationOffer() throws Exception {
        // Eleven apps, one more than the unlicensed limit of ten.
        for (int i = 1; i <= 11; i++) install("com.example.app" + i, 10000 + i, "App " + i, true);
        startMainScreen();
        click(page(R.id.application_pass_screen_off), R.id.imageView1);
        AppListFragment editor = page(R.id.app_list_fragment_off);
        click(editor, R.id.add_button);
        AlertDialog choice = dialog();
        for (int i = 0; i < 11; i++) {
            ((CheckBox) row(choice.getListView(), i).findViewById(R.id.check_select)).performClick();
        }
        // Checking the eleventh box, at index 10, opens the limit message over the choice dialog
        // and leaves that box unchecked.
        assertNotSame(choice, dialog());
        assertEquals(app.getString(R.string.add_count_limit_text), message());
        assertFalse(((CheckBox) row(choice.getListView(), 10).findViewById(R.id.check_select)).isChecked());
        // Dismissing the limit message and then confirming the choice keeps the ten apps that were
        // checked.
        press(DialogInterface.BUTTON_NEGATIVE);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, editor.adapter.items.size());

        // With the list already at ten, the add button goes straight to the limit message.
        click(editor, R.id.add_button);
        assertEquals(app.getString(R.string.add_count_limit_text), message());
    }

    @Test
    public void screenOnSwitchAndWifiChoiceStoreTheirSettings() throws Exception {
        startMainScreen();
        SharedPreferences settings = app.getSharedPreferences("packesave_common_settings", 0);
        click(page(R.id.application_pass_screen_on), R.id.imageView1);
        AppListFragment screenOn = page(R.id.app_list_fragment_on);
        // The screen-on add button stays disabled until the switch is toggled, which stores false
        // for the screen-on pass switch.
        assertFalse(screenOn.getView().findViewById(R.id.add_button).isEnabled());
        click(screenOn, R.id.limitted_switch);
        assertFalse(settings.getBoolean("_pass_3g_screenon_switch", true));
        assertTrue(screenOn.getView().findViewById(R.id.add_button).isEnabled());

        back();
        click(page(R.id.application_pass_wifi), R.id.imageView1);
        AppListFragment wifi = page(R.id.app_list_fragment_wifi);
        ((Spinner) wifi.getView().findViewById(R.id.block_type_spinner)).setSelection(2);
        idle();
        // Spinner position 2 is stored as 3, and that choice enables the Wi-Fi add button.
        assertEquals(3, settings.getInt("_pass_wifi_switch", 1));
        assertTrue(wifi.getView().findViewById(R.id.add_button).isEnabled());
    }
}
