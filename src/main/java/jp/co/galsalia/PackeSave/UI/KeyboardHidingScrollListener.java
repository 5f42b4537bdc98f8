/*
 * Hides the soft keyboard whenever the scroll state of a list in CountryFilterEditFragment
 * changes, so typing into the filter name field ends once the user scrolls.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

import jp.co.galsalia.PackeSave.R;

public class KeyboardHidingScrollListener implements AbsListView.OnScrollListener {

    public final CountryFilterEditFragment fragment;

    public KeyboardHidingScrollListener(CountryFilterEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // キーボードを隠滅
        if((fragment.getActivity() != null))
        {
            EditText editName = (EditText) fragment.rootView.findViewById(R.id.filter_name);
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when the input method is serving the filter_name field;
            // other focused fields are left alone.
            if(imm.isActive(editName))
            {
                imm.hideSoftInputFromWindow(editName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // NOP
    }

}
