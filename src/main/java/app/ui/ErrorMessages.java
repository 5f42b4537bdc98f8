package app.ui;

import android.os.RemoteException;

public final class ErrorMessages {

    /** Formats an error message with exception details appended. */
    public static String formatErrorMessage(String baseMessage, RemoteException e) {
        // The exception's toString is appended with no separator, so baseMessage must carry its
        // own trailing spacing.
        return baseMessage + e;
    }
}
