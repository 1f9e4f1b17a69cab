package com.obdanex.setcoins;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.kontakt.sdk.android.ble.device.BeaconsInRange;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would on a device near the seeded venues, against the stub server
 * that the test build runs. The server keeps its state for the whole run, so each test that
 * changes an account uses a seeded user of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SetcoinsTestCase {
    /** About 10 m from Las Olas Coffee, the seeded venue 1. */
    static final double LATITUDE = 26.1190, LONGITUDE = -80.1401;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconsInRange.clear();
        moveTo(LATITUDE, LONGITUDE);
    }

    protected void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Starts the app and waits for the map screen with its price and offers. */
    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.exchange_rate).startsWith("1 BTC") && (((ListView) find(R.id.listView)).getCount() > 0
                || find(R.id.no_offers).getVisibility() == View.VISIBLE));
    }

    /** Runs the main looper until the condition holds, while the server answers. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A view of the open dialog, else of the activity. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        DialogFragment dialog = dialog();
        if (dialog != null && dialog.getView() != null && dialog.getView().findViewById(id) != null) {
            return (T) dialog.getView().findViewById(id);
        }
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    protected void click(int id) {
        find(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected DialogFragment dialog() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded() && !fragment.isRemoving()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    protected String auth(String key) {
        return app.getSharedPreferences("auth", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Logs in through the login dialog, as the screens that need an account ask for it. */
    protected void logIn(String email, String password) {
        activity.onFragmentInteraction("Test", "LoginAndSignupDialogFragment", new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        click(R.id.login_button);
        waitFor(() -> dialog() == null || find(R.id.dialog_loader).getVisibility() == View.GONE);
    }

    /** A row as the list's adapter makes it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Runs the named runnables of a screen that was left, as answers posted after it. */
    protected static void runLatePosts(Fragment screen, String... runnables) {
        for (String name : runnables) {
            ReflectionHelpers.<Runnable>getField(screen, name).run();
        }
    }

    protected static GoogleMap map(Fragment screen) {
        return ReflectionHelpers.getField(screen, "googleMap");
    }

    protected static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }
}
