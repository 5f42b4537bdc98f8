/*
 * Tests the custom country lists reached from drawer entry 2: creating and editing them in their
 * editor, deleting them, and asking before leaving a changed editor. A list cannot be deleted
 * while a rule names it. A last test builds the real service and checks that pass and block rules
 * decide by a stored list, and that the easy filter leaves no countries behind once it is switched
 * back off. openLists must run first, since it fills the lists and editor fields that the other
 * steps use.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.galsalia.PackeSave.UI.CountryFilterEditFragment;
import jp.co.galsalia.PackeSave.UI.CountryFilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.EasyCountryFilterFragment;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

/** Job 3: the country lists that rules may use. */
@RunWith(AppTestRunner.class)
public class CountryListsTest extends EditorsTestSupport {
    CountryFilterSettingsFragment lists;
    CountryFilterEditFragment editor;

    /**
     * Both fragments exist once the page opens; the editor stays hidden until the add or edit
     * button is tapped.
     */
    void openLists() throws Exception {
        startMainScreen();
        drawer(2);
        lists = page(R.id.fragment_country_filter_settings);
        editor = page(R.id.fragment_country_filter_edit);
        assertFalse(lists.isHidden());
    }

    /** Ticks or unticks a country's box in the editor. */
    void toggle(String code) {
        ListView countries = editor.getView().findViewById(R.id.country_filter_list_view);
        for (int i = 0; i < editor.adapter.getCount(); i++) {
            if (editor.adapter.getItem(i).isoCode.equals(code)) {
                // Inside a row, the box is found by an id equal to the row's position, and tapping
                // it flips the tick.
                row(countries, i).findViewById(i).performClick();
                return;
            }
        }
        // Fails with the country code when no row of the editor's adapter has that ISO code.
        throw new AssertionError(code);
    }

    @Test
    public void listIsCreatedEditedAndDeletedUnlessARuleUsesIt() throws Exception {
        openLists();
        click(lists, R.id.country_filter_add_button);
        assertFalse(editor.isHidden());
        ((EditText) editor.getView().findViewById(R.id.filter_name)).setText("Asia");
        toggle("JP");
        toggle("KR");
        // The editor's save button has the same id as the page's add button.
        click(editor, R.id.country_filter_add_button);
        assertEquals(List.of("JP", "KR"), CustomCidrStore.getCustomList("Asia"));
        assertTrue(editor.isHidden());
        ListView list = lists.getView().findViewById(R.id.country_filter_list_view);
        assertEquals("Asia", ((TextView) row(list, 0).findViewById(R.id.country_label)).getText().toString());

        // Editing an existing list disables the name field, so a list keeps its name and only its
        // countries change.
        row(list, 0).findViewById(R.id.edit_button).performClick();
        idle();
        assertFalse(editor.getView().findViewById(R.id.filter_name).isEnabled());
        // Unticking KR leaves JP alone in the saved list.
        toggle("KR");
        click(editor, R.id.country_filter_add_button);
        assertEquals(List.of("JP"), CustomCidrStore.getCustomList("Asia"));

        // A rule whose country-list argument is "Asia" blocks the delete, and the message names
        // both the list and the rule.
        PassList.patternRegistry.put("No Asia", new PassRuleMap.PassRule(false, false, true, true, "", "", 0, false, "Asia", true));
        row(list, 0).findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(app.getString(R.string.country_filter_alert_no_delete, "Asia", "No Asia"), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // With no rule using the list, the delete asks for confirmation. Pressing yes removes the
        // list from the store, from the page and from the preferences, where the empty default
        // shows that the ITEM_ key is gone.
        PassList.patternRegistry.remove("No Asia");
        row(list, 0).findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals(app.getString(R.string.country_filter_alert_delete, "Asia"), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(CustomCidrStore.getCustomList("Asia"));
        assertEquals(0, list.getCount());
        assertEquals("", app.getSharedPreferences("custom_cidr_list_pref", 0).getString("ITEM_Asia", ""));
    }

    @Test
    public void backAsksOnlyInAChangedEditor() throws Exception {
        openLists();
        // The latest dialog is kept so that an identity check can prove that back opened no new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        back();
        assertTrue(lists.isHidden());
        assertSame("no question outside the editor", before, ShadowDialog.getLatestDialog());

        drawer(2);
        click(lists, R.id.country_filter_add_button);
        toggle("JP");
        // After one tick the editor counts as changed, so back asks whether to cancel the add.
        back();
        assertEquals(app.getString(R.string.country_filter_cancel_add), message());
        // The negative button closes the editor and returns to the lists page.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isHidden());
        assertFalse(lists.isHidden());
    }

    @Test
    public void rulesDecideByTheirListAfterTheMainScreenOpensWithTheEasyFilterOff() throws Exception {
        // The list is stored before the service is built, so the stored KR entry is there when the
        // rules look up "Asia".
        customList("Asia", "KR");
        NetBlockerService running = Robolectric.buildService(NetBlockerService.class).create().get();
        // The two rules differ only in the eighth argument, true for the rule that passes the
        // list's countries and false for the one that blocks them.
        PassList.patternRegistry.put("Asia only", new PassRuleMap.PassRule(false, false, true, true, "", "", 0, true, "Asia", true));
        PassList.patternRegistry.put("No Asia", new PassRuleMap.PassRule(false, false, true, true, "", "", 0, false, "Asia", true));
        running.appFilter.add(new PassList.PassEntry(0, 10201, "Asia only"));
        running.appFilter.add(new PassList.PassEntry(0, 10202, "No Asia"));
        StartTest.start(app);
        byte[] tun = ip(10, 254, 0, 1), kr = ip(121, 128, 1, 1), ch = ip(77, 56, 1, 1), jp = ip(126, 1, 2, 3);
        // filterUid returns the uid when the connection is passed and its negative when it is
        // blocked. "Asia only" passes the KR address, 10201, and blocks the other address, -10201;
        // "No Asia" does the opposite.
        assertEquals(10201, running.appFilter.filterUid(10201, 2, 443, tun, kr, false, true, 0));
        assertEquals(-10201, running.appFilter.filterUid(10201, 2, 443, tun, ch, false, true, 0));
        assertEquals(-10202, running.appFilter.filterUid(10202, 2, 443, tun, kr, false, true, 0));
        assertEquals(10202, running.appFilter.filterUid(10202, 2, 443, tun, ch, false, true, 0));

        // the easy filter switched on and off again keeps no country of its own
        EasyCountryFilterFragment.setFilterEnabled(true);
        EasyCountryFilterFragment.resetEnabledCountries();
        assertTrue(CountryCidrFilter.isInAnyCountry(List.of("JP"), jp));
        EasyCountryFilterFragment.setFilterEnabled(false);
        EasyCountryFilterFragment.resetEnabledCountries();
        assertFalse(CountryCidrFilter.isInAnyCountry(List.of("JP"), jp));
        assertTrue(CountryCidrFilter.isInAnyCountry(List.of("KR"), kr));
    }
}
