/*
 * Builds a custom map info window from a layout inflated once, putting the marker's title in the
 * usd text and its snippet in the bitcoin text. The venue list is kept but not read by these
 * methods.
 */
package com.obdanex.setcoins.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.models.Venue;

import java.util.List;

public class BitInfoVenueWindowAdapter implements GoogleMap.InfoWindowAdapter
{

    private List<Venue> venues;
    /**
     * Single view shared by every marker; each call overwrites its two texts before returning it.
     */
    private View infoView;

    public BitInfoVenueWindowAdapter(Context context, List<Venue> venues)
    {
        infoView = LayoutInflater.from(context).inflate(R.layout.view_custom_marker, null);
        this.venues = venues;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        Log.d("BIGITNO", "getInfoWindow");

        TextView usd;
        TextView bitcoin;

        // Marker title and snippet carry the text; the venues list is not consulted.
        usd = ((TextView) infoView.findViewById(R.id.usd));
        usd.setText(marker.getTitle());

        bitcoin = ((TextView) infoView.findViewById(R.id.bitcoin));
        bitcoin.setText(marker.getSnippet());

        return infoView;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        return this.infoView;
    }
}
