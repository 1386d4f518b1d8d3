/*
 * Runs one of three background jobs, chosen by the start intent's "tag" extra: "rpdelay" sends the
 * logged user actions, "newsdelay" fetches ads and stores them, and "checkdelay" fetches the
 * display config. The ad and config jobs run on a new thread for each start, while the action
 * report is started on the thread that delivers onStartCommand. A client that binds gets AdBinder
 * and can register an AdListener, which loadAds calls with type 0 on its worker thread once the
 * fetched ads are saved. A missing or unknown tag does nothing.
 */
package com.mivinex.plugin.ad.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.db.AdDataDao;
import com.mivinex.plugin.ad.db.UserLogDao;
import com.mivinex.plugin.ad.report.ActionReporter;
import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.ConfigFetcher;
import com.mivinex.plugin.ad.utils.Logger;
import com.mivinex.plugin.ad.view.MivinexAdView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告服务：按 tag 拉取广告(newsdelay)、检查配置(checkdelay)、上报用户行为(rpdelay)
 */
public class MivinexAdService extends Service {

	private static final String TAG = MivinexAdService.class.getName();

	/**
	 * Set through AdBinder by a bound client and null until then, in which case loadAds skips the
	 * notification. It is read on the loadAds worker thread, so the callback does not run on the
	 * main thread.
	 */
	private AdListener adListener;

	private final IBinder binder = new AdBinder();

	/**
	 * The binder handed to clients. Its one method stores the listener in the enclosing service.
	 */
	class AdBinder extends Binder implements AdListenerRegistry {
		@Override
		public void setAdListener(AdListener listener) {
			adListener = listener;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String tag = intent.getStringExtra("tag");
		Logger.debug(TAG, "tag==>" + tag);
		if ("rpdelay".equals(tag)) {
			// The cursor only checks that the log table can be queried and is closed at once.
			// ActionReporter starts whenever a cursor comes back, even an empty one, and it
			// decides for itself whether anything is sent.
			Cursor cursor = new UserLogDao(this).queryAll();
			if (cursor != null) {
				cursor.close();
				new ActionReporter(this).report();
			}
		} else if ("newsdelay".equals(tag) || "checkdelay".equals(tag)) {
			// A new thread is used because both jobs do network I/O, which Android forbids on the
			// main thread that calls onStartCommand. The tag is final so that the anonymous
			// Runnable can capture it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if ("newsdelay".equals(tag)) {
						loadAds();
					} else {
						checkConfig();
					}
				}
			}).start();
		}
		// Not sticky: if the process is killed, the system restarts the service only when new
		// start intents are pending.
		return START_NOT_STICKY;
	}

	private void loadAds() {
		// imsi and appid come from the "phone_info" preferences. When either is absent it is sent
		// as an empty query value, and the URI builder encodes both values.
		SharedPreferences prefs = getSharedPreferences("phone_info", Context.MODE_PRIVATE);
		String url = Uri.parse("http://advertapi.example/ads").buildUpon()
				.appendQueryParameter("imsi", prefs.getString("imsi", ""))
				.appendQueryParameter("appid", prefs.getString("appid", "")).toString();
		try {
			// Any failure ends in the catch and is only logged: a network error, malformed JSON, a
			// missing "ads" array, or an ad without "adid". Ads saved before the failing entry
			// stay saved, and neither the listener nor the push ad runs.
			JSONArray ads = new JSONObject(ConfigFetcher.fetchConfig(url)).getJSONArray("ads");
			AdDataDao dao = new AdDataDao(this);
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				AdInfo info = new AdInfo();
				info.setAdId(ad.getLong("adid"));
				// Every field except adid is read with an opt* getter, so a missing key becomes 0
				// or "" instead of stopping the loop.
				info.setAdStyle(ad.optInt("adstyle"));
				info.setAdData(ad.optString("addata"));
				info.setEndTime(ad.optString("X_EndTime"));
				info.setRefreshTime(ad.optLong("X_RefreshTime"));
				info.setPeriod(ad.optString("X_Period"));
				info.setAdLevel(ad.optInt("X_Priority"));
				info.setIconUrl(ad.optString("I_Url"));
				info.setIconTitle(ad.optString("I_Title"));
				info.setAdDescription(ad.optString("I_Description"));
				dao.saveAd(info);
			}
			// Fires once per successful fetch, even when the array was empty.
			if (adListener != null) {
				adListener.onAdEvent(0);
			}
			MivinexAdView.loadPushAd(this);
		} catch (Exception e) {
			Logger.error(TAG, "ads: " + e);
		}
	}

	private void checkConfig() {
		try {
			JSONObject config = new JSONObject(ConfigFetcher.fetchConfig("http://advertapi.example/config"));
			// getInt makes "adshow" mandatory: without it nothing is stored and no broadcast goes
			// out.
			int adshow = config.getInt("adshow");
			SharedPreferences prefs = getSharedPreferences("config_info", Context.MODE_PRIVATE);
			// An unset value counts as 0. Example: nothing is stored and the server says 1, so
			// changed is true and a broadcast goes out. On the next run the server says 1 again,
			// the stored 1 matches, and nothing is sent. A first response of 0 sends nothing
			// either.
			boolean changed = adshow != prefs.getInt("adshow", 0);
			// commit writes synchronously on this worker thread before the broadcast, so a
			// receiver that reads these preferences sees the new adshow. A missing pollTime
			// overwrites the stored one with "".
			prefs.edit().putInt("adshow", adshow).putString("pollTime", config.optString("pollTime")).commit();
			if (changed) {
				sendBroadcast(new Intent(AdUtils.getAdShowAction(this)));
			}
		} catch (Exception e) {
			Logger.error(TAG, "config: " + e);
		}
	}
}
