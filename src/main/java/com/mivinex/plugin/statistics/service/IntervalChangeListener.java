package com.mivinex.plugin.statistics.service;

import android.content.SharedPreferences;

/**
 * 上报间隔配置发生变化时，响应之。
 * 
 */
class IntervalChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final MivinexService service;

	IntervalChangeListener(MivinexService service) {
		this.service = service;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Reacts only to report_interval_time. Values that equal the interval in force, are not
		// positive or are not numbers are ignored, and values under 60 become 60.
		if ("report_interval_time".equals(key)) {
			String intervalStr = sharedPreferences.getString("report_interval_time", "-1");
			int intervalSeconds;
			try {
				intervalSeconds = Integer.valueOf(intervalStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			if (intervalSeconds != this.service.reportIntervalSeconds && intervalSeconds > 0) {
				this.service.reportIntervalSeconds = intervalSeconds;
				if (intervalSeconds < 60) {
					this.service.rescheduleReport(60);
				} else {
					this.service.rescheduleReport(intervalSeconds);
				}
			}
		}
	}

}
