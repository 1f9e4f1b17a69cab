package com.obdanex.setcoins;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

/**
 * The README's run command: starts the app under Robolectric, the host here, on a device near the
 * seeded venues with location allowed and Bluetooth on, and prints what the screen then shows.
 */
public class StartScreen extends SetcoinsTestCase {

    @Test
    public void show() {
        start();
        idleFor(1000);
        System.out.println("The screen shows:");
        print(activity.getWindow().getDecorView());
        for (Marker marker : markers(map(screen()))) {
            System.out.println("  marker at " + marker.getPosition() + ": " + marker.getTitle());
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
