package com.mivinex.plugin.ad.bean;

/**
 * 广告行为记录
 */
public class AdActionRecord {

    private long actionTime;
    private Integer actionType;
    private long adId;
    private Integer actionId;
    private Integer actionIsUpload = 0;

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public Integer getActionId() {
        return actionId;
    }

    public Integer getActionIsUpload() {
        return actionIsUpload;
    }

}
