/*
 * Holds the fields of one music feed item as plain get and set pairs, with no logic, checks or
 * derived values; each setter stores its argument as given.
 */
package com.alraria.AlraRiaControl;

public class SelectMusicFeedItem {


    /**
     * The defaults are zero, false and empty strings, so the getters return non-null strings
     * unless a setter was passed null.
     */
    private int itemFlags = 0;
    private boolean itemDelete = false;
    private String itemID = "";
    private String meta0 = "";
    private String meta1 = "";
    private String meta2 = "";
    /**
     * Plain count with no range check; any int, negative ones included, is stored unchanged.
     */
    private int noOfItems = 0;
    private String albumCoverArtURI = "";
    private int itemType = 0;
    private String appLinkURI = "";

    public int getItemFlags() {
        return itemFlags;
    }

    public void setItemFlags(int itemFlags) {
        this.itemFlags = itemFlags;
    }

    /**
     * Uses the get prefix rather than is for this boolean, so callers read it as getItemDelete.
     */
    public boolean getItemDelete() {
        return itemDelete;
    }

    public void setItemDelete(boolean itemDelete) {
        this.itemDelete = itemDelete;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getMeta0() {
        return meta0;
    }

    public void setMeta0(String meta0) {
        this.meta0 = meta0;
    }

    public String getMeta1() {
        return meta1;
    }

    public void setMeta1(String meta1) {
        this.meta1 = meta1;
    }

    public String getMeta2() {
        return meta2;
    }

    public void setMeta2(String meta2) {
        this.meta2 = meta2;
    }

    public int getNoOfItems() {
        return noOfItems;
    }

    public void setNoOfItems(int noOfItems) {
        this.noOfItems = noOfItems;
    }

    public String getAlbumCoverArtURI() {
        return albumCoverArtURI;
    }

    public void setAlbumCoverArtURI(String albumCoverArtURI) {
        this.albumCoverArtURI = albumCoverArtURI;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getAppLinkURI() {
        return appLinkURI;
    }

    public void setAppLinkURI(String appLinkURI) {
        this.appLinkURI = appLinkURI;
    }

}
