// Stand-in for the Parse Android SDK's ParsePush (com.parse): subscribing adds the channel to this
// device's installation in the in-memory stand-in store.
package com.parse;

public class ParsePush {
    public static void subscribeInBackground(String channel) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.addUnique("channels", channel);
        installation.saveInBackground();
    }
}
