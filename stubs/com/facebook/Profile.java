// Stand-in for the Facebook SDK's Profile (com.facebook): the signed-in Facebook user, which the
// login stand-in (LoginManager) makes for this device.
package com.facebook;

public class Profile {
    private static volatile Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
