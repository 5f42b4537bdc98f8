package app.ui;

import android.widget.EditText;

/**
 * Text of an input field without its outer spaces; never null.
 */
public final class EditTextUtils {
    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }
}
