/*
 * Hides the soft keyboard when a watched input field loses focus, using the activity of the owning
 * fragment. The FilterEditFragment constructor takes kind from its caller, while the
 * CountryFilterEditFragment one fixes kind 2, and the switch casts owner back by kind. All three
 * branches do the same work.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Hides the soft keyboard when an input field loses focus.
 */
public final class KeyboardHideFocusListener implements View.OnFocusChangeListener{


    /**
     * A FilterEditFragment for kinds 0 and 1, a CountryFilterEditFragment otherwise; a mismatched
     * pair would throw ClassCastException in onFocusChange.
     */
    public final Object owner;
    public final int kind;

    // about address filter
    public KeyboardHideFocusListener(FilterEditFragment owner, int innerKind){
        this.kind = innerKind;
        this.owner = owner;
    }

    // about country filter
    public KeyboardHideFocusListener(CountryFilterEditFragment owner){
        this.kind = 2;
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Fragment fragment;
        InputMethodManager imm;

        switch(kind){
        case 0:
            fragment = (FilterEditFragment)owner;

            // Acts only on losing focus, and is skipped when getActivity() returns null.
            if(!hasFocus && fragment.getActivity() != null){
                imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the window token of the field that lost focus; HIDE_NOT_ALWAYS keeps the
                // keyboard up if the user opened it explicitly.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            break;
        case 1:
            fragment = (FilterEditFragment)owner;

            if(!hasFocus && fragment.getActivity() != null){
                imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            break;
        default:
            fragment = (CountryFilterEditFragment)owner;

            if(!hasFocus && fragment.getActivity() != null){
                imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            break;
        }
    }

}
