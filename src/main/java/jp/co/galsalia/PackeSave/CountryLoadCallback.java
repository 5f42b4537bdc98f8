package jp.co.galsalia.PackeSave;

/**
 * The callback PassList.initialize hands to the country data load. The loader calls
 * listener.onStateChanged() before the load and again after it; the second call tells the
 * InitCallback that initialisation has ended.
 */
public class CountryLoadCallback implements CountryCidrFilter.CountryDataLoader.LoadCallback {
    public final StateListener listener;

    public CountryLoadCallback(final PassList.InitCallback callback) {
        this.listener = new StateListener() {
            public boolean loading = false;

            @Override
            public void onStateChanged() {
                loading = !loading;
                if (!loading && callback != null) {
                    callback.onInitialized();
                }
            }
        };
    }

    public interface StateListener {
        void onStateChanged();
    }
}
