/*
 * Passes the code parsed from each response straight to the callback, which must be an
 * ActivationResultCallback or the cast throws ClassCastException.
 */
package app.model;

import app.ui.ActivationResultCallback;

/**
 * 応答結果をreturnコードに変換して返すだけ<br>
 */
public class ResponseRelay implements GalsaliaApi.ResultListener {
    public final GalsaliaApi api;
    public final GalsaliaApi.ResponseCallback callback;
    public ResponseRelay(GalsaliaApi api, GalsaliaApi.ResponseCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResult(String result_) {
        ((ActivationResultCallback) callback).onResult(GalsaliaApi.parseReturnCode(api, result_));
    }
}
