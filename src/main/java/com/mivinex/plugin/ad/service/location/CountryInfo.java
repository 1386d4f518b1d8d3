package com.mivinex.plugin.ad.service.location;

/**
 * 位置信息
 *
 */
public class CountryInfo {

	//构造
	public CountryInfo(){}
	public CountryInfo(String city, String areaCode) {
		this.city = city;
		this.areaCode = areaCode;
	}
	
	public String city;
	public String areaCode;
	
}
