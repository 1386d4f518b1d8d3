/*
 * Implemented by the ad service's binder. Each call replaces the listener that was set before, and
 * null clears it.
 */
package com.mivinex.plugin.ad.service;

/**
 * MivinexAdService 的 binder，绑定者借此登记监听
 */
public interface AdListenerRegistry {
	void setAdListener(AdListener listener);
}
