/*
 * Declares what a hosting activity offers its fragments: navigation by fragment class and
 * container id, showing and hiding, registration through attachFragment/detachFragment, a
 * back-stack switch, and countdown and blocking controls. BaseFragment casts its activity to this
 * interface in onAttach().
 */
package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface FragmentHost {
    public void navigateTo(Class<?> fragment, int containerId);

    public void hideFragment(Class<?> fragment);

    public void showFragment(Class<?> fragment);

    public void navigateWithArgs(Class<?> fragment, int containerId, Bundle args);

    public void popBack();

    public void attachFragment(Fragment fragment);

    public void detachFragment(Fragment fragment);

    public void setBackStackEnabled(boolean enabled);

    public boolean isBackStackEnabled();

    public void startCountdown(int timeoutSeconds);

    public void startBlocking();

    public void stopBlocking();
}
