package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import jp.co.galsalia.PackeSave.R;

/**
 * Base activity that sets pakesave_background as the window background
 * and uses tool_bar as its action bar.
 */
public abstract class BaseBackgroundActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * True while pakesave_background is set on the window. onStop resets the window to transparent
     * and clears this flag.
     */
    public boolean backgroundApplied = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.applyBackground(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.applyBackground(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.backgroundApplied) {
            this.backgroundApplied = false;
            // The background is dropped while the activity is stopped. onResume sets it again
            // because the flag is now false.
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * With force false (onResume), nothing happens if the background is already applied. With
     * true (configuration change), it is always reapplied, after first resetting to transparent.
     */
    public final void applyBackground(boolean force) {
        if (this.backgroundApplied && !force) {
            return;
        }

        if (this.backgroundApplied) {
            this.backgroundApplied = false;
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        this.getWindow().setBackgroundDrawableResource(R.drawable.pakesave_background);
        this.backgroundApplied = true;
    }

}
