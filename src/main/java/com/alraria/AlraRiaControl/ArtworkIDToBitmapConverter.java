/*
 * Downloads an image over HTTP from the server at NowPlaying.serverIP and decodes it to a Bitmap,
 * returning null on a connection or read failure. getBitmap builds the URL from an artwork ID and
 * a transform suffix. bitmapImageOperations then fetches it, using one timeout for both connecting
 * and reading.
 */
package com.alraria.AlraRiaControl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ArtworkIDToBitmapConverter {

    private final String GET_IMAGE_URL="/AlraRia/GetImage.ashx?ID=";

    ArtworkIDToBitmapConverter() {

    }

    Bitmap getBitmap(String artworkID, int timeout, String imageTransform) {

        //full http URLs are passed on as they are, other IDs get URL-encoded
        if(!artworkID.startsWith("http")) {
            artworkID = Uri.encode(artworkID);
        }

        artworkID = "http://" + NowPlaying.serverIP + GET_IMAGE_URL + artworkID + imageTransform;

        return bitmapImageOperations(artworkID, timeout);
    }

    Bitmap bitmapImageOperations(String path, int timeout) {
        HttpURLConnection urlConnection = null;
        Bitmap bm = null;

        // A failure to build or open the URL returns null before any connection exists.
        try {
            URL mURL = new URL(path);
            urlConnection = (HttpURLConnection) mURL.openConnection();
        } catch (MalformedURLException e) {
            return bm;
        } catch (IOException e) {
            return bm;
        } catch (Exception e) {
            return bm;
        }

        // The timeout is in milliseconds and applies to the connect and to each read.
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);

        try {

            InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 2000);
            // decodeStream returns null for data it cannot decode, so a caller can get null even
            // when no exception is thrown.
            bm = BitmapFactory.decodeStream(in);
            in.close();

        } catch (MalformedURLException e) {
            urlConnection.disconnect();
            return null;
        } catch (IOException e) {
            urlConnection.disconnect();
            return null;
        } catch (Exception e) {
            Log.e("Test", "failed getting cover art, " + e.toString());
            urlConnection.disconnect();
            return null;
        } finally {
            urlConnection.disconnect();
        }


        return bm;
    }

}
