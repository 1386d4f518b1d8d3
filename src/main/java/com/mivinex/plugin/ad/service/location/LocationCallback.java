package com.mivinex.plugin.ad.service.location;

public interface LocationCallback {
	public void onLocationResult(CountryInfo info);
}
