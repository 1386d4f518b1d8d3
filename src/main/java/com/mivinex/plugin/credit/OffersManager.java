/*
 * Entry point of the offer-wall SDK, a process-wide singleton bound to the application context.
 * init stores the app key, secret and wall name and toggles logging; onStart, called from each
 * Activity, sends the banner, credit-query, init and installed-app requests and resends cached
 * offline notifies and credits, each reply handled by a matching listener that writes to
 * LocalConfig or the caches. The show methods build the wall page URL from device identity and the
 * app key and open it in a dialog, which onDestroy closes before clearing the singleton.
 */
package com.mivinex.plugin.credit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.network.json.ParsingJsonRequest;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.OfflineCache;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.model.WallType;
import com.mivinex.plugin.credit.model.vo.DevicePacket;
import com.mivinex.plugin.credit.model.vo.DownloadAppInfo;
import com.mivinex.plugin.credit.model.vo.IdentityPacket;
import com.mivinex.plugin.credit.model.vo.UserPacket;
import com.mivinex.plugin.credit.volley.RequestManager;
import com.mivinex.plugin.credit.widget.CreditDialog;
import com.mivinex.plugin.credit.widget.Dismissible;
import com.mivinex.plugin.credit.widget.WallDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 该类包括积分墙显示和配置参数
 * 
 */
public final class OffersManager {
	/**
	 * Cleared by onDestroy, so the next getInstance builds a fresh manager and the keys, custom id
	 * and banner app set earlier are lost.
	 */
	private static OffersManager sInstance = null;
	Context context = null;
	private String customUserId = null;
	/**
	 * Last wall opened by any show method; onDestroy closes it if it is still open.
	 */
	private Dismissible currentWall = null;
	
	private String appKey = null;
	private String appSecret = null;
	/**
	 * Wall name passed to init; getWallKey falls back to the copy saved in LocalConfig when this
	 * is empty, as after the singleton is recreated.
	 */
	private String wallKey = null;

	// 安装app信息
	private Runnable installedTask = new AppInfoTask(this);

	/**
	 * Set by OneAppResponseListener on RC 0; while it stays null, each onStart requests the banner
	 * again.
	 */
	DownloadAppInfo downloadAppInfo = null;// 本轮置顶的下载应用

	private OffersManager(Context context) {
		super();
		// The null check must come before getApplicationContext; getInstance passes the context
		// through unchecked.
		if (context == null) {
			throw new NullPointerException("context is null.");
		}
		this.context = context.getApplicationContext();
	}

	/**
	 * 获取SDK实例
	 * 
	 * @param context
	 *            上下文对象
	 * @return OffersManager
	 */
	public synchronized static OffersManager getInstance(Context context) {
		// The context argument is only used on first creation; later calls return the existing
		// instance whatever context is passed.
		if (sInstance == null) {
			sInstance = new OffersManager(context);
		}
		return sInstance;
	}

	/**
	 * TextUtils.isEmpty treats null and an empty string alike, so either one triggers a read of
	 * getIntegralName, and the result is kept for later calls unless it is empty too.
	 */
	private String getWallKey() {
		if(TextUtils.isEmpty(wallKey)){
			wallKey = LocalConfig.getInstance(context).getIntegralName();
		}
		return wallKey;
	}

	/**
	 * Resends each cached download-complete notify as its own POST with 3 retries; only a reply
	 * with RC 0 or 2 removes the entry, in OfflineNotifyResponseListener, while failures are only
	 * logged.
	 */
	private void sendOfflineNotifies() {
		ArrayList<JSONObject> offlineItems = OfflineCache.getInstance(context)
				.getAllItems();
		if (offlineItems == null || offlineItems.size() <= 0) {
			return;
		}
		for (JSONObject js : offlineItems) {
			String url = "http://cw.offerwall.example/doc/service/up/appDownRecord.json";
			ParsingJsonRequest jsonRequest = new ParsingJsonRequest(
					Method.POST, url, js, new OfflineNotifyResponseListener(
							this, js), new OfflineNotifyErrorListener(this));
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(jsonRequest
					.getRetryPolicy().getCurrentTimeout(), 3, 1.0f));
			RequestManager requestManager = RequestManager.getInstance(context);
			requestManager.addRequest(jsonRequest,
					"OfflineNotifyRequest");
		}

	}

	/**
	 * Posts a DevicePacket to the init endpoint with the request's own retry policy; only a reply
	 * with RC 0 sets the initialized flag.
	 */
	private void sendInitRequest() {
		DevicePacket initPacket = new DevicePacket(context);
		JSONObject initJs = initPacket.toJson();
		String url = "http://cw.offerwall.example/doc/service/up/init.json";

		ParsingJsonRequest jsonRequest = new ParsingJsonRequest(Method.POST,
				url, initJs, new InitResponseListener(this),
				new InitErrorListener(this));
		RequestManager
				.getInstance(context)
				.addRequest(jsonRequest, "InitRequest");
	}

	/**
	 * The query carries the custom user id held at call time; calling setCustomUserId after
	 * onStart means this query goes out with the older value, null by default.
	 */
	private void sendQueryRequest() {
		UserPacket queryPacket = new UserPacket(context, customUserId);
		JSONObject queryJs = queryPacket.toJson();
		String url = "http://cw.offerwall.example/doc/service/down/credit.json";

		ParsingJsonRequest jsonRequest = new ParsingJsonRequest(Method.POST,
				url, queryJs, new QueryResponseListener(this),
				new QueryErrorListener(this));
		RequestManager
				.getInstance(context)
				.addRequest(jsonRequest, "QueryRequest");
	}

	/**
	 * Requests the top download app; OneAppResponseListener stores it in downloadAppInfo and
	 * DownloadAppCache.
	 */
	private void sendBannerRequest() {
		IdentityPacket idPacket = new IdentityPacket(context);
		JSONObject js = idPacket.toJson();
		String url = "http://cw.offerwall.example/doc/service/down/banner.json";
		ParsingJsonRequest jsonRequest = new ParsingJsonRequest(Method.POST,
				url, js, new OneAppResponseListener(this),
				new OneAppErrorListener(this));
		RequestManager
				.getInstance(context)
				.addRequest(jsonRequest, "OneRequest");
	}

	/**
	 * 获取App key
	 * 
	 * @return App key
	 */
	public String getAppKey() {
		return this.appKey;
	}
	/**
	 * 获取App secret
	 * 
	 * @return App secret
	 */
	public String getAppSecret() {
		return this.appSecret;
	}
	/**
	 * 获取用户自定义id.默认为null
	 * 
	 * @return 用户自定义id
	 */
	public String getCustomUserId() {
		return customUserId;
	}

	/**
	 * SDK初始化
	 * 
	 * @param appKey
	 *            申请的App Key
	 * @param appSecret
	 *            申请的App Secret
	 * @param wallKey 
	 *            积分名称
	 * @param isEnableTestLog
	 *            是否日志调试
	 */
	public void init(String appKey, String appSecret, String wallKey,
			boolean isEnableTestLog) {
		// Nothing is validated or sent here; appKey is read later into the wall URL.
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.wallKey = wallKey;
		// Persisting the wall name lets getWallKey recover it after onDestroy drops this instance.
		LocalConfig.getInstance(context).setIntegralName(wallKey);
		// Logger.enabled is static, so this switch affects every Logger call in the process.
		Logger.enabled = isEnableTestLog;
	}

	/**
	 * 调用积分墙SDK所有的Activity的onDestroy方法来调用此方法
	 */
	public void onDestroy() {
		// The dialog is closed only if it is still open; the reference and the singleton are then
		// cleared in either case.
		if(null != currentWall && !currentWall.isClosed()){
			currentWall.closeDialog();
		}
		currentWall = null;
		sInstance = null;
	}

	/**
	 * 调用所有Activity的onStart方法来调用此方法
	 */
	public void onStart() {
		//处理置顶广告包
		if (downloadAppInfo == null) {
			// The banner is fetched only until a reply with RC 0 fills downloadAppInfo; after that
			// onStart skips it for the life of this instance.
			sendBannerRequest();
		}
		
		// 查询用户积分
		sendQueryRequest();

		// SDK初始化信息发送，成功置标志位initialize
		if (!LocalConfig.getInstance(context).isInitialized()) {
			Logger.info("OffersManager", "getInitState");
			sendInitRequest();
		}

		// app安装信息上报
		if (!LocalConfig.getInstance(context).isAppUpdatedRecently()) {
			Logger.info("OffersManager", "getAppUpState");
			// The task only builds the packet and queues it, so the thread ends quickly; the reply
			// arrives through the Volley listeners.
			new Thread(installedTask).start();
		}


		// 离线的应用下载完成信息（失败信息）发送
		sendOfflineNotifies();
		// 离线的积分通知信息发送
		CreditsManager.getInstance(context).sendOfflineCredits();
	}

	/**
	 * 设置额外的用户ID。
	 * 
	 * @param customUserId
	 *            额外的用户ID
	 */
	public void setCustomUserId(String customUserId) {
		this.customUserId = customUserId;
	}

	/**
	 * 展示全屏积分墙
	 * 
	 * @param context
	 *            上下文对象
	 */
	public void showOffersWall(Activity context) {
		// getDeviceIdentity must yield at least two elements: the first fills m_type and the
		// second imsi, w_type is the ordinal of FULL_SCREEN_WALL and ak the app key, which
		// String.format writes as the text null if init was never called.
		String[] deviceInfo = DeviceInfo.getDeviceIdentity(this.context);
		String url = String.format(
				Locale.getDefault(),
				"http://cw.offerwall.example/doc/wap/index.html?m_type=%s&imsi=%s&w_type=%s&ak=%s",
				deviceInfo[0], deviceInfo[1], WallType.FULL_SCREEN_WALL.ordinal(), appKey);
		// The dialog title comes from getWallKey, which may read LocalConfig.
		CreditDialog wallDialog = new CreditDialog(context, url, getWallKey());
		wallDialog.show();
		
		// Replaces any earlier reference without closing that earlier dialog.
		currentWall = wallDialog;
	}

	/**
	 * 展示悬浮窗，以默认尺寸
	 * 
	 * @param context
	 *            上下文对象
	 */
	public void showOffersWallDialog(Activity context) {
		String[] deviceInfo = DeviceInfo.getDeviceIdentity(this.context);
		String url = String.format(
				Locale.getDefault(),
				"http://cw.offerwall.example/doc/wap/index.html?m_type=%s&imsi=%s&w_type=%s&ak=%s",
				deviceInfo[0], deviceInfo[1], WallType.FULL_SCREEN_WALL.ordinal(), appKey);
		// Same URL as the full-screen wall, shown instead in a WallDialog at its default size.
		WallDialog wallDialog = new WallDialog(context, url, getWallKey());
		wallDialog.show();
		
		currentWall = wallDialog;
	}

	/**
	 * 展示悬浮窗，指定尺寸
	 * 
	 * @param context
	 *            上下文对象
	 * @param widthRatio
	 *            宽度占屏幕比
	 * @param heightRatio
	 *            高度占屏幕比
	 */
	public void showOffersWallDialog(Activity context, float widthRatio,
			float heightRatio) {
		String[] deviceInfo = DeviceInfo.getDeviceIdentity(this.context);
		String url = String.format(
				Locale.getDefault(),
				"http://cw.offerwall.example/doc/wap/index.html?m_type=%s&imsi=%s&w_type=%s&ak=%s",
				deviceInfo[0], deviceInfo[1], WallType.FULL_SCREEN_WALL.ordinal(), appKey);
		// This float overload and the int overload below differ only in which WallDialog
		// constructor they reach; Java picks this one for arguments such as 0.8f and 0.6f, and the
		// int one for 300 and 400.
		WallDialog wallDialog = new WallDialog(context, url, widthRatio, heightRatio, getWallKey());
		wallDialog.show();
		
		currentWall = wallDialog;
	}

	/**
	 * 展示悬浮窗，指定尺寸
	 * 
	 * @param context
	 *            上下文对象
	 * @param widthDp
	 *            指定宽度
	 * @param heightDp
	 *            指定高度
	 */
	public void showOffersWallDialog(Activity context, int widthDp, int heightDp) {
		String[] deviceInfo = DeviceInfo.getDeviceIdentity(this.context);
		String url = String.format(
				Locale.getDefault(),
				"http://cw.offerwall.example/doc/wap/index.html?m_type=%s&imsi=%s&w_type=%s&ak=%s",
				deviceInfo[0], deviceInfo[1], WallType.FULL_SCREEN_WALL.ordinal(), appKey);
		WallDialog wallDialog = new WallDialog(context, url, widthDp, heightDp, getWallKey());
		wallDialog.show();
		
		currentWall = wallDialog;
	}

}
