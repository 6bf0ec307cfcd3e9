package com.alraria.AlraRiaControl;

/**
 * Data for a single queue row. Title and subtitle start as "", since the callers compare them
 * with equals.
 */
public class QueueFeedItem {
    /**
     * The setters store what they are given, so a caller passing null for title or subtitle gets
     * null back and breaks the equals comparisons the class comment describes.
     */
    private String title = "";
    private String subTitle = "";
    private boolean playingItem = false;
    /**
     * A null URI hides the row's artwork and "" shows the placeholder.
     */
    private String albumCoverArtURI = "";

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public boolean getPlayingItem() {
        return playingItem;
    }
    public void setPlayingItem(boolean playingItem) {
        this.playingItem = playingItem;
    }

    public String getAlbumCoverArtURI() {
        return albumCoverArtURI;
    }
    public void setAlbumCoverArtURI(String albumCoverArtURI) {
        this.albumCoverArtURI = albumCoverArtURI;
    }
}
