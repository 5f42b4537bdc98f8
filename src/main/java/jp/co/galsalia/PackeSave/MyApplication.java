/*
 * Keeps the running Application and its context in static fields so static helpers can reach
 * preferences and the context, and on first creation turns on DebugLog and sets up its builders
 * and tag. The package lookup decides whether that setup finishes; if it fails, the statics are
 * still set before returning.
 */
package jp.co.galsalia.PackeSave;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.daldelin.DebugLog;

public class MyApplication extends Application {
	public static MyApplication instance;
	public static Context appContext;

	/**
	 * Requires onCreate to have run, since instance is null until then.
	 */
	public static SharedPreferences getAppPreferences(String name, int mode) {
		return instance.getSharedPreferences(name, mode);
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (DebugLog.enabled == false) {
			DebugLog.enabled = true;
			PackageManager pkgManager = getPackageManager();

			try {
				pkgManager.getApplicationInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				instance = this;
				appContext = getApplicationContext();
				return;
			}
			// Debug logging stays enabled regardless of the debuggable flag.
			DebugLog.messageBuilder = new StringBuffer(128);
			DebugLog.tagsBuilder = new StringBuffer(1024);

			DebugLog.tag = "PackeSave";
		}
		instance = this;
		appContext = getApplicationContext();
	}
}
