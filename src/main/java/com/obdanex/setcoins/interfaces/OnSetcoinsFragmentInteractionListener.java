package com.obdanex.setcoins.interfaces;

import android.os.Bundle;
import android.os.Handler;

import com.obdanex.setcoins.network.ApiGetBitcoinPriceTask;
import com.obdanex.setcoins.network.ApiGetRequestTask;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.network.ApiPostRequestTask;

/**
 * Implemented by the hosting activity so that fragment interactions can be communicated to the activity and potentially other fragments contained in that activity.
 */
public interface OnSetcoinsFragmentInteractionListener {
    //SetcoinsFragment methods
    void hideSplashScreen();

    /**
     * The handler and the four tasks are passed in so the host can stop them all in one call.
     */
    void stopAsyncTasksAndRunnables(Handler handler,
                                    ApiGraphRequestTask graphRequestTask,
                                    ApiGetBitcoinPriceTask getBitcoinPriceTask,
                                    ApiPostRequestTask postRequestTask,
                                    ApiGetRequestTask getRequestTask);

    void configureBeaconListener();

    //Global methods
    void showLoader();

    void hideLoader();

    /**
     * Event properties are passed as a Bundle, not as a JSON object or map.
     */
    void trackMixpanelEvent(String event, Bundle properties);

    void onFragmentInteraction(String targetFragment, String data, Bundle bundle);

    //Global booleans
    boolean isUserLoggedIn();

    boolean isUserConfirmed();
}
