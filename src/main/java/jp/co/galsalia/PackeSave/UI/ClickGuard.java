package jp.co.galsalia.PackeSave.UI;

/**
 * The lock that keeps the status button from stacking dialogs: StatusFragment takes it on a tap and
 * the dialog's DismissListener releases it.
 */
public final class ClickGuard {
    public static boolean locked = false;

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean lock) {
        locked = lock;
    }
}
