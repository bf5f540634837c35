package spencerstudios.com.bungeelib;

import android.app.Activity;
import android.content.Context;

/**
 * Small replacement of the Bungee library, written for this project: the activity transition
 * after startActivity or finish, made with the platform's fade animations.
 */
public class Bungee {

    /** Opening a screen over the current one. */
    public static void slideUp(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Closing a screen opened with slideUp. */
    public static void slideDown(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
