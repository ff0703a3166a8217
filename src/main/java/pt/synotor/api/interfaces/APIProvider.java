package pt.synotor.api.interfaces;

/**
 * What the app gives the API module: where the server is and who is calling. GlobalAPI.apiProvider
 * holds the app's implementation.
 */
public interface APIProvider {
    boolean isDebug();

    String getApiKey();

    String getApiAppName();

    String getAppPackage();

    String getAppVersion();

    String getLanguage();

    String getApiUrl();

    String getApiVersion();
}
