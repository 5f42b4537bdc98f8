/*
 * Shows a waiting screen while a PassList is built, then hands off to MainActivityInternal. When
 * PassList.packageCache is already set and the country CIDR map is not empty, it forwards at once
 * from onCreate. Either way, the intent's action and its "RESTART" extra are carried to the next
 * screen, directly through restartWithAction or through the UiThreadCallback given to PassList.
 * The background drawable is loaded in onResume and released in onStop.
 */
package jp.co.galsalia.PackeSave.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.daldelin.TimePickerCompat;

import app.ui.UiThreadCallback;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;

public class MainActivity extends AppCompatActivity {
    public Drawable backgroundDrawable = null;

    /**
     * Starts MainActivityInternal with NEW_TASK and CLEAR_TOP. The action is copied only when it
     * is non-null, and the RESTART extra only when it is true. The zero transition animations and
     * finish() make the hand-off without visible animation and drop this screen from the back
     * stack.
     */
    public final void restartWithAction(String action, boolean restartFlag) {
        Intent intent = new Intent(this, MainActivityInternal.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (action != null) {
            intent.setAction(action);
        }
        if( restartFlag ) {
            intent.putExtra("RESTART", true);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = null;
        boolean restart = false;
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            restart = intent.getBooleanExtra("RESTART", false);
        }

        // Forwarding needs both the package cache and the CIDR map to be ready; otherwise the wait
        // screen is built and the list is loaded below.
        if ( PassList.packageCache != null && ! CountryCidrFilter.isCidrMapEmpty()) {
            restartWithAction(action, restart);
            return;
        }

        setContentView(R.layout.main_screen_wait);
        setTitle(R.string.app_name_title);

        Toolbar myToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        if (actionbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        drawerToggle.setDrawerIndicatorEnabled(true);
        // The drawer is locked closed on the wait screen, so it cannot be swiped open while
        // loading.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.syncState();

        // PassListを構築
        new PassList(this, 100, null, null,
                new UiThreadCallback(this, action, restart));
    }

    @Override
    public void onResume() {
        super.onResume();

        View mainScreen = findViewById(R.id.main_screen);
        // Loaded again on each resume; onStop clears its callback and the view's background.
        backgroundDrawable = TimePickerCompat.loadDrawable(this, R.drawable.pakesave_background);
        mainScreen.setBackground(backgroundDrawable);
    }

    @Override
    public void onStop() {
        super.onStop();

        // onResume may not have run (the forwarding path finishes inside onCreate). Clearing the
        // callback removes the drawable's link to the view.
        if (backgroundDrawable == null) {
            return;
        }
        backgroundDrawable.setCallback(null);
        backgroundDrawable = null;
        View mainScreen = findViewById(R.id.main_screen);
        mainScreen.setBackground(null);
    }
}
