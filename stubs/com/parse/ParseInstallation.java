// Stand-in for the Parse Android SDK's ParseInstallation (com.parse): this device's installation,
// a ParseObject saved into the in-memory stand-in store. Its "playerID" decides which player's
// pushes reach this device (see ParseCloud's sendPush).
package com.parse;

@ParseClassName("_Installation")
public class ParseInstallation extends ParseObject {
    private static ParseInstallation current;

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) current = new ParseInstallation();
        return current;
    }
}
