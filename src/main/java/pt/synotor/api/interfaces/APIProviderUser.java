package pt.synotor.api.interfaces;

/**
 * The current user and device, sent with every user call.
 */
public interface APIProviderUser extends APIProvider {
    long getUserId();

    String getUserName();

    String getPhoto();

    String getCountry();

    String getPremium();

    String getRegion();

    boolean getHasRoot();

    boolean getSyncAll();

    String getCheatPost();

    void completedSync();
}
