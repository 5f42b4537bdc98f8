/*
 * Runs the app's main screen, which hosts page fragments, a navigation drawer and a toolbar, and
 * links them to a blocking service reached through a binder interface. onResume binds the service.
 * onServiceConnected registers a status callback and reconciles the service's reported state with
 * the started flag that VpnSessionManager keeps, and onStop stops and unbinds the service.
 * Fragments register through attachFragment, and selectPage shows or hides them by request code,
 * naming back-stack entries by page number so the back-stack listener can restore a page. The
 * traffic and block-log accessors forward to the service only while serviceBound is true, and
 * return null or do nothing otherwise.
 */
package jp.co.galsalia.PackeSave.Activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.billing.LicenseManager;
import app.daldelin.BlockLogStore;
import app.daldelin.DebugLog;
import app.daldelin.IoListDbHelper;
import app.daldelin.TelephonyCheck;
import app.daldelin.TetherTrafficCounter;
import app.daldelin.TimePickerCompat;
import app.daldelin.TotalTrafficStore;
import app.ui.ClickHandler;
import app.ui.ErrorMessages;
import app.ui.MainActivityResultCallback;
import app.ui.MainMenuItemClickListener;
import app.ui.NoOpDialogListener;
import app.ui.RefreshRunnable;
import app.ui.TaskRunnable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Service.INetBlocker;
import jp.co.galsalia.PackeSave.Service.NetBlockerCallback;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;
import jp.co.galsalia.PackeSave.UI.FragmentHost;
import jp.co.galsalia.PackeSave.UI.HelpPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.HostCallbacks;
import jp.co.galsalia.PackeSave.UI.LogFragment;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;
import jp.co.galsalia.PackeSave.UI.ServiceEventListener;

public class MainActivityInternal extends AppCompatActivity implements FragmentHost, HostCallbacks {
    /**
     * Binder proxy set in onServiceConnected. Nothing resets it when the connection ends, so most
     * callers test serviceBound rather than null before using it.
     */
    public INetBlocker blockerService = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. It guards every
     * service call except notifyUiThread, which tests blockerService instead.
     */
    public boolean serviceBound = false;
    /**
     * Set when requestBlocking launches the VPN consent screen. The next onResume then skips its
     * bind and block step once and clears the flag.
     */
    public boolean vpnPending;
    public static final int homePage;
    /**
     * Built in onCreate with controllerListener. getAppFilter and onResume assume it is non-null.
     */
    public PassList controller;
    /**
     * Fragments added through attachFragment, in registration order. That order decides which
     * fragment wins in hideFragment, showFragment and back-press dispatch.
     */
    public final List<Fragment> fragments;
    /**
     * Null until onCreateOptionsMenu runs, which may be after the first selectPage, so selectPage
     * checks it before use.
     */
    public Menu optionsMenu;
    /**
     * Current background of main_screen. updateBackground loads it and clearBackground releases
     * it.
     */
    public Drawable backgroundDrawable;
    /**
     * Marks list edits the service has not yet been told about. sendEditCallback(true) flushes
     * them as a single policy 102 call.
     */
    public boolean editPending;
    /**
     * 0 for a normal launch, 1 for the FROMWIDGET action and 2 for FROMWIDGET2. onPause resets it
     * to 0.
     */
    public int widgetSource;
    /**
     * -1 until the first selectPage. Values above 0 are sub-pages and 0 is the home page.
     */
    public int currentPage;
    public boolean resumed;
    /**
     * When true at onDestroy, MainActivity is relaunched with the RESTART extra.
     */
    public boolean restartRequested;
    /**
     * Copied from the RESTART extra in onCreate. The next onServiceConnected stops blocking and
     * rebinds, then clears it.
     */
    public boolean restartFromIntent;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    /**
     * Service-side status callback. It only reposts the state to the main thread, because binder
     * callbacks arrive on a binder thread.
     */
    public final NetBlockerCallback blockerCallback;
    public final ServiceConnection serviceConnection;
    /**
     * Restores the visible page when the back stack shrinks.
     */
    public final FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Registered with PassList in onCreate and removed from PassList.passListListeners in
     * onDestroy.
     */
    public final PassList.PassListListener controllerListener;

    /**
     * One-shot guard for back-stack navigation. See selectPage.
     */
    public boolean backStackEnabled;
    public final ActivityResultLauncher<Intent> activityLauncher;
    public final ActivityResultLauncher<Intent> vpnLauncher;

    static {
        homePage = 0;
    }

    /**
     * The final listeners and launchers are built here because they capture this activity and must
     * exist before it starts.
     */
    public MainActivityInternal() {
        blockerService = null;
        serviceBound = false;
        vpnPending = false;
        controller = null;
        fragments = new ArrayList<>();
        optionsMenu = null;
        backgroundDrawable = null;
        editPending = false;
        widgetSource = 0;
        currentPage = -1;
        drawerLayout = null;
        drawerToggle = null;
        resumed = false;
        restartRequested = false;
        restartFromIntent = false;

        blockerCallback = new NetBlockerCallback.Stub() {

            @Override
            public void onStatusChanged(int state) {
                postCallbackToUi(MainActivityInternal.this, state);
            }
        };

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface turns the raw binder into a proxy. Every later call on it can throw
                // RemoteException.
                blockerService = INetBlocker.Stub.asInterface(service);
                serviceBound = true;
                try {
                    // Registered first, so state changes made by the reconciliation below reach
                    // the UI.
                    blockerService.registerCallback(blockerCallback);
                    // After a restart, blocking is stopped and the service is unbound and started
                    // again. The flag is cleared so the connection that follows does not repeat
                    // this.
                    if (restartFromIntent) {
                        requestStopBlocking();
                        unbindBlockerService();
                        restartFromIntent = false;
                    }
                    // Reconciles the persisted flag with the service. Flag set with state 2 or 10
                    // keeps it set, state 999 stops, and any other state asks to block again
                    // (which may show the consent screen). Flag clear with state 2 or 10 stops the
                    // service, and otherwise the flag is written false. Example: flag set and
                    // state 5 leads to requestBlocking(false, false).
                    int state = blockerService.getState();
                    if (VpnSessionManager.isServiceStarted(MainActivityInternal.this)) {
                        if (state == 2 || state == 10) {
                            applyBlockingService(MainActivityInternal.this, true);
                        } else if (state == 999) {
                            requestStopBlocking();
                        } else {
                            requestBlocking(false, false);
                        }
                    } else if (state == 2 || state == 10) {
                        requestStopBlocking();
                    } else {
                        applyBlockingService(MainActivityInternal.this, false);
                    }
                    // The state is read again because the calls above may have changed it.
                    postCallbackToUi(MainActivityInternal.this, blockerService.getState());
                } catch (RemoteException e) {
                    String msg = ErrorMessages.formatErrorMessage("onServiceConnected(),Service communication error.\n", e);
                    DebugLog.log(true, this, msg);
                    // If the service cannot be reached, the persisted flag is cleared so the UI
                    // does not report blocking.
                    applyBlockingService(MainActivityInternal.this, false);
                }
            }

            // Reached when the service's process goes away. The callback is unregistered (this may
            // itself throw, which is only printed), then the activity unbinds, starts the service
            // and binds again.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                try {
                    blockerService.unregisterCallback(blockerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                serviceBound = false;
                unbindService(MainActivityInternal.this.serviceConnection);
                NetBlockerService.startAndBind(MainActivityInternal.this, MainActivityInternal.this.serviceConnection);
            }
        };

        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            // Holds the back-stack entry count seen on the previous change, not a page number.
            public int lastPage = -1;

            @Override
            public void onBackStackChanged() {
                int count = getSupportFragmentManager().getBackStackEntryCount();
                // An empty back stack always means the home page.
                if (count == 0) {
                    selectPage(0, false);
                } else {
                    // Acts only when entries were popped. The new top entry's name is the page
                    // number that selectPage stored with String.valueOf. Example: entries "3" and
                    // "5" with lastPage 2, then a pop gives count 1, so page 3 is selected again
                    // without pushing a new entry. A name that is not numeric would make parseInt
                    // throw.
                    if (lastPage > count) {
                        FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
                        if (backEntry != null) {
                            String name = backEntry.getName();
                            if (name != null) {
                                int page = Integer.parseInt(name);
                                selectPage(page, false);
                            }
                        }
                    }
                }
                lastPage = count;
            }
        };

        controllerListener = new PassList
                .PassListListener() {
            @Override
            public void onPassListChanged() {
                // A list change only marks an edit as pending. The service hears about it when the
                // home page is shown or the activity pauses.
                sendEditCallback(false);
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ServiceEventListener) {
                        ((ServiceEventListener) fragment).onStatusUpdated();
                    }
                }
            }
        };

        // The launchers are registered during construction because registration has to happen
        // before the activity is started. Index 1 receives the VPN consent result that
        // requestBlocking asks for.
        activityLauncher = registerForActivityResult(new StartActivityForResult(), new MainActivityResultCallback(this, 0));
        vpnLauncher = registerForActivityResult(new StartActivityForResult(), new MainActivityResultCallback(this, 1));
        registerForActivityResult(new StartActivityForResult(), new MainActivityResultCallback(this, 2));
        backStackEnabled = false;
    }

    /**
     * Lets code on any thread, such as the binder callback, hand a state to TaskRunnable on the
     * main thread.
     */
    public static void postCallbackToUi(MainActivityInternal activity, int state) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacksAndMessages(null);
        handler.post(new TaskRunnable(activity, state));
    }

    /**
     * Static form of setBlockingService, used from the anonymous listeners. It writes the started
     * flag through VpnSessionManager.
     */
    public static void applyBlockingService(MainActivityInternal activity, boolean enabled) {
        if (enabled) {
            VpnSessionManager.setServiceStarted(activity, true);
        } else {
            VpnSessionManager.setServiceStarted(activity, false);
        }
    }

    @Override
    public PassList getAppFilter() {
        PassList controller = this.controller;
        Objects.requireNonNull(controller);
        if (PassList.packageChanged) {
             controller.rebuildCache();
             Handler handler = new Handler(Looper.getMainLooper());
             handler.removeCallbacksAndMessages(null);
             handler.post(new RefreshRunnable(this));
        }
        return controller;
    }

    @Override
    public void navigateWithArgs(Class<?> fragmentClass, int containerId, Bundle args) {
        reopenFragments(fragmentClass, containerId, true, args);
    }

    @Override
    public BlockLogStore getBlockLogList() {
        try {
             if (serviceBound) {
                  return (BlockLogStore) blockerService.getBlockedPackages();
             }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("getBlockLogList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
        return null;
    }

    @Override
    public void detachFragment(Fragment fragment) {
        fragments.remove(fragment);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void hideFragment(Class<?> fragmentClass) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for ( Fragment fragment : fragments) {
            if (fragmentClass.isInstance(fragment) && !fragment.isHidden()) {
                transaction.hide(fragment);
                transaction.commit();
                break;
            }
        }
    }

    @Override
    public void stopBlocking() {
        requestStopBlocking();
        unbindBlockerService();
    }

    /**
     * Only the two widget actions change widgetSource. A null intent or any other action leaves it
     * unchanged.
     */
    public final void handleIntentAction(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("FROMWIDGET")) {
                    widgetSource = 1;
                } else if (action.equals("FROMWIDGET2")) {
                    widgetSource = 2;
                }
            }
        }
    }

    /**
     * Walks the view tree depth-first, dropping drawables, click listeners and backgrounds, then
     * detaching children. AdapterView is skipped at the detach step because its removeAllViews
     * throws UnsupportedOperationException.
     */
    public final void recycleViewTree(View root) {
        if (root instanceof ImageButton) {
            ((ImageButton) root).setImageDrawable(null);
            root.setOnClickListener(null);
        } else if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        } else if (root instanceof FragmentContainerView) {
            ((FragmentContainerView) root).removeAllViews();
        }
        root.setBackground(null);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                recycleViewTree(group.getChildAt(i));
            }
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /**
     * Does nothing when no drawable is held. Otherwise it detaches the drawable's callback so the
     * view no longer references it, and before Android P it also destroys the view's drawing
     * cache.
     */
    public final void clearBackground() {
        View bg = findViewById(R.id.main_screen);
        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bg.setDrawingCacheEnabled(false);
                bg.destroyDrawingCache();
            }
            backgroundDrawable = null;
            bg.setBackground(null);
        }
    }

    @Override
    public TetherTrafficCounter getSystemIOList(boolean save) {
        try {
            if (serviceBound) {
                return (TetherTrafficCounter) blockerService.getSystemTraffic(save);
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("getSystemIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
        return null;
    }

    /**
     * Pulls the current state from the service and posts it to TaskRunnable, the same way the
     * status callback does. It tests blockerService rather than serviceBound.
     */
    public final void notifyUiThread() {
        try {
            if (blockerService != null) {
                int state = blockerService.getState();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.removeCallbacksAndMessages(null);
                handler.post(new TaskRunnable(this, state));
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("doCallbackUIThread(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    @Override
    public IoListDbHelper getIOList() {
        try {
            if (serviceBound) {
                return (IoListDbHelper) blockerService.getUidTraffic();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("getIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
        return null;
    }

    /**
     * serviceBound is left true here, so requestServiceStop still sends its policy 200 call with
     * reason 1 through the existing proxy after unbinding. The service is then started and bound
     * again, and onServiceConnected runs once more.
     */
    public final void unbindBlockerService() {
        if (serviceBound) {
            try {
                blockerService.unregisterCallback(blockerCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(serviceConnection);
        }
        requestServiceStop(1);
        NetBlockerService.startAndBind(this, serviceConnection);
    }

    @Override
    public void mergeTotalIOList() {
        try {
            if (serviceBound) {
                blockerService.mergeUidTraffic();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("mergeStaticsIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    /**
     * Two-phase edit notice. false records a pending edit, and true sends policy 102 once if an
     * edit is pending. Example: three list changes set the flag, onPause then makes one call and
     * clears it, and a later true call returns early. The flag is cleared before the call, so an
     * edit lost to a RemoteException is not resent.
     */
    public final void sendEditCallback(boolean enabled) {
        if (enabled) {
            if (!editPending) {
                return;
            }
            editPending = false;
            try {
                if (serviceBound && blockerService != null) {
                    blockerService.setPolicy(102, 0);
                }
            } catch (RemoteException e) {
                String msg = ErrorMessages.formatErrorMessage("editCallBack(),Service communication error.\n", e);
                DebugLog.log(true, this, msg);
            }
        } else {
            editPending = true;
        }
    }

    @Override
    public void saveIOList() {
        try {
            if ( serviceBound) {
                blockerService.saveUidTraffic();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("saveIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    @SuppressLint({"ObsoleteSdkInt"})
    public final void updateBackground(boolean recycleCurrent) {
        View bg = findViewById(R.id.main_screen);
        if (backgroundDrawable != null && !recycleCurrent) {
            return;
        }
        clearBackground();
        backgroundDrawable = TimePickerCompat.loadDrawable(this, R.drawable.pakesave_background);
        bg.setBackground(backgroundDrawable);
    }

    @Override
    public void clearIOList() {
        for ( Fragment fragment : fragments) {
            if (fragment instanceof ServiceEventListener) {
                ((ServiceEventListener) fragment).onServiceDisconnected();
            }
        }
        try {
            if (serviceBound) {
                blockerService.clearUidTraffic();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("clearIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    /**
     * Sizes the banner only while it is visible. Orientation comes from the display size, and a
     * square screen counts as portrait. In landscape the width is set to the screen height, so a
     * 1920x1080 display gives a width of 1080.
     */
    public final void updateBannerSize() {
        ImageView image = (ImageView) findViewById(R.id.galsalia_banner_image);
        if (image != null && image.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (params != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int orientation;
                if (point.x <= point.y) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait uses WRAP_CONTENT.
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    image.setLayoutParams(params);
                } else {
                    params.width = point.y;
                    image.setLayoutParams(params);
                }
            }
            // The image is set on every call, even when the layout params are null.
            image.setImageResource(R.drawable.banner_galsalia);
        }
    }

    @Override
    public void clearSystemIOList() {
        try {
            if ( serviceBound) {
                blockerService.clearSystemTraffic();
            }
        } catch (RemoteException e) {
           String msg = ErrorMessages.formatErrorMessage("clearSystemIOList(),Service communication error.\n", e);
           DebugLog.log(true, this, msg);
        }
    }

    /**
     * Writes the persisted started flag through VpnSessionManager. The service itself is not
     * contacted.
     */
    public final void setBlockingService(boolean enabled) {
        if (enabled) {
            VpnSessionManager.setServiceStarted(this, true);
        } else {
            VpnSessionManager.setServiceStarted(this, false);
        }
    }

    @Override
    public void clearTotalIOList() {
        try {
            if ( serviceBound) {
                blockerService.clearTotalTraffic();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("clearStaticsIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    /**
     * addToBack=false clears the back-stack guard. addToBack=true is ignored while the guard is
     * already set, so only one back-stack navigation goes through until selectPage(..., false) or
     * setBackStackEnabled(false) clears it.
     */
    public final void selectPage(int page, boolean addToBack) {
        // The transaction is begun before the guard check. An early return leaves it uncommitted,
        // so it applies nothing.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!addToBack) {
            backStackEnabled = false;
        } else if (backStackEnabled) {
            return;
        } else {
            backStackEnabled = true;
        }
        // currentPage is updated before the loop, so popBack and onCreateOptionsMenu see the new
        // page.
        currentPage = page;
        for ( Fragment fragment : fragments) {
            if (fragment instanceof ServiceEventListener) {
                int fragId = ((ServiceEventListener) fragment).getRequestCode();
                // A fragment belongs to the page when its request code equals the page. On the
                // home page (0), every fragment with a negative request code also belongs. All
                // other fragments are hidden, unless they already are.
                if (fragId != page && (fragId >= 0 || page != 0)) {
                    if (!fragment.isHidden()) {
                        transaction.hide(fragment);
                    }
                    continue;
                }
                if (fragment.isHidden()) {
                    transaction.show(fragment);
                }
            }
        }
        // Sub-pages hide the main menu group, replace the drawer indicator with the up arrow and
        // lock the drawer closed. The home page undoes all three. The page number becomes the
        // back-stack entry name that backStackListener parses.
        if (page > 0) {
            if (addToBack) {
                String tag = String.valueOf(page);
                transaction.addToBackStack(tag);
            }
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(R.id.main_menu_group, false);
            }
            // drawerToggle and drawerLayout must already exist, which is why onCreate calls this
            // only after creating them.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(R.id.main_menu_group, true);
            }
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Refreshes the banner for the new currentPage.
        popBack();
        drawerToggle.syncState();
        transaction.commit();
        if (page == 0) {
            // Returning home flushes any pending list edit to the service.
            sendEditCallback(true);
        }
    }

    /**
     * A containerId of 0 matches any fragment of the class. Otherwise it must equal the fragment's
     * id. The page selected is the fragment's own request code, not containerId.
     */
    public final void reopenFragments(Class<?> fragmentClass, int containerId, boolean addToBack, Bundle args) {
        for (Fragment fragment : fragments) {
            if (fragment.getClass() == fragmentClass && fragment instanceof ServiceEventListener) {
                int fragId = ((ServiceEventListener) fragment).getRequestCode();
                if (containerId != 0 && fragment.getId() != containerId) {
                    continue;
                }
                // Opening the registration page sets LicenseManager.licenseState to 1, the same
                // value onCreate and onPause write.
                if (fragmentClass == RegistrationFragment.class) {
                    LicenseManager.licenseState = 1;
                }
                // Arguments are replaced inside the fragment's existing bundle. A fragment without
                // an arguments bundle keeps none, and null args simply empty the bundle.
                Bundle fragArgs = fragment.getArguments();
                if (fragArgs != null) {
                    fragArgs.clear();
                    if (args != null) {
                        fragArgs.putAll(args);
                    }
                }
                // This runs for each matching fragment. With addToBack true, the guard in
                // selectPage lets only the first one take effect.
                selectPage(fragId, addToBack);
            }
        }
    }

    @Override
    public  TotalTrafficStore getTotalIOList() {
        try {
            if ( serviceBound) {
                return (TotalTrafficStore) blockerService.getTotalTraffic();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("getStaticsIOList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
        return null;
    }

    /**
     * Does nothing when unbound. Unless skipPermission is set, VpnService.prepare returns an
     * Intent when user consent is still needed, and the consent screen is then launched instead of
     * blocking. State 2 only sets the flag. State 10 without forcePolicy also only sets the flag.
     * Any other case sends policy 100, where 0 means success, and otherwise sends policy 101,
     * clears the flag and shows an error dialog. Example: state 10 with forcePolicy true sends
     * policy 100.
     */
    public final synchronized void requestBlocking(boolean skipPermission, boolean forcePolicy) {
        if (serviceBound) {
            if (!skipPermission) {
                Intent prepareIntent = VpnService.prepare(getApplicationContext());
                if (prepareIntent != null) {
                    vpnPending = true;
                    vpnLauncher.launch(prepareIntent, null);
                    return;
                }
            }
            try {
                // getState is called twice, so a change between the two reads is possible.
                if (blockerService.getState() == 2) {
                    setBlockingService(true);
                } else if (forcePolicy || blockerService.getState() != 10) {
                    if (blockerService.setPolicy(100, 0) == 0) {
                        setBlockingService(true);
                    } else {
                        blockerService.setPolicy(101, 0);
                        setBlockingService(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.confirm_vpn_error);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok_button_text, NoOpDialogListener.mainActivityAck);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    setBlockingService(true);
                }
            } catch (RemoteException e) {
                DebugLog.log(true, this, "startBlocking(),Service communication error.\n" + e);
            }
        }
    }

    @Override
    public void clearBlockLogList() {
        try {
             if (serviceBound) {
                  blockerService.clearBlockLog();
             }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("clearBlockLogList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    /**
     * Does nothing when unbound. Outside state 2 the flag is simply cleared. In state 2, policy
     * 101 is sent and the flag is cleared only if it returns 0, so a nonzero result leaves
     * blocking marked as started. On a RemoteException the flag is cleared anyway.
     */
    public final void requestStopBlocking() {
        if (serviceBound) {
            try {
                if (blockerService.getState() != 2) {
                    setBlockingService(false);
                } else if (blockerService.setPolicy(101, 0) == 0) {
                    setBlockingService(false);
                }
            } catch (RemoteException e) {
                String msg = ErrorMessages.formatErrorMessage("stopBlocking(),Service communication error.\n", e);
                DebugLog.log(true, this, msg);
                setBlockingService(false);
            }
        }
    }

    /**
     * The flag is cleared even when unbound. reason is passed as the second policy argument:
     * unbindBlockerService uses 1, while onStop and onDestroy use 0.
     */
    public final void requestServiceStop(int reason) {
        setBlockingService(false);
        if (serviceBound) {
            try {
                blockerService.setPolicy(200, reason);
            } catch (RemoteException e) {
                String msg = ErrorMessages.formatErrorMessage("stopService(),Service communication error.\n", e);
                DebugLog.log(true, this, msg);
            }
        }
    }

    @Override
    public void navigateTo(Class<?> fragmentClass, int containerId) {
        reopenFragments(fragmentClass, containerId, true, null);
    }

    @Override
    public void popBack() {
        View banner = findViewById(R.id.galsalia_banner);
        if (banner != null) {
            if (currentPage == homePage && !LicenseManager.isLicensed(this)) {
                banner.setVisibility(View.VISIBLE);
                updateBannerSize();
            } else {
                banner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        for ( Fragment fragment : fragments) {
            if (fragment instanceof ServiceEventListener) {
                if (((ServiceEventListener) fragment).handleBackPress()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateBackground(true);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacksAndMessages(null);
        handler.post(new RefreshRunnable(this));
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
        updateBannerSize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restartRequested = false;
        // The license state is reset and checked before any page is shown, so popBack can decide
        // on the banner.
        LicenseManager.licenseState = 1;
        LicenseManager.isLicensed(this);
        widgetSource = 0;
        setTitle(R.string.app_name_title);
        Intent intent = getIntent();
        handleIntentAction(intent);
        if (intent != null) {
            // A RESTART extra is set by onDestroy when it relaunches the activity.
            restartFromIntent = intent.getBooleanExtra("RESTART", false);
        }
        SharedPreferences common = getSharedPreferences("common_settings", Context.MODE_PRIVATE);
        // Records the first launch time only once, while the stored value is still 0.
        if (common.getLong("_data1_", 0L) == 0L) {
            SharedPreferences.Editor editor = common.edit();
            editor.putLong("_data1_", System.currentTimeMillis());
            editor.apply();
        }
        TelephonyCheck.checkTelephony(this);
        // On devices without telephony, the pass preferences are forced to the Wi-Fi-only values
        // and the Wi-Fi layout is used below.
        if (!TelephonyCheck.telephonySupported) {
            SharedPreferences.Editor editor = getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE).edit();
            editor.putInt("_pass_wifi_switch", 3);
            editor.putBoolean("_pass_3g_screenon_switch", false);
            editor.apply();
        }

        editPending = false;
        // The controller must exist before content is set, because fragments created by the layout
        // may call getAppFilter.
        controller = new PassList(this, 100, controllerListener, null, null);
        FragmentManager manager = getSupportFragmentManager();
        manager.addOnBackStackChangedListener(backStackListener);

        if (TelephonyCheck.telephonySupported) {
            setContentView(R.layout.main_screen);
        } else {
            setContentView(R.layout.main_screen_wifi);
        }
        // The other_fragments container is forced visible when the layout has it.
        View otherFragments = findViewById(R.id.other_fragments);
        if (otherFragments != null && otherFragments.getVisibility() != View.VISIBLE) {
            otherFragments.setVisibility(View.VISIBLE);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView drawerListView = (ListView) drawerLayout.findViewById(R.id.left_drawer);
        // Drawer entries in display order. The click listener receives the position of the tapped
        // entry.
        DrawerItem[] items = new DrawerItem[]{
            new DrawerItem(this, R.string.setting_menu_title, R.drawable.ic_menu_other),
            new DrawerItem(this, R.string.adv_setting_menu_title, R.drawable.ic_menu_other),
            new DrawerItem(this, R.string.country_filter_setting_menu_title, R.drawable.ic_menu_other),
            new DrawerItem(this, R.string.import_export_menu_title, R.drawable.ic_menu_other),
            new DrawerItem(this, R.string.register_menu_title, R.drawable.ic_menu_register),
            new DrawerItem(this, R.string.help_button_title, R.drawable.ic_menu_help)
        };
        drawerListView.setAdapter(new DrawerAdapter(this, R.layout.drawer_list_item, items));
        drawerListView.setOnItemClickListener(new MainMenuItemClickListener(this));

        View banner = findViewById(R.id.galsalia_banner);
        if (banner != null) {
            banner.setOnClickListener(new ClickHandler(this));
        }
        // The toggle must exist before selectPage below, which uses it to set the drawer indicator
        // and lock mode.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Starts on the home page without a back-stack entry, which also clears the back-stack
        // guard.
        selectPage(0, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be created after selectPage has run, so the group's visibility is applied
        // again from currentPage.
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        boolean handled = super.onCreateOptionsMenu(menu);
        if (currentPage > 0) {
            optionsMenu.setGroupVisible(R.id.main_menu_group, false);
        } else {
            optionsMenu.setGroupVisible(R.id.main_menu_group, true);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentManager manager =  getSupportFragmentManager();
        // The listener is removed first so the fragment removals below do not trigger page
        // changes.
        manager.removeOnBackStackChangedListener(backStackListener);
        // detachFragment removes from fragments, so a copy is walked.
        for (Fragment fragment : new ArrayList<>(fragments)) {
            detachFragment(fragment);
        }
        fragments.clear();
        if (drawerToggle != null) {
            if (drawerLayout != null) {
                drawerLayout.removeDrawerListener(drawerToggle);
            }

            drawerToggle = null;
        }
        // Unbinds without clearing serviceBound, so requestServiceStop below still reaches the
        // service.
        if (serviceBound) {
            try {
                blockerService.unregisterCallback(blockerCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(serviceConnection);
        }
        // Unless VpnSessionManager.shouldStartOnScreenOff returns true, the service is told to
        // stop with reason 0.
        if (!VpnSessionManager.shouldStartOnScreenOff(this)) {
            requestServiceStop(0);
        }
        if (controller != null) {
            // passListListeners is static, so the listener is removed to stop it keeping a
            // reference to this activity after destruction.
            PassList.passListListeners.remove(controllerListener);
            controller = null;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // Drop the views InputMethodManager still references so this activity can be collected.
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // A missing field throws NoSuchFieldException, which the catch below absorbs
                    // along with any other failure.
                    Field mCurRootView = inputMethodManager.getClass().getDeclaredField("mCurRootView");
                    Field mServedView = inputMethodManager.getClass().getDeclaredField("mServedView");
                    Field mNextServedView = inputMethodManager.getClass().getDeclaredField("mNextServedView");

                    if (!mCurRootView.isAccessible()) {
                        mCurRootView.setAccessible(true);
                    }
                    if (mCurRootView.get(inputMethodManager) != null) {
                        mCurRootView.set(inputMethodManager, null);
                    }
                    if (!mServedView.isAccessible()) {
                        mServedView.setAccessible(true);
                    }
                    if (mServedView.get(inputMethodManager) != null) {
                        mServedView.set(inputMethodManager, null);
                    }
                    if (!mNextServedView.isAccessible()) {
                        mNextServedView.setAccessible(true);
                    }
                    if (mNextServedView.get(inputMethodManager) != null) {
                        mNextServedView.set(inputMethodManager, null);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        if (drawerLayout != null) {
            // The drawer adapter is detached before the tree is recycled, because recycleViewTree
            // does not detach AdapterView children.
            ListView listView = (ListView) drawerLayout.findViewById(R.id.left_drawer);
            if (listView != null) {
                listView.setAdapter(null);
            }
            drawerLayout.closeDrawers();
        }
        drawerLayout = null;
        View decor = findViewById(android.R.id.content);
        // Runs after the drawer and fragments are gone, stripping drawables and children from the
        // whole content tree.
        recycleViewTree(decor);
        if (optionsMenu != null) {
            optionsMenu.close();
            optionsMenu.clear();
            optionsMenu = null;
        }
        // The relaunch uses a new task with the RESTART extra, which onCreate reads into
        // restartFromIntent.
        if (restartRequested) {
            restartRequested = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RESTART", true);
            startActivity(intent);
        }
        // Clears the static per-country CIDR map so it does not outlive the activity.
        CountryCidrFilter.cidrsByCountry.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Down and up must agree. Tracking the down event lets onKeyUp consume the same back press
        // and close the drawer.
        if (KeyEvent.KEYCODE_BACK == keyCode && drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A canceled back event is ignored. Otherwise the release that onKeyDown tracked closes
        // the drawer.
        if (KeyEvent.KEYCODE_BACK == keyCode && !event.isCanceled() && drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentAction(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item != null) {
            int id = item.getItemId();
            if (id == R.id.help_menu_item) {
                reopenFragments(HelpPreferenceFragment.class, 0, true, null);
                return true;
            }
            if (id == R.id.register_menu_item) {
                reopenFragments(RegistrationFragment.class, 0, true, null);
                return true;
            }

            ActionBarDrawerToggle toggle = drawerToggle;
            Objects.requireNonNull(toggle);
            if (toggle.onOptionsItemSelected(item)) {
                handled = true;
            }
            if (handled) {
                return true;
            }
            if (id == android.R.id.home) {
                FragmentManager manager = getSupportFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof ServiceEventListener) {
                            if (((ServiceEventListener) fragment).handleBackPress()) {
                                return true;
                            }
                        }
                    }
                    manager.popBackStack();
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        sendEditCallback(true);
        LicenseManager.licenseState = 1;
        if (widgetSource == 2) {
            finish();
        }
        widgetSource = 0;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateBackground(false);
        if (!vpnPending) {
            if (!serviceBound) {
              NetBlockerService.startAndBind(this, serviceConnection);
            } else  if (VpnSessionManager.isServiceStarted(this)) {
                requestBlocking(false, false);
            } else {
              try {
                  blockerService.setPolicy(500, 0);
              } catch (RemoteException e) {
                  String msg = ErrorMessages.formatErrorMessage("CLEAR_WARNING_NOTIFICATION,Service communication error.\n", e);
                  DebugLog.log(true, this, msg);
              }
            }
        }
        vpnPending = false;
        // After a widget launch, one back-stack entry is popped if the guard shows a back-stack
        // page is open. FROMWIDGET2 then opens the log page without pushing an entry.
        if (widgetSource > 0 && backStackEnabled) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
        }
        if (widgetSource == 2) {
            reopenFragments(LogFragment.class, 0, false, null);
        }
        popBack();
        // consumeRemovedFlag is checked before and after reloadPassList. A flag left from earlier
        // rebuilds the cache first, and a flag raised by the reload shows the uninstalled-app
        // dialog.
        if (controller.consumeRemovedFlag()) {
            controller.rebuildCache();
        }
        controller.reloadPassList();
        if (controller.consumeRemovedFlag()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.application_uninstalled_toast);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok_button_text, NoOpDialogListener.mainActivityDismiss);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        clearBackground();
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        if (!VpnSessionManager.shouldStartOnScreenOff(this)) {
            requestServiceStop(0);
        }
        if (serviceBound) {
            try {
                blockerService.unregisterCallback(blockerCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public boolean isBackStackEnabled() {
        return backStackEnabled;
    }

    @Override
    public void attachFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public void setBackStackEnabled(boolean enabled) {
        backStackEnabled = enabled;
    }

    @Override
    public void saveBlockLogList() {
        try {
            if ( serviceBound) {
                blockerService.saveBlockLog();
            }
        } catch (RemoteException e) {
            String msg = ErrorMessages.formatErrorMessage("saveBlockLogList(),Service communication error.\n", e);
            DebugLog.log(true, this, msg);
        }
    }

    @Override
    public void showFragment(Class<?> fragmentClass) {
        FragmentManager manager =  getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : fragments) {
            // Only the first matching hidden fragment is handled.
            if (fragmentClass.isInstance(fragment) && fragment.isHidden()) {
                transaction.show(fragment);
                transaction.commit();
                break;
            }
        }
    }

    @Override
    public void startCountdown(int timeoutSeconds) {
        if (serviceBound) {
            try {
                blockerService.setPolicy(300, timeoutSeconds);
            } catch (RemoteException e) {
                String msg = ErrorMessages.formatErrorMessage("doSuspend(),Service communication error.\n", e);
                DebugLog.log(true, this, msg);
            }
        }
    }

    @Override
    public void startBlocking() {
        requestBlocking(false, true);
    }

    public static class DrawerItem {
        /**
         * Resolved from the string resource once, at construction.
         */
        public final String title;
        public final int iconRes;

        public DrawerItem(Context ctx, int titleRes, int iconResId) {
            this.title = ctx.getString(titleRes);
            this.iconRes = iconResId;
        }
    }

    /**
     * An inner class, so it can use the activity's getSystemService to get the inflater.
     */
    public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        public DrawerAdapter(Context context, final int layoutResourceId, DrawerItem[] objects) {
            super(context, layoutResourceId, objects);
        }

        @Override
        public long getItemId(final int position) {
            DrawerItem item = getItem(position);
            if (item != null) {
                return item.iconRes;
            }
            return 0L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text and icon are rebound.
            View retView = convertView;
            if (retView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                retView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            }
            DrawerItem item = getItem(position);
            TextView cbText = (TextView) retView.findViewById(R.id.text1);
            if (item != null) {
                cbText.setText(item.title);
                // The icon is drawn at the start side of the text at its intrinsic size.
                cbText.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            } else {
                // A null item leaves a blank row rather than stale text from a recycled view.
                cbText.setText("");
            }
            return retView;
        }
    }

}
