/*
 * Contract for saving, restoring and clearing a fragment's data through SharedPreferences.
 */
package com.obdanex.setcoins.interfaces;

import android.content.SharedPreferences;

public interface SetcoinsFragmentStateHandler {
    boolean restoreFragmentData();

    void saveFragmentData();

    void destroyFragmentData(SharedPreferences preferences);
}
