/*
 * Operations that a hosting activity offers its fragments: navigation, loading state and
 * monitoring control. BaseFragment registers with it through attachFragment and detachFragment.
 */
package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface FragmentHost {
    public void navigateTo(Class<?> fragment, int intent);

    public void pushFragment(Class<?> fragment);

    public void replaceFragment(Class<?> fragment);

    public void navigateWithArgs(Class<?> fragment, int intent, Bundle args);

    public void popBack();

    public void attachFragment(Fragment fragment);

    public void detachFragment(Fragment fragment);

    public void setLoading(boolean loading);

    public boolean isLoading();

    public void startCountdown(int i);

    public void stopMonitoring();

    public void resumeMonitoring();
}
