/*
 * Exposes the two loader calls a dialog offers: showing and hiding.
 */
package com.obdanex.setcoins.interfaces;

public interface SetcoinsDialog {
    void showLoader();

    void hideLoader();
}
