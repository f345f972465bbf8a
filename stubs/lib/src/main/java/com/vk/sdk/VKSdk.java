// Stand-in for the VK Android SDK: its login is a sign-in service and it only talks to VK's own host; requests go to
// the stand-in server at the vk_api_url setting. Only the members this app calls.
package com.vk.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/** Sign-in stand-in: every login succeeds at once, so a session is always there to wake up. */
public class VKSdk {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    public static boolean wakeUpSession(Context ctx) {
        return true;
    }

    public static void login(Activity activity) {
    }

    public static void login(Fragment fragment) {
    }

    /** The stand-in holds no token, so there is nothing to drop. */
    public static void logout() {
    }
}
