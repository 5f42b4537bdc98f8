package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;

/** The main screen as a user reaches the editors: started from the launcher, its service at hand. */
public abstract class EditorsTestSupport extends CoreTestSupport {
    static final String SCR_ANY = "\t_SCR_ANY_\t", SCR_ON = "\t_SCR_ON_\t", WIFI_ANY = "\t_WIFI_ANY_\t";
    protected MainActivityInternal mai;
    protected NetBlockerService service;

    protected void startMainScreen() throws Exception {
        mai = (MainActivityInternal) StartTest.start(app);
        // The main screen is bound to a service instance that the test keeps.
        service = Robolectric.buildService(NetBlockerService.class).create().get();
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(app, NetBlockerService.class), service.onBind(null));
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int id) {
        T fragment = (T) mai.getSupportFragmentManager().findFragmentById(id);
        return fragment;
    }

    protected void click(Fragment fragment, int viewId) {
        fragment.getView().findViewById(viewId).performClick();
        idle();
    }

    /** Opens a row of the drawer: 1 rules, 2 country lists. */
    protected void drawer(int position) {
        ListView drawer = mai.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
        idle();
    }

    /** The row views a list shows, laid out as on the screen. */
    protected View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    protected void back() {
        mai.onBackPressed();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (work of other threads posts to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
