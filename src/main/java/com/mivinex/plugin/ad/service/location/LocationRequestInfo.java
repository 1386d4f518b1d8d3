package com.mivinex.plugin.ad.service.location;

/**
 * uniqueKey    唯一标识，subscriber id 或 MAC
 * ukType       唯一标识类型，与uniqueKey 对应，1=subscriber id,2=MAC
 */
public class LocationRequestInfo {

	public String uniqueKey;
	public int ukType;
	public String platform;
	public String version;
	public String response;
	public String imageId;
	public String text;
	public String imagePath;
	public String messageId;
	public String imageUrl;
	public String appPackage;
	public double longitude;
	public double latitude;
	public int mcc;
	public int mnc;
	public int lac;
	public int cid;

	@Override
	public String toString() {
		return "RequestParseInfo [uk=" + uniqueKey + ", ukt=" + ukType + ", oph=" + platform + ", ver=" + version + ", res=" + response + ", imgId=" + imageId + ", txt=" + text + ", imgPath=" + imagePath + ", mId=" + messageId + ", imgUrl=" + imageUrl + ", appPack=" + appPackage + ", longitude=" + longitude + ", latitude=" + latitude + ", mcc=" + mcc + ", mnc=" + mnc + ", lac=" + lac + ", cid=" + cid + "]";
	}

}
