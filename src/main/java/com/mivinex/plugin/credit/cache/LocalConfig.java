/*
 * Wraps the private local_config SharedPreferences as one shared instance holding the score, the
 * display name for points, an initialized flag, and an app-updated flag with its timestamp. Each
 * setter commits synchronously. setScore notifies CreditObservable observers only after its commit
 * succeeds.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置缓存
 */
public class LocalConfig {

	private static LocalConfig instance = null;

	private SharedPreferences prefs = null;

	private LocalConfig(Context context) {
		if (context == null) {
			throw new NullPointerException("Context must not be null");
		}
		prefs = context.getSharedPreferences("local_config",
				Context.MODE_PRIVATE);
	}

	/**
	 * Later calls ignore their context, so passing null after the first successful call still
	 * returns the existing instance.
	 */
	public static synchronized LocalConfig getInstance(Context context) {
		if (instance == null) {
			instance = new LocalConfig(context);
		}
		return instance;
	}

	public String getIntegralName() {
		return prefs.getString("integral_name", "积分");
	}

	/**
	 * 缓存分值, 保存成功后通知观察者
	 *
	 * @param credit
	 */
	public synchronized void setScore(int credit) {
		if (prefs.edit().putInt("score_value", credit).commit()) {
			CreditObservable.getInstance().notifyObservers(credit);
		}
	}

	public void setIntegralName(String integralName) {
		prefs.edit().putString("integral_name", integralName).commit();
	}

	/**
	 * 设置已初始化标记
	 */
	public void setInitialized(boolean isInit) {
		prefs.edit().putBoolean("is_init", isInit).commit();
	}

	/**
	 * 设置是否更新应用, 同时记录设置时间
	 */
	public void setAppUpdated(boolean isAppUpdated) {
		// The time is stored whether the flag is set to true or false; isAppUpdatedRecently reads
		// it only when the flag is true.
		prefs.edit()
				.putBoolean("is_app_up", isAppUpdated)
				.putLong("app_up_time", System.currentTimeMillis())
				.commit();
	}

	/**
	 * 判断是否初始化过
	 */
	public boolean isInitialized() {
		return prefs.getBoolean("is_init", false);
	}

	/**
	 * 判断应用是否在一周内更新过
	 */
	public boolean isAppUpdatedRecently() {
		boolean isAppUp = prefs.getBoolean("is_app_up", false);
		if(isAppUp) {
			long updateTime = prefs.getLong("app_up_time", 0);
			// Seven days is 604,800,000 ms, which fits in an int. A flag set eight days ago reads
			// false; one set six days ago reads true.
			if(System.currentTimeMillis() - updateTime > 7 * 24 * 60 * 60 * 1000) {
				isAppUp = false;
			}
		}
		return isAppUp;
	}

	/**
	 * 获取缓存分值
	 */
	public synchronized int getScore() {
		return prefs.getInt("score_value", 0);
	}

}
