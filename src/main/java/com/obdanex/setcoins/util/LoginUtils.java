package com.obdanex.setcoins.util;

import android.content.Context;

public class LoginUtils {

    /**
     * The logged-in user's id from the "auth" preferences. Without one, Integer.valueOf throws
     * NumberFormatException.
     */
    public static int getUserId(Context context) {
        return Integer.valueOf(context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("userId", null));
    }
}
