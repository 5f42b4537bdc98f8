/*
 * Turns a server response into a return code for the activation callback. When the code is 1 to 3
 * and the response carries a cert= value, the code and that value are saved in the common_settings
 * preferences and the callback receives 0 instead.
 */
package app.model;

import android.content.SharedPreferences;

import java.util.regex.Matcher;

import app.ui.ActivationResultCallback;

import jp.co.galsalia.PackeSave.MyApplication;

/**
 * 応答結果をreturnコードに変換して返す<br>
 * returnコードが1〜3でcertを含む場合はreturnコードとcertを保存し、0を返す<br>
 */
public class CertSavingHandler implements GalsaliaApi.ResultListener {
    public final GalsaliaApi api;
    public final GalsaliaApi.ResponseCallback callback;
    public CertSavingHandler(GalsaliaApi api, GalsaliaApi.ResponseCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResult(String result_) {
        int rc = GalsaliaApi.parseReturnCode(api, result_);

        if ((1 <= rc) && (rc <= 3)) {
            Matcher m = GalsaliaApi.certPattern.matcher(result_);
            // For example, "ret=2<br>cert=abc<br>" stores 2 and "abc" and then reports 0, while a
            // code of 2 without any cert= field is reported as 91.
            if (m.find() && (m.groupCount() == 1)) {
                String cert = m.group(1);
                SharedPreferences.Editor editor = (
                    MyApplication.getAppPreferences(
                        "common_settings",
                        0
                    )
                ).edit();
                editor.putInt("_dataa_", rc);
                editor.putString("_datan_", cert);
                editor.apply();
                rc = 0;
            } else {
                rc = 91;
            }
        }

        ((ActivationResultCallback) callback).onResult(rc);
    }
}
