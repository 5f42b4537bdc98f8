package jp.co.galsalia.PackeSave.UI;

import android.text.style.ClickableSpan;
import android.view.View;

public class RegistrationLinkSpan extends ClickableSpan {

    public final AppListFragment fragment;

    public RegistrationLinkSpan(AppListFragment fragment) {
        this.fragment = fragment;
    }

    // 登録画面を開く
    @Override
    public void onClick(View widget) {
        // The back-stack guard is cleared before the registration screen opens. Nothing here sets it
        // again.
        fragment.host.setBackStackEnabled(false);
        fragment.host.navigateTo(
            RegistrationFragment.class,
            0
        );
    }

}
