/*
 * Clickable text span that, when tapped, turns off the host's loading state and navigates to
 * RegistrationFragment with argument 0.
 */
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
        fragment.host.setLoading(false);
        fragment.host.navigateTo(
            RegistrationFragment.class,
            0
        );
    }

}
