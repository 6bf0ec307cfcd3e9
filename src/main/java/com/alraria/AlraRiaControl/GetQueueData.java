/*
 * Background service that fetches the current queue, turns each entry into a QueueFeedItem for
 * NowPlaying.qItemsList, and downloads small cover art into NowPlaying.mapOfSmallCoverArts. The
 * list is built in a local copy and swapped in under a lock on qItemsList. An ACTION_RESP
 * broadcast with "Start Adapter" true then tells the UI that the list is ready. For queues of
 * MAX_ITEMS or more, only covers near the playing item are fetched before that broadcast. The rest
 * follow in a second pass, ending with a broadcast whose flag is false.
 */
package com.alraria.AlraRiaControl;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetQueueData extends IntentService {

    /**
     * Queues shorter than this get every cover fetched before the list is published; longer ones
     * defer most covers to the second pass.
     */
    private static final int MAX_ITEMS = 50;
    /**
     * At or above this queue length no artwork URI is stored, so no covers are fetched at all.
     */
    private static final int MAX_Q_WITH_ARTWORKS = 1000;

    public GetQueueData() {
        super ("GetQueueData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NowPlaying.dbg("QueueFragment", "GetQueueData Service started");

        Bitmap coverArtBitmap;
        QueueFeedItem qItem;

        int numberOfMediaItems = 0;

        JSONObject currentMediaItem;

        ArtworkIDToBitmapConverter coverArtConv = new ArtworkIDToBitmapConverter();
        CTREST restMsg = new CTREST();

        List<QueueFeedItem> tempQueueFeedList = new ArrayList<QueueFeedItem>();

        JSONArray mediaItems = null;
        // Items are fetched only for a media player source; any other source shows the "no items"
        // placeholder.
        if (NowPlaying.sourceType == NowPlaying.MEDIA_PLAYER_TYPE)
            mediaItems = restMsg.getQueueItems(NowPlaying.queueCount, 0);
        if (mediaItems != null)
            numberOfMediaItems = mediaItems.length();
        // An empty or missing response resets queueCount to 0, which also skips the deferred
        // artwork pass, and publishes a single placeholder row.
        if (numberOfMediaItems == 0) {
            NowPlaying.queueCount = 0;
            qItem = new QueueFeedItem();
            qItem.setTitle(getString(R.string.no_items));
            qItem.setSubTitle("");
            qItem.setPlayingItem(false);

            tempQueueFeedList.add(qItem);

        } else {
            // Build a QueueFeedItem for each media item

            Bitmap noCoverArt = BitmapFactory.decodeResource(this.getResources(), R.drawable.nocoverart_small);

            for (int jj = 0; jj < numberOfMediaItems; jj++) {

                //get the media item
                currentMediaItem = mediaItems.optJSONObject(jj);

                qItem = new QueueFeedItem();

                if (currentMediaItem == null) {
                    qItem.setTitle(getString(R.string.NoInfo));
                    qItem.setSubTitle("");
                    qItem.setPlayingItem(false);
                } else {
                    // The row whose index equals NowPlaying.queueSongIndex is flagged as the one
                    // playing.
                    if (jj == NowPlaying.queueSongIndex)
                        qItem.setPlayingItem(true);
                    else
                        qItem.setPlayingItem(false);

                    JSONArray displayData;

                    displayData = currentMediaItem.optJSONArray("DisplayInfo");
                    if (null != displayData) {

                        qItem.setTitle(displayData.optString(0, ""));
                        // The subtitle joins DisplayInfo items 1 and 2 with no separator, e.g.
                        // ["Song", "Artist", " - Album"] gives "Artist - Album".
                        qItem.setSubTitle(displayData.optString(1, "") + displayData.optString(2, ""));
                    } else {
                        qItem.setSubTitle("");
                    }

                    if(qItem.getTitle().equals(""))
                    {
                        //fall back to the Title and Artists fields
                        qItem.setTitle(currentMediaItem.optString("Title", getString(R.string.NoInfo)));
                        qItem.setSubTitle(currentMediaItem.optString("Artists",""));
                    }

                    String mediaArtworkURI = null;
                    // For queues of 1000 or more, mediaArtworkURI stays null, so both download
                    // steps skip every row.
                    if (NowPlaying.queueCount < MAX_Q_WITH_ARTWORKS)
                        mediaArtworkURI = currentMediaItem.optString("ArtworkURI", "");
                    qItem.setAlbumCoverArtURI(mediaArtworkURI);


                    // && binds tighter than ||. Every row of a queue under 50 gets its cover now;
                    // otherwise only rows from 9 before to 19 after the playing index do. Example:
                    // queueSongIndex 30 fetches rows 21 to 49.
                    if (NowPlaying.queueCount < MAX_ITEMS ||
                            jj < (NowPlaying.queueSongIndex + 20) && jj > (NowPlaying.queueSongIndex - 10)) {
                        if (mediaArtworkURI != null && !mediaArtworkURI.equals("") && !NowPlaying.mapOfSmallCoverArts.containsKey(mediaArtworkURI)) {
                            coverArtBitmap = coverArtConv.getBitmap(mediaArtworkURI, NowPlaying.URL_LONG_TIMEOUT, NowPlaying.ICON_COVER_ART_TRANSFORM);
                            // Keyed by artwork URI, so rows sharing a cover download it once, and
                            // the second pass skips covers stored here.
                            NowPlaying.mapOfSmallCoverArts.put(mediaArtworkURI, coverArtBitmap);
                        }
                    }
                }
                tempQueueFeedList.add(qItem);
            }
        }

        // Locking on the shared list keeps readers that synchronize on it from seeing it between
        // clear and addAll.
        synchronized (NowPlaying.qItemsList) {
            NowPlaying.qItemsList.clear();
            NowPlaying.qItemsList.addAll(tempQueueFeedList);
        }

        tempQueueFeedList.clear();

        //Intent to send to inform service is done
        Intent restMsg_done = new Intent();
        restMsg_done.setAction(NowPlaying.ResponseReceiver.ACTION_RESP);
        restMsg_done.addCategory(Intent.CATEGORY_DEFAULT);
        restMsg_done.putExtra("Start Adapter", true);
        sendBroadcast(restMsg_done);

        //for larger queues, fetch the remaining cover art after the list is shown
        if (NowPlaying.queueCount >= MAX_ITEMS) {
            // The second pass reads URIs back from the shared list rather than the local copy,
            // which was cleared above.
            for(int i = 0; i < numberOfMediaItems; i++ ) {

                //stop thread
                if(NowPlaying.qItemsList.size() < numberOfMediaItems) {
                    stopSelf();
                    break;
                }

                if (NowPlaying.queueCount < MAX_Q_WITH_ARTWORKS) {

                    String artworkID = NowPlaying.qItemsList.get(i).getAlbumCoverArtURI();

                    if (artworkID != null && !artworkID.equals("") && !NowPlaying.mapOfSmallCoverArts.containsKey(artworkID)) {

                        coverArtBitmap = coverArtConv.getBitmap(artworkID, NowPlaying.URL_LONG_TIMEOUT, NowPlaying.ICON_COVER_ART_TRANSFORM);
                        NowPlaying.mapOfSmallCoverArts.put(artworkID, coverArtBitmap);

                    }
                }
            }
            // Reuses the same Intent with the flag set to false to report that the deferred
            // artwork pass has ended.
            restMsg_done.putExtra("Start Adapter", false);
            sendBroadcast(restMsg_done);
        }
        NowPlaying.dbg("QueueFragment", "GetQueueData done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NowPlaying.dbg("QueueFragment", "GetQueueData onDestroy");
    }
}
