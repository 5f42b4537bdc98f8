/*
 * Tests the user rules page reached from drawer entry 1 and its editor. It covers adding, editing
 * and deleting a rule, opening a rule's app list, the order in which form errors are reported, and
 * how address text is checked and stored. Addresses are checked on a background thread, so save
 * polls until the editor either closes, meaning the rule was saved, or a new AlertDialog appears,
 * meaning an error was shown.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import jp.co.galsalia.PackeSave.UI.AppListFragment;
import jp.co.galsalia.PackeSave.UI.FilterEditFragment;
import jp.co.galsalia.PackeSave.UI.FilterSettingsFragment;

/** Job 2: the user rules, their list and their editor. */
@RunWith(AppTestRunner.class)
public class FilterRulesTest extends EditorsTestSupport {
    FilterSettingsFragment rules;
    FilterEditFragment editor;

    void openRules() throws Exception {
        startMainScreen();
        drawer(1);
        rules = page(R.id.fragment_filter_settings);
        editor = page(R.id.fragment_filter_edit);
        assertFalse(rules.isHidden());
    }

    void type(int id, String text) {
        ((EditText) editor.getView().findViewById(id)).setText(text);
    }

    /**
     * A click on a radio button or box selects it the way a tap does.
     */
    void check(int id) {
        editor.getView().findViewById(id).performClick();
    }

    /** Taps the add/update button and lets the background address check end in a message or a save. */
    void save() throws Exception {
        // The dialog shown before the tap is kept so that an old dialog is not taken for the
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        click(editor, R.id.filter_add_button);
        // && binds tighter than ||, so the wait ends when the editor is hidden or when a dialog
        // newer than before is an AlertDialog.
        waitFor(() -> editor.isHidden() || ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }

    /**
     * Checks the shown message against the string formatted with args, then dismisses it so the
     * form can be filled again.
     */
    void error(int resId, Object... args) {
        assertEquals(app.getString(resId, args), message());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void ruleIsAddedEditedOpenedAndDeleted() throws Exception {
        openRules();
        click(rules, R.id.filter_add_button);
        assertFalse(editor.isHidden());
        assertEquals(app.getString(R.string.filter_add_filter_title),
                ((TextView) editor.getView().findViewById(R.id.filter_edit_title)).getText().toString());
        type(R.id.filter_name, "Office");
        check(R.id.filter_deny);
        check(R.id.filter_connection_wifi);
        check(R.id.filter_state_on);
        // The text holds a range and a host name, so saving goes through the background lookup.
        type(R.id.filter_ip_address, "10.0.0.1-10.0.0.9, localhost");
        // editPending is false before the save, so the later true can only come from this save.
        assertFalse(mai.editPending);
        save();
        // host names are resolved off the main thread and kept beside their address
        PassRuleMap.PassRule office = PassList.patternRegistry.get("Office");
        // Spaces are dropped, and the host is stored as its name in brackets followed by the
        // address it resolved to. A deny rule keeps the text in blockIp.
        assertEquals("10.0.0.1-10.0.0.9,[localhost]127.0.0.1", office.blockIp);
        assertTrue(!office.isPassFilter && office.wifiOn && !office.wifiOff && !office.screenOn && !office.screenOff);
        assertTrue("the service is told", mai.editPending);
        assertFalse(rules.isHidden());
        ListView list = rules.getView().findViewById(R.id.filter_list_view);
        assertEquals("Office", ((TextView) row(list, 0).findViewById(R.id.filter_label)).getText().toString());

        // Reopening the rule disables its name, so an edit cannot rename the rule.
        row(list, 0).findViewById(R.id.edit_button).performClick();
        idle();
        EditText name = editor.getView().findViewById(R.id.filter_name);
        assertFalse(name.isEnabled());
        // The editor shows the host name alone, without the resolved address kept in the rule.
        assertEquals("10.0.0.1-10.0.0.9,localhost",
                ((EditText) editor.getView().findViewById(R.id.filter_ip_address)).getText().toString());
        assertTrue(((RadioButton) editor.getView().findViewById(R.id.filter_state_on)).isChecked());
        // Turning the rule into a permit moves the same resolved text into passIp.
        check(R.id.filter_permit);
        save();
        assertTrue(PassList.patternRegistry.get("Office").isPassFilter);
        assertEquals("10.0.0.1-10.0.0.9,[localhost]127.0.0.1", PassList.patternRegistry.get("Office").passIp);

        // a tap on the rule's icon strip opens the list of its apps
        View strip = row(list, 0).findViewById(R.id.view_pager);
        // Down and up at the same point 50 ms apart count as a tap, not a swipe.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        AppListFragment apps = page(R.id.app_list_fragment_user);
        assertFalse(apps.isHidden());
        // The app list page opened from the strip is titled with the rule's name.
        assertEquals("Office", ((TextView) apps.getView().findViewById(R.id.text)).getText().toString());
        back();

        // Back has returned to the rules page, so the row's delete button is reachable and asks
        // for confirmation.
        row(list, 0).findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(app.getString(R.string.filter_alert_delete, "Office"), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(PassList.patternRegistry.get("Office"));
        assertEquals(0, list.getCount());
    }

    @Test
    public void eachFormErrorShowsItsMessage() throws Exception {
        openRules();
        // An existing rule named Home makes the duplicate-name error reachable.
        PassList.patternRegistry.put("Home", new PassRuleMap.PassRule(false, false, true, true, "192.0.2.1", "", 0, true, "", false));
        click(rules, R.id.filter_add_button);
        // The errors come one at a time in this order: no name, a duplicate name, no address, then
        // a malformed range (here a range with three parts).
        save();
        error(R.string.filter_error_no_name);
        type(R.id.filter_name, "Home");
        save();
        error(R.string.filter_error_duplicate_name);
        type(R.id.filter_name, "Shop");
        save();
        error(R.string.filter_error_no_ip);
        type(R.id.filter_ip_address, "192.0.2.1-192.0.2.5-192.0.2.9");
        save();
        error(R.string.filter_error_ip_address);
        // None of the failed saves stored a rule.
        assertNull(PassList.patternRegistry.get("Shop"));
    }

    @Test
    public void addressTextThatIsNoRuleYetGoesToTheAddressCheck() throws Exception {
        openRules();
        click(rules, R.id.filter_add_button);
        type(R.id.filter_name, "Office");
        type(R.id.filter_ip_address, "203.0.113.10, 198.51.100.7");
        save();
        // Plain addresses need no lookup, so they are stored comma-joined with no spaces and no
        // bracketed name.
        assertEquals("203.0.113.10,198.51.100.7", PassList.patternRegistry.get("Office").passIp);

        click(rules, R.id.filter_add_button);
        type(R.id.filter_name, "Shop");
        // A mistyped address and a host name that the lookup does not resolve in this run both
        // give the host-address error, which quotes the text as typed.
        for (String typo : new String[]{"198.51.100.7x", "www.example.co.jp"}) {
            type(R.id.filter_ip_address, typo);
            save();
            error(R.string.filter_error_host_address, typo);
        }
        assertNull(PassList.patternRegistry.get("Shop"));
    }
}
