/*
 * Fills a list of venue offer rows, each with the venue name, a payout price and a rounded image.
 * getView reuses rows through a holder kept in the view tag and computes the price by passing the
 * venue's payout in USD through BalanceUtils into the selected currency. Images come from the
 * shared ImageLoader with disk caching, or fall back to a bundled logo when the venue has no image
 * URL. A listener fades a loaded image in on its first display for a URI.
 */
package com.obdanex.setcoins.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.models.Venue;
import com.obdanex.setcoins.util.BalanceUtils;
import com.obdanex.setcoins.util.ImageUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BitcoinOfferListAdapter extends BaseAdapter
{
    private static final String TAG = "BitcoinOfferListAdapter";

    private List<Venue> venues;
    private Context context;

    public BitcoinOfferListAdapter (Context newContext, List<Venue> venues)
    {
        this.context = newContext;
        this.venues = venues;
    }

    @Override
    public int getCount()
    {
        return venues.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the Venue; callers needing the venue must index the
        // list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View convertViewTemp = convertView;
        Venue venue = venues.get(position);
        BitcoinVenueViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(context);

        // Only a freshly inflated row looks up its child views; recycled rows reuse the holder
        // stored in their tag, so every field below must be set again for each row.
        if (convertView == null)
        {
            convertViewTemp = inflater.inflate(R.layout.bitcoin_location_tile_view, parent, false);
            holder = new BitcoinVenueViewHolder();
            holder.name = (TextView) convertViewTemp.findViewById(R.id.venue_name);
            holder.price = (TextView) convertViewTemp.findViewById(R.id.offer_bounty);
            holder.image = (RoundedImageView) convertViewTemp.findViewById(R.id.venue_image);
            convertViewTemp.setTag(holder);
        }
        else
            holder = (BitcoinVenueViewHolder) convertViewTemp.getTag();

        // Name
        holder.name.setText(venue.getVenueName());

        // Calculate pricing
        String message = BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(context, BalanceUtils.calculatePayoutFromVenueCommissionAndBudget(venue));
        // Payout comes from the venue's commission and budget in USD and is then converted and
        // formatted for whichever currency is selected.
        holder.price.setText(message);

        // Format rounded image - adjust image size
        holder.image = ImageUtils.configureRoundedImageTile(context, holder.image);

        // Loading Logic to populate image
        if (venue.getDiscountImageUrl() == null)
        {
            Log.d(TAG, "No Image URL for Offer");

            // if empty, just show default image. A load still running for the venue this recycled
            // row showed before is cancelled, so it can't replace the logo.
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageResource(R.mipmap.bitcoin_logo);
        }
        else
        {
            AnimateFirstDisplayListener displayListener = new AnimateFirstDisplayListener();

            // Images are cached on disk but not in memory, so scrolling back to a row reloads it
            // from disk rather than from RAM.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .build();

            // if has image, load from Imageloader
            ImageLoader.getInstance().displayImage(venue.getDiscountImageUrl(), holder.image, options, displayListener);
        }

        return convertViewTemp;
    }

    private class BitcoinVenueViewHolder
    {
        public TextView name;
        public TextView price;
        public TextView message;
        public RoundedImageView image;
    }

    public class AnimateFirstDisplayListener extends SimpleImageLoadingListener
    {
        /**
         * Synchronized because loading callbacks may arrive from other threads; the list belongs
         * to this listener instance only.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            // A failed or empty load gives a null bitmap, and then the view is left as it is.
            if (loadedImage != null)
            {
                Log.d(TAG, "IMAGE URI = " + imageUri);
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                // Only the first completion for a given URI triggers the fade; later completions
                // with the same URI show the bitmap without animating.
                if (firstDisplay)
                {
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
