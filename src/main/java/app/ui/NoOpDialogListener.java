/*
 * Dialog button listener whose onClick does nothing, so a press only lets the dialog close, which
 * an AlertDialog button does after calling its listener. The static fields are separate instances
 * of the same class, one per dialog or button that refers to them; for example,
 * importSettingsDismiss serves the OK button of the import error dialog. All of them act the same,
 * so swapping one for another would not change behaviour.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Dialog button that only lets the dialog close. One shared instance per dialog that uses it.
 */
public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    /**
     * Each field is final and created once when the class loads, so every dialog built with it
     * reuses the same object.
     */
    public static final NoOpDialogListener appListAck = new NoOpDialogListener();
    public static final NoOpDialogListener appListDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener blockListDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener countryFilterAck = new NoOpDialogListener();
    public static final NoOpDialogListener countryFilterDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener filterSettingsDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener importSettingsDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener logAck = new NoOpDialogListener();
    public static final NoOpDialogListener logDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener mainActivityAck = new NoOpDialogListener();
    public static final NoOpDialogListener mainActivityDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener noOpPrompt = new NoOpDialogListener();
    public static final NoOpDialogListener noOpPromptAlt = new NoOpDialogListener();
    public static final NoOpDialogListener registrationDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener statisticsIoDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener statisticsTotalAck = new NoOpDialogListener();
    public static final NoOpDialogListener statisticsTotalDismiss = new NoOpDialogListener();
    public static final NoOpDialogListener statusAck = new NoOpDialogListener();
    public static final NoOpDialogListener statusDefault = new NoOpDialogListener();
    public static final NoOpDialogListener statusDismiss = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
