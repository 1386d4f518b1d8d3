/*
 * Callback that a bound client receives from the ad service, which sends type 0 after fetched ads
 * are saved.
 */
package com.mivinex.plugin.ad.service;

/**
 * 广告事件监听，type 0: 广告已更新
 */
public interface AdListener {
	void onAdEvent(int type);
}
