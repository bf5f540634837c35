// Part of the Facebook sign-in stand-in (see login.LoginManager): the manager that would route sign-in screen results; no such screen is started.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Handles no result, unlike the SDK's manager.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
