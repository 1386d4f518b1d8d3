/*
 * Binder returned by MivinexService.onBind, giving bound clients the service's preference listener
 * and a way to reload the report interval from preferences.
 */
package com.mivinex.plugin.statistics.service;

import android.content.SharedPreferences;
import android.os.Binder;

/**
 * 与SyezonService的绑定桥梁，由该类向Service输送各种操作。
 * 
 */
public class ServiceBinder extends Binder {

	final MivinexService service;
	
	public ServiceBinder(MivinexService service) {
		super();
		this.service = service;
	}
	
	public SharedPreferences.OnSharedPreferenceChangeListener getPreferenceListener() {
		return service.preferenceListener;
	}
	
	public void reloadInterval() {
		service.loadReportInterval();
	}

}
