/*
 * Manages the user's credit balance: awardCredits and spendCredits build a packet with the custom
 * user id from OffersManager and post it through the shared RequestManager, and their listeners
 * write the returned balance to LocalConfig, which queryCredits reads without any network call.
 * Failed posts are stored by the error listeners in AwardCreditsCache or SpendCreditsCache, and
 * sendOfflineCredits, called from OffersManager.onStart, resends every cached packet. One instance
 * per process is held in a static field and bound to the application context.
 */
package com.mivinex.plugin.credit;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.network.json.ParsingJsonRequest;
import com.mivinex.plugin.credit.cache.AwardCreditsCache;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.SpendCreditsCache;
import com.mivinex.plugin.credit.model.vo.AwardPacket;
import com.mivinex.plugin.credit.model.vo.ScorePacket;
import com.mivinex.plugin.credit.volley.RequestManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 该类包括加减积分等与积分有关的操作
 * 
 */
public class CreditsManager {

	/**
	 * Created lazily by getInstance and, being private and assigned nowhere else, never reset, so
	 * unlike OffersManager it lives for the whole process.
	 */
	private static CreditsManager sInstance = null;
	/**
	 * Application context, so the singleton does not keep an Activity alive; the listeners read it
	 * through this package-visible field.
	 */
	Context context = null;
	

	/**
	 * 获取SDK实例
	 * 
	 * @param context
	 *            上下文对象
	 * @return CreditsManager
	 */
	public synchronized static CreditsManager getInstance(Context context) {
		// Checked before the constructor because the constructor calls getApplicationContext on
		// it; the check also runs when the instance already exists.
		if (context == null) {
			throw new NullPointerException("context is null.");
		}
		if (sInstance == null) {
			sInstance = new CreditsManager(context);
		}
		return sInstance;
	}

	private CreditsManager(Context context) {
		super();
		this.context = context.getApplicationContext();
	}

	/**
	 * 增加积分。接口请求失败时，缓存积分数据，由sendOfflineCredits重发积分请求。
	 * 
	 * @param points
	 *            需要增加的积分数
	 */
	public void awardCredits(int points) {
		// Reads the id from the OffersManager singleton, creating it if needed; the id is whatever
		// setCustomUserId last stored, null by default.
		String customUserId = OffersManager.getInstance(context)
				.getCustomUserId();
		AwardPacket awardPacket = new AwardPacket(context, points,customUserId);
		JSONObject awardJs = awardPacket.toJson();

		sendAwardRequest(awardJs);
	}

	/**
	 * 积分增加的系统通知开关，当前未实现，调用无效果。
	 * 
	 * @param enabled
	 *            true:开启；false:关闭。
	 */
	public void setEnableCreditsAddNotification(boolean enabled) {

	}

	/**
	 * 判断是否开启积分增加的系统通知，始终返回false。
	 * 
	 * @return true:开启；false:关闭。
	 */
	public boolean isEnableCreditsAddNotification() {

		return false;
	}

	/**
	 * 积分增加的Toast浮层提示开关，当前未实现，调用无效果。
	 * 
	 * @param enabled
	 *            true:开启；false:关闭。
	 */
	public void setEnableCreditsAddToast(boolean enabled) {

	}

	/**
	 * 判断是否开启积分增加的Toast浮层提示，始终返回false。
	 * 
	 * @return true:开启；false:关闭。
	 */
	public boolean isEnableCreditsAddToast() {

		return false;
	}

	/**
	 * 查询本地记录的当前用户积分数。
	 * 
	 * @return 用户剩余积分数
	 */
	public int queryCredits() {
		// Only the locally stored value is returned; it changes when an award, spend, query or
		// offline-notify reply with an accepted RC writes its RMS value.
		LocalConfig localConfig = LocalConfig.getInstance(context);
		return localConfig.getScore();
	}

	/**
	 * 发送异常积分信息。调用awardCredits或spendCredits接口时，如果失败则会将积分信息写入缓存。
	 * OffersManager.onStart会调用此方法发送这些离线的失败的积分。
	 */
	public void sendOfflineCredits() {
		// Any exception while reading either cache or sending is printed and swallowed, so
		// OffersManager.onStart carries on after this call.
		try {
			ArrayList<JSONObject> awardCredits = AwardCreditsCache
					.getInstance(context).getAllItems();
			// Award packets are resent before spend packets; each resend goes through
			// sendAwardRequest with new listeners bound to that packet.
			if (null != awardCredits && awardCredits.size() > 0) {
				for (JSONObject js : awardCredits) {
					if(null != js){
						sendAwardRequest(js);
					}
				}

			}
			ArrayList<JSONObject> spendCredits = SpendCreditsCache.getInstance(
					context).getAllItems();
			if (null != spendCredits && spendCredits.size() > 0) {
				for (JSONObject js : spendCredits) {
					Logger.error("sendOfflineCredits", "packet==>" + js);
					if(null != js){
						sendSpendRequest(js);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the award packet with 3 retries; Volley's DefaultRetryPolicy adds timeout times
	 * multiplier on each retry, so with 1.0 a starting timeout of 2500 ms becomes 5000, 10000 and
	 * 20000 ms. Both listeners get the same packet so either outcome can update the cache for it.
	 */
	private void sendAwardRequest(JSONObject js) {
		String url = "http://cw.offerwall.example/doc/service/up/award.json";
		ParsingJsonRequest jsonRequest = new ParsingJsonRequest(Method.POST,
				url, js, new AwardResponseListener(this, js),
				new AwardErrorListener(this, js));
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(jsonRequest
				.getRetryPolicy().getCurrentTimeout(), 3, 1.0f));
		RequestManager requestManager = RequestManager.getInstance(context);
		requestManager.addRequest(jsonRequest, "AwardRequest");
	}

	/**
	 * 减掉指定用户积分。接口请求失败时，缓存积分数据，由sendOfflineCredits重发积分请求。
	 * 
	 * @param points
	 *            需要减去的积分数
	 */
	public void spendCredits(int points) {
		String customUserId = OffersManager.getInstance(context)
				.getCustomUserId();
		ScorePacket scorePacket = new ScorePacket(context, points,customUserId);
		JSONObject js = scorePacket.toJson();

		sendSpendRequest(js);

	}

	/**
	 * Mirror of sendAwardRequest for the spend endpoint, with the same retry settings and
	 * listeners backed by SpendCreditsCache.
	 */
	private void sendSpendRequest(JSONObject js) {
		String url = "http://cw.offerwall.example/doc/service/up/spend.json";
		ParsingJsonRequest jsonRequest = new ParsingJsonRequest(Method.POST,
				url, js, new SpendResponseListener(this, js),
				new SpendErrorListener(this, js));
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(jsonRequest
				.getRetryPolicy().getCurrentTimeout(), 3, 1.0f));
		RequestManager requestManager = RequestManager.getInstance(context);
		requestManager.addRequest(jsonRequest, "SpendRequest");
	}

}
