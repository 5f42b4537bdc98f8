/*
 * Refreshes the installed-app map through the package manager, then notifies the init callback on
 * the same thread. If refresh throws, the callback is not called.
 */
package app.daldelin;

import android.content.pm.PackageManager;

import jp.co.galsalia.PackeSave.InstalledAppMap;
import jp.co.galsalia.PackeSave.PassList;

public final class PackageScanTask implements Runnable {
    public final InstalledAppMap loader;
    public final PackageManager packageManager;
    public final PassList.InitCallback callback;

    public PackageScanTask(final InstalledAppMap loader, final PackageManager packageManager, final PassList.InitCallback callback) {
        this.loader = loader;
        this.packageManager = packageManager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        loader.refresh(packageManager);
        callback.onInitialized();
    }
}
