package com.obdanex.setcoins.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.obdanex.setcoins.R;

public class ImageUtils {
    /**
     * Where the venue images are stored. Venues are parsed without a Context, so the base is kept
     * here rather than in the resources.
     */
    private static final String IMAGE_BASE_URL = "https://setcoins-images.s3.amazonaws.com/";

    public static String createS3URL(String imageName) {
        return IMAGE_BASE_URL + imageName;
    }

    public static RoundedImageView configureRoundedImageTile(Context context, RoundedImageView image) {
        float density = context.getResources().getDisplayMetrics().density;
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setCornerRadius(8 * density);
        image.setBorderWidth(density);
        image.setBorderColor(ContextCompat.getColor(context, R.color.medium_gray));
        return image;
    }
}
