/*
 * Holds the data for one menu row, read and written through plain getters and setters. Every field
 * except iconDrawable has a non-null default, so a getter returns "", false, 0 or 40 unless a
 * setter stored something else, including null.
 */
package com.alraria.AlraRiaControl;

import android.graphics.drawable.Drawable;

public class MenuFeedItem {
    /**
     * The only field with no default. It stays null until setIconDrawable is called.
     */
    private Drawable iconDrawable;
    /**
     * The default type is DEFAULT. The edit menu sets BLANK for its divider and LEADING_ICON for
     * schedule rows.
     */
    private Integer itemType = NowPlaying.DEFAULT;
    private String title = "";
    /**
     * MenuEditFragment deletes exactly the rows whose short name equals "Delete", and shows its
     * Delete button while any such row exists.
     */
    private String shortName = "";
    private String subTitle = "";
    private String itemInfo = "";
    private Boolean displaySwitch = false;
    private Boolean isSwitchOn = false;
    private String iconUri = "";
    /**
     * In the edit menu this is the row's index in the zone's schedule JSON array, so it can skip
     * numbers where entries were null.
     */
    private Integer schedItemNo = 0;
    private Integer volume = 40;
    /**
     * In the edit menu this holds the zone index the row was built from.
     */
    private Integer contextIndex = 0;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortName() {
        return shortName;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getSubTitle() {
        return subTitle;
    }
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getItemInfo() {
        return itemInfo;
    }
    public void setItemInfo(String itemInfo) {
        this.itemInfo = itemInfo;
    }

    public Integer getItemType() {
        return itemType;
    }
    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

    public Boolean getDisplaySwitch() {
        return displaySwitch;
    }
    public void setDisplaySwitch(Boolean displaySwitch) {
        this.displaySwitch = displaySwitch;
    }

    public Boolean getIsSwitchOn() {
        return isSwitchOn;
    }
    public void setIsSwitchOn(Boolean isSwitchOn) {
        this.isSwitchOn = isSwitchOn;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }
    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public String getIconUri() {
        return iconUri;
    }
    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public Integer getSchedItemNo() {
        return schedItemNo;
    }
    public void setSchedItemNo(Integer schedItemNo) {
        this.schedItemNo = schedItemNo;
    }

    public Integer getVolume() {
        return volume;
    }
    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    public Integer getContextIndex() {
        return contextIndex;
    }
    public void setContextIndex(Integer contextIndex) {
        this.contextIndex = contextIndex;
    }
}
