/*
 * Loads one image URL off the UI thread and shows it in the given ImageView: doInBackground
 * downloads and decodes, and onPostExecute sets the bitmap on the UI thread.
 */
package com.zalsavik.dokan.sdk.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;

    public ImageDownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is used.
            InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.out.println("****** ImageDownloadTask: failed to download<" + urls[0] + ">: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed or undecodable download yields null and leaves the current image in place.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
