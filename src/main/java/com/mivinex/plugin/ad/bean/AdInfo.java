package com.mivinex.plugin.ad.bean;

import java.io.Serializable;

/**
 * 广告信息
 */
public class AdInfo implements Serializable {

    private long adId;
    private String adType;
    private String failUrl;
    private long refreshTime;
    private long showTime;
    private String endTime;
    private String adData;
    private int adStyle;
    private String period;
    private String iconUrl;
    private String adDescription;
    private int yetShowCount;
    private String iconTitle;
    private int adLevel;
    
    public String getIconTitle() {
        return iconTitle;
    }

    public void setIconTitle(String iconTitle) {
        this.iconTitle = iconTitle;
    }
    
    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getPeriod() {
        return period;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public int getAdLevel() {
        return adLevel;
    }

    public void setAdLevel(int adLevel) {
        this.adLevel = adLevel;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAdData() {
        return adData;
    }

    public void setAdData(String adData) {
        this.adData = adData;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public void setAdStyle(int adStyle) {
        this.adStyle = adStyle;
    }

    @Override
    public String toString() {
        return "adId: " + adId + "\r" + "X_AdType: " + adType + "\r" + "X_FailUrl: " + failUrl + "\r"
                + "X_RefreshTime: " + refreshTime + "\r" + "X_ShowTime: " + showTime + "\r" + "X_EndTime: " + endTime
                + "\r" + "adData: " + adData + "\r" + "adStyle: " + adStyle + "\r" + "X_Yet_ShowCount: " + yetShowCount
                + "\r";
    }
    
}
