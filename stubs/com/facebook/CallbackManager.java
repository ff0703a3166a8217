// Stand-in for the Facebook SDK's CallbackManager (com.facebook). The login stand-in answers the
// registered callback directly, with no login activity, so there is no activity result to route.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
