/*
 * Test base that builds the blocking service under Robolectric and registers its binder with the
 * shadow application, so the main activity's bind to that service receives it. It then sets up the
 * main activity and drains the main looper. Helpers find fragments by container id, tap views,
 * read list rows through their adapters, long-press rows and answer the latest dialog. Each action
 * idles the main looper afterwards, so posted work has run before a test asserts anything.
 * openMainScreen must run first, because it is the only place that sets service, screen and
 * activity.
 */
package jp.co.galsalia.PackeSave;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

/** Opens the main screen with its service bound, as the block log, statistics and preference tests need it. */
public abstract class LogStatsScreens extends CoreTestSupport {
    /**
     * Created but not started or bound by Robolectric; only its onBind result is used, as the
     * binder the activity receives.
     */
    ServiceController<NetBlockerService> service;
    ActivityController<MainActivityInternal> screen;
    MainActivityInternal activity;

    void openMainScreen() {
        service = Robolectric.buildService(NetBlockerService.class).create();
        // This is registered before the activity is set up, so a bind made while the activity is
        // being created is answered with this binder instead of going unanswered.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetBlockerService.class), service.get().onBind(new Intent()));
        screen = Robolectric.buildActivity(MainActivityInternal.class).setup();
        activity = screen.get();
        // Drains work posted during setup, such as the service connection callback, before any
        // test looks at the screen.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void install(String pkg, int uid, String label) {
        install(pkg, uid, label, true);
    }

    /**
     * The cast is unchecked: a wrong T only fails where the caller first uses the result, and a
     * container with no fragment gives null.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T fragment(int id) {
        return (T) activity.getSupportFragmentManager().findFragmentById(id);
    }

    void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        idle();
    }

    /** The row a list shows at a position, as its adapter binds it. */
    View row(Fragment f, int listId, int position) {
        ListView list = f.requireView().findViewById(listId);
        // A null convertView makes the adapter inflate and bind a fresh row, so rows can be read
        // without the list ever being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    int rows(Fragment f, int listId) {
        return ((ListView) f.requireView().findViewById(listId)).getAdapter().getCount();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row of a list as a user does. */
    void longPress(Fragment f, int listId, int position) {
        ListView list = f.requireView().findViewById(listId);
        // A ListView has no child views until it is measured and laid out, so getChildAt would
        // return null without these two steps; 480 by 800 pixels is an arbitrary fixed size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt counts only the children that were laid out from the top, so position must be
        // a row that fits in the 800-pixel height.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
    }

    AlertDialog dialog() {
        // Fails with ClassCastException if the most recent dialog is not an appcompat AlertDialog,
        // and with a null pointer in answer if no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void ok() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
