/*
 * Main screen of a signal "enhancer": it shows a two-part ring and a two-digit number built from
 * values in the xinhaog_enhance table, and it starts or cancels a staged enhancement run.
 * MyPhoneStateListener stores the latest signal reading in the static aus, and updateSignal turns
 * it into a level (getLevel) and then into randomized "normal" and "enhance" percentages
 * (getNormalMath, getEnhanceMath) that it saves. The Enhance button starts a worker thread
 * (runnable) that posts progress messages to mHandler; midway through, it marks enhancement open
 * and recomputes the stored values. At the end, mHandler redraws the ring through updateDvView.
 * Ring animations run on their own threads and re-enable the button by posting DV_FINISH.
 */
package com.mivinex.xinhaog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivinex.plugin.ad.view.MivinexAdView;
import com.mivinex.plugin.statistics.MivinexAgent;
import com.mivinex.xinhaog.db.DatabaseAdapter;
import com.mivinex.xinhaog.flow_monitor.FlowMonitorActivity;
import com.mivinex.xinhaog.flow_monitor.GprsRecordService;
import com.mivinex.xinhaog.flow_monitor.WifiRecordService;
import com.mivinex.xinhaog.hardware_accelerate.HardwareAccelerateActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

@SuppressLint("HandlerLeak")
public class MainActivity extends MyActivity implements View.OnClickListener{

	/**
	 * Message codes handled by mHandler; the gap between 3 and 10 has no effect, since only
	 * equality is tested.
	 */
	private static final int ENHANCE_SIGNAL = 0;
	private static final int ENHANCE_FINISH = 1;
	private static final int CHANGE_TXT = 2;
	private static final int CHANGE_TXT_ING = 3;
	private static final int UPDATE_DATA = 10;
	private static final int DV_FINISH = 11;

	/**
	 * Static so that the static setRedDotRemove can hide it from other screens; it is null until
	 * initView has run.
	 */
	private static ImageView ivRedDot;
	
	//IMAGEVIEW
	private ImageView ivHelp;
	private ImageView ivProgressState;
	private ImageView ivNumberFirst;
	private ImageView ivNumberSecond;
	private DefilateView dvNormal;
	private DefilateView dvEnhance;
	
	//TEXTVIEW
	private TextView tvHardwareAcceleration;
	private TextView tvFlowManagement;
	private TextView tvEnhanceSignal;
	private TextView tvState;
	
	//LINEARLAYOUT
	private LinearLayout llytCurrent;
	private LinearLayout llytState;

	private MivinexAdView adView;
	private Bitmap[] bmpNumbers;
	/**
	 * Written by the enhancement worker thread and read by mHandler on the main thread, so the
	 * handler shows whatever value the field holds when it runs. The initializer applies only to
	 * mRecordLevel; mRecordPercent also starts at zero as an int field.
	 */
	private int mRecordPercent,mRecordLevel = 0;
	/**
	 * Latest signal value written by the phone listener; static so the static updateSignal can
	 * read it without an activity instance.
	 */
	private static int aus;
	private static int old_aus = 0;
	private Context mContext;
	private static final String table = "xinhaog_enhance";
	MyPhoneStateListener myListener;
	TelephonyManager tel;
	/**
	 * Enhance value saved by closeEnhance just before it clears the table, so updateView(true) can
	 * shrink the ring from that width.
	 */
	private static int lastEnhance = 0;

	@SuppressWarnings("deprecation")
	@TargetApi(7)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_n);
		LogUtil.e("xh", "1111111111111111111");
		MivinexAgent.onCreate(this);
		LogUtil.e("xh", "22222222222222222");
		UmengUpdateAgent.update(this);
		SConfig.getInfo(this);
		LogUtil.e("xh", "33333333333333333");
		MivinexAdView.prepare(this, true);
		MivinexAdView.setNotifyIcon(MivinexAdView.NOTIFY_ICON_MODE_RANDOM, R.drawable.ic_push_1, R.drawable.ic_push_2, R.drawable.ic_push_3,
				R.drawable.ic_push_4, R.drawable.ic_push_5, R.drawable.ic_push_6, R.drawable.ic_push_7);
		MivinexAdView.loadPushAd(this);
		mContext = this;
		LogUtil.e("xh", "444444444444444444");
		// The listener is registered here and again in onResume; registering the same listener
		// again replaces its event mask, so it is not duplicated.
		myListener = new MyPhoneStateListener();
		tel = (TelephonyManager)this. getSystemService(Context.TELEPHONY_SERVICE);
		tel.listen(myListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		LogUtil.e("xh", "55555555555555555");
		initView();
		LogUtil.e("xh", "66666666666666666666");
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Must run before any handler message or onResume code touches these views, because they all
	 * dereference these fields.
	 */
	public void initView(){
		ivHelp = (ImageView) findViewById(R.id.iv_help);
		dvNormal = (DefilateView) findViewById(R.id.defilate_normal);
		dvEnhance = (DefilateView) findViewById(R.id.defilate_enhance);
		ivNumberFirst = (ImageView) findViewById(R.id.iv_number_first);
		ivNumberSecond = (ImageView) findViewById(R.id.iv_number_second);
		llytCurrent = (LinearLayout) findViewById(R.id.llyt_current_signal);
		llytState = (LinearLayout) findViewById(R.id.llyt_enhance_state);
		tvState = (TextView) findViewById(R.id.tv_enhance_state);
		ivProgressState = (ImageView) findViewById(R.id.iv_progress_blue);
		tvEnhanceSignal = (TextView) findViewById(R.id.tv_enhance);
		tvHardwareAcceleration = (TextView) findViewById(R.id.tv_hardware);
		ivRedDot =  (ImageView) findViewById(R.id.iv_red_dot);
		tvFlowManagement = (TextView) findViewById(R.id.tv_flow);
		
		ivHelp.setOnClickListener(this);
		tvEnhanceSignal.setOnClickListener(this);
		tvHardwareAcceleration.setOnClickListener(this);
		tvFlowManagement.setOnClickListener(this);
		
		llytCurrent.setVisibility(View.VISIBLE);
		llytState.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops signal updates while the screen is hidden; onResume registers the listener again.
		tel.listen(myListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(7)
	@Override
	protected void onResume() {
		super.onResume();
		tel.listen(myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// An empty link mode means no connection, so both traffic services are only told to
		// update. For GPRS or WIFI, the matching service is started only if its static started
		// flag is still false.
		String linkMode = Tools.getAPNType(this);
		if(linkMode.equals("")){
			GprsRecordService.update(this);
			WifiRecordService.update(this);
		}else if(linkMode.equals("GPRS")){
			if(!GprsRecordService.hadStartGprs){
				startService(new Intent("com.mivinex.xinhaog.gprs_service").setPackage(getPackageName()));
			}
		}else if(linkMode.equals("WIFI")){
			if(!WifiRecordService.hadStartWifi){
				startService(new Intent("com.mivinex.xinhaog.wifi_service").setPackage(getPackageName()));
			}
		}
		// Posted rather than called, so updateView runs after onResume returns, on the main
		// looper.
		mHandler.sendEmptyMessage(UPDATE_DATA);
		int year;
		int month;
		int day;
		// State 0 always shows the red dot and state 1 always hides it; any other state decides by
		// comparing today's date with a fixed calendar day.
		int adwallState = HardwareAccelerateActivity.getAdwallState(mContext);
		LogUtil.e("xh", "adwallState======>" + adwallState);
		if(adwallState == 0){
			ivRedDot.setVisibility(View.VISIBLE);
		}else if(adwallState == 1){
			ivRedDot.setVisibility(View.INVISIBLE);
		}else{
			year = Tools.getYear();
			day = Tools.getDay();
			month = Tools.getMonth();
			if(year < 2014){
				ivRedDot.setVisibility(View.INVISIBLE);
			}else{
				if(year == 2014 && month < 1){
					ivRedDot.setVisibility(View.INVISIBLE);
				}else if(year == 2014 && month == 1 && day < 4){
					ivRedDot.setVisibility(View.INVISIBLE);
				}else{
					ivRedDot.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Relies on initView having already set ivRedDot.
	 */
	public static void setRedDotRemove(){
		ivRedDot.setVisibility(View.INVISIBLE);
	}

	/**
	 * Status lines shown during enhancement, indexed by mRecordLevel from 0 to 6; the worker
	 * thread forces the last entry when it finishes.
	 */
	private String[] titles = {"正在初始化应用程序...","无线模块的校准...","Starting radio module...","Starting optimization...","Choosing best station...","Checking Network connection...","您已获得更好的链接！"};
	/**
	 * Reads the stored values and redraws the number and the ring. hadEnhance is true only right
	 * after the user cancels enhancement, so the enhance arc shrinks from lastEnhance instead of
	 * growing.
	 */
	public void updateView(boolean hadEnhance){
		DatabaseAdapter dbadapter = new DatabaseAdapter(mContext);
		int normal = dbadapter.queryInt(table, "normal");
		LogUtil.i("xh", "normal======>" + normal);
		// A negative normal value forces a fresh computation from the current signal, and the
		// value is then read again.
		if(normal < 0){
			updateSignal(mContext,true);
			normal = dbadapter.queryInt(table, "normal");
		}
		int open = dbadapter.queryInt(table, "open");
		int enhance = dbadapter.queryInt(table, "enhance");
		dbadapter.close();
		// While enhancement is open, the button shows its pressed icon and is made unclickable;
		// DV_FINISH makes it clickable again when the ring animation ends.
		if(open > 0){
			Drawable drawable = getResources().getDrawable(R.drawable.ic_enhance_p);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tvEnhanceSignal.setClickable(false);
			tvEnhanceSignal.setCompoundDrawables(null, drawable, null, null);
		}else{
			Drawable drawable = getResources().getDrawable(R.drawable.ic_enhance_n);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tvEnhanceSignal.setCompoundDrawables(null, drawable, null, null);
		}
		// The number always shows normal plus enhance, whichever ring animation is chosen.
		setNumBmp(normal,enhance);
		LogUtil.i("xh", "open======>" + open);
		// After a cancel (open is 0, hadEnhance is true), flag 2 animates the enhance arc
		// shrinking. Otherwise flag 0 draws the normal arc and then grows any enhance arc.
		if(open == 0){
			if(hadEnhance){
				LogUtil.i("xh", "2  normal======>" + normal);
				LogUtil.i("xh", "2  lastEnhance======>" + lastEnhance);
				setDefilateView(2,normal,lastEnhance);
			}else{
				LogUtil.i("xh", "enhance======>" + enhance);
				setDefilateView(0,normal,enhance);
			}
		}else{
			LogUtil.i("xh", "enhance======>" + enhance);
			setDefilateView(0,normal,enhance);
		}
	}

	/**
	 * Shows the sum as two digit images, capped at 99. For example, 64 + 23 = 87 shows 8 and 7,
	 * and 80 + 30 = 110 shows 9 and 9.
	 */
	public void setNumBmp(int normal,int enhance){
		int i = normal + enhance;
		if(i >= 100){
			i = 99;
		}
		//显示数字
		int n1 = i / 10;
		// The tens digit is i / 10 and the ones digit is i % 10, so both index the ten-entry
		// bitmap array; this assumes the sum is not negative.
		int n2 = i % 10;
		// The digit images are rebuilt on every call and replace the previous array.
		getNumBmps();
		Bitmap bmpFirst = bmpNumbers[n1];
		Bitmap bmpSecond = bmpNumbers[n2];
		ivNumberFirst.setImageBitmap(bmpFirst);
		ivNumberSecond.setImageBitmap(bmpSecond);
	}
	
	/**
	 * Animates the ring on a new thread so the sleeps do not block the UI. Flag 0 clears the
	 * enhance arc, grows the normal arc in ten steps and then grows the enhance arc; flag 1 grows
	 * only the enhance arc; flag 2 shrinks it.
	 */
	public void setDefilateView(final int flag,final int normal,final int enhance){
		new Thread(new Runnable() {
			@Override
			public void run() {
				//0： 全部退待增强，1：直接到增强，2：从增强到正常
				if(flag == 0){
					// Angles use integer percent arithmetic. For example, normal 50 gives 50 * 360
					// / 100 = 180 degrees, reached in ten 18-degree steps about 100 ms apart.
					float start_n = -90;
					// The product is computed in int before it is converted to float, so the
					// fraction is dropped: normal 33 gives 11880 / 100 = 118.
					float toDegree_n = normal * 360 / 100;
					float degree_n = 0;
					dvEnhance.initView(0, 0, Color.parseColor("#fd5144"));
					for (int i = 0; i < 10; i++) {
						// With a target of 0 degrees this is true at once, and run returns before
						// the enhance arc or the DV_FINISH message.
						if(degree_n >= toDegree_n){
							return;
						}
						degree_n += toDegree_n / 10;
						dvNormal.initView(start_n, degree_n, Color.parseColor("#55F15C"));
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The enhance arc is drawn only when there is some enhancement to show.
					if(enhance > 0){
						setEnhanceDv(true,normal,enhance);
					}
				}else if(flag == 1){
					setEnhanceDv(true,normal,enhance);
				}else if(flag == 2){
					setEnhanceDv(false,normal,enhance);
				}
				// Tells the main thread that the animation ended, so the Enhance button can be
				// clicked again.
				mHandler.sendEmptyMessage(DV_FINISH);
			}
		}).start();
	}
	
	/**
	 * Draws the enhance arc starting where the normal arc ends, growing it in ten steps or
	 * shrinking it to zero over about one second.
	 */
	public void setEnhanceDv(boolean isClockwise,int normal,int enhance){
		//显示增强
		float start_e = normal * 360 / 100 - 90;
		float toDegree_e = enhance * 360 / 100;
		// Each step adds a tenth of the target. The check uses strict >, so a target of 0 still
		// runs all ten steps at zero width.
		if(isClockwise){
			float degree_e = 0;
			for (int i = 0; i < 10; i++) {
				if(degree_e > toDegree_e){
					return;
				}
				degree_e += toDegree_e / 10;
				dvEnhance.initView(start_e, degree_e, Color.parseColor("#EE7204"));
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Starts at full width and takes a tenth off per step; the color matches the one flag
			// 0 uses to clear the arc.
			float degree_e = toDegree_e;
			for (int i = 0; i < 10; i++) {
				if(degree_e <= 0){
					return;
				}
				degree_e -= toDegree_e / 10;
				dvEnhance.initView(start_e, degree_e, Color.parseColor("#fd5144"));
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Recomputes and stores the normal and enhance values from the current aus. It does this
	 * always when must is true, and otherwise only when aus differs from the stored auslevel.
	 * Enhance stays 0 unless the stored open flag is positive.
	 */
	public static void updateSignal(Context context,boolean must){
		DatabaseAdapter adapter = new DatabaseAdapter(context);
		int open = adapter.queryInt(table, "open");
		int hardware = adapter.queryInt(table, "hardware");
		old_aus = adapter.queryInt(table, "auslevel");
		LogUtil.i("xh", "old_aus=======>" + old_aus);
		// Both branches do the same computation and writes; only the condition for running them
		// differs.
		if(must){//强制刷新数据
			LogUtil.i("xh", "getLevel===>" + getLevel(aus));
			int normal = getNormalMath(getLevel(aus));
			int enhance = 0;
			if(open > 0){
				enhance = getEnhanceMath(getLevel(aus),hardware,open);
			}
			if(normal < 0){
				normal = 0;
			}
			if(enhance < 0){
				enhance = 0;
			}
			LogUtil.i("xh", "normal=======>" + normal);
			LogUtil.i("xh", "enhance=======>" + enhance);
			adapter.update(table, "auslevel", aus);
			adapter.update(table, "normal", normal);
			adapter.update(table, "enhance", enhance);
		}else{
			// Storing aus as auslevel means the next call without force skips work until the
			// signal value changes.
			if(old_aus != aus){//需要刷新数据
				LogUtil.i("xh", "getLevel===>" + getLevel(aus));
				int normal = getNormalMath(getLevel(aus));
				int enhance = 0;
				if(open > 0){
					enhance = getEnhanceMath(getLevel(aus),hardware,open);
				}
				if(normal < 0){
					normal = 0;
				}
				if(enhance < 0){
					enhance = 0;
				}
				LogUtil.i("xh", "normal=======>" + normal);
				LogUtil.i("xh", "enhance=======>" + enhance);
				adapter.update(table, "auslevel", aus);
				adapter.update(table, "normal", normal);
				adapter.update(table, "enhance", enhance);
			}
		}
		adapter.close();
	}
	
	/**
	 * Maps the signal value to a level from 0 to 5 in bands of five: 22 gives 4, and anything from
	 * 25 upward (clamped to 33) gives 5. Negative values match no branch and stay at level 0.
	 */
	public static int getLevel(int aus){
		Log.i("xh", "getLevel aus===>" +aus);
		int level = 0;
		// Changes only the local copy of the parameter; the static field is not touched.
		if(aus >= 33){
			aus=33;
		}
		if(aus >= 25 && aus <= 33){
			level = 5;
		}else if((aus >= 20) && (aus < 25)){
			level = 4;
		}else if((aus >= 15) && (aus < 20)){
			level = 3;
		}else if((aus >= 10) && (aus < 15)){
			level = 2;
		}else if((aus >= 5) && (aus < 10)){
			level = 1;
		}else if((aus >= 0) && (aus < 5)){
			level = 0;
		}
		return level;
	}
	
	/**
	 * Picks a random normal percentage from a band that rises with the level, using
	 * Tools.getRandom with the listed bounds. A level outside 0 to 5 returns 0.
	 */
	public static final int getNormalMath(int curLevel){
		int NORMAL = 0;
		switch(curLevel){
		case 0:
			NORMAL = Tools.getRandom(10, 15);
			break;
		case 1:
			NORMAL = Tools.getRandom(16, 27);
			break;
		case 2:
			NORMAL = Tools.getRandom(28, 39);
			break;
		case 3:
			NORMAL = Tools.getRandom(40, 51);
			break;
		case 4:
			NORMAL = Tools.getRandom(52, 63);
			break;
		case 5:
			NORMAL = Tools.getRandom(64, 75);
			break;
		}
		return NORMAL;
	}
	
	/**
	 * Picks a random enhance percentage. The higher bands apply only when hardware is 1 and open
	 * is 2, which is the state the worker thread writes when hardware is 1.
	 */
	public static final int getEnhanceMath(int curLevel,int hardware,int open){
		int enhance = 0;
		switch(curLevel){
		case 0:
			// Levels 0 to 2 share the same bands, and levels 3 and 4 share theirs; only level 5
			// with hardware gives a lower band.
			if(hardware == 1 && open == 2){
				enhance = Tools.getRandom(25, 30);
			}else{
				enhance = Tools.getRandom(15, 20);
			}
			break;
		case 1:
			if(hardware == 1 && open == 2){
				enhance = Tools.getRandom(25, 30);
			}else{
				enhance = Tools.getRandom(15, 20);
			}
			break;
		case 2:
			if(hardware == 1 && open == 2){
				enhance = Tools.getRandom(25, 30);
			}else{
				enhance = Tools.getRandom(15, 20);
			}
			break;
		case 3:
			if(hardware == 1 && open == 2){
				enhance = Tools.getRandom(20, 25);
			}else{
				enhance = Tools.getRandom(13, 18);
			}
			break;
		case 4:
			if(hardware == 1 && open == 2){
				enhance = Tools.getRandom(20, 25);
			}else{
				enhance = Tools.getRandom(13, 18);
			}
			break;
		case 5:
			if(hardware == 1 && open == 2){
				enhance = Tools.getRandom(15, 20);
			}else{
				enhance = Tools.getRandom(13, 18);
			}
			break;
		}
		return enhance;
	}

	/**
	 * Converts each signal update into the single value stored in aus and reads the network type
	 * through the tel field of the enclosing activity.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@SuppressLint("NewApi")
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int asu = 0;
			int dbm = 0;
			int type = tel.getNetworkType();
			Log.i("xh","网络类型======》" + type);
			Log.i("xh","2G或者是3G==>" + signalStrength.isGsm());
			// For GSM, the raw reading is treated as the value to store, and asu is derived from
			// it only for logging; for example, a raw 20 gives an asu of 27.
			if(signalStrength.isGsm()){
				Log.i("xh","信号强度==>" + signalStrength.getGsmSignalStrength());
				// A raw 99 stores (99 + 113) / 2 = 106, which getLevel then clamps to level 5.
				if(signalStrength.getGsmSignalStrength() == 99){
					asu = signalStrength.getGsmSignalStrength();
					dbm = (asu + 113) /2;
				}else{
					dbm = signalStrength.getGsmSignalStrength();
					asu = dbm * 2 - 113;
				}
				Log.i("xh","移动2G信号强度" + asu);
			}else{
				// Only UMTS/HSDPA and EVDO-0/EVDO-A read a dBm value; any other non-GSM type
				// leaves asu at 0, which stores (0 + 113) / 2 = 56.
				if(type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_HSDPA){
					dbm = signalStrength.getCdmaDbm();
					asu = dbm;
					Log.i("xh","联通3G信号强度" + asu);
				}else if(type == TelephonyManager.NETWORK_TYPE_EVDO_0 || type == TelephonyManager.NETWORK_TYPE_EVDO_A){
					dbm = signalStrength.getEvdoDbm();
					asu = dbm;
					Log.i("xh","电信3G信号强度" + asu);
				}
				// Converts dBm into the stored value: -85 dBm gives (-85 + 113) / 2 = 14, which is
				// level 2.
				dbm = (asu + 113) / 2;
			}
			// The value is only stored here; it is read the next time updateSignal runs.
			aus = dbm;
			LogUtil.i("xh", "aus======>" + aus);
		}
	};
	
	/**
	 * Enhancement worker thread: it runs the progress bar from 1 to 100 with varying delays, moves
	 * the status text at fixed percentages, and writes the open flag partway through. Only
	 * mHandler touches the views.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			mRecordPercent = 0;
			mRecordLevel = 0;
			mHandler.sendEmptyMessage(CHANGE_TXT_ING);
			int r = 0;
			// The delay for each step depends on the current percent, so step 2 pauses for one
			// second and the step at 49 pauses for half a second.
			while (r < 100) {
				int a = 80;
				if(mRecordPercent < 2){
					a = 10;
				}else if(mRecordPercent < 3){
					a = 1000;
				}else if(mRecordPercent < 20){
					a = 80;
				}else if(mRecordPercent < 30){
					a = 60;
				}else if(mRecordPercent < 49){
					a = 100;
				}else if(mRecordPercent < 50){
					a = 500;
				}else if(mRecordPercent < 65){
					a = 70;
				}else if(mRecordPercent < 100){
					a = 60;
				}
				// These five percentages move mRecordLevel from 0 to 5, keeping it inside the
				// titles array until the final entry is set below.
				if(mRecordPercent == 20 || mRecordPercent == 38 || mRecordPercent == 49 || mRecordPercent == 60 || mRecordPercent == 85){
					mRecordLevel++;
					mHandler.sendEmptyMessage(CHANGE_TXT_ING);
				}
				mRecordPercent++;
				mHandler.sendEmptyMessage(CHANGE_TXT);
				r++;
				try {
					Thread.sleep(a);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After 51 steps, enhancement is marked open (2 if hardware is 1, otherwise 1)
				// before updateSignal is forced, so getEnhanceMath sees the new flag.
				if(r == 51){
					DatabaseAdapter dbAdapter = new DatabaseAdapter(mContext);
					int hardare = dbAdapter.queryInt(table, "hardware");
					if(hardare == 1){
						dbAdapter.update(table, "open", 2);
					}else{
						dbAdapter.update(table, "open", 1);
					}
					dbAdapter.close();
					updateSignal(mContext,true);
				}
			}
			// The last title is set only after the loop, so the final message appears after the
			// bar fills and stays for one second before ENHANCE_FINISH.
			mRecordLevel = titles.length - 1;
			mHandler.sendEmptyMessage(CHANGE_TXT_ING);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(ENHANCE_FINISH);
		}
	};
	
	/**
	 * Created on the main thread with the activity, so every case runs on the UI thread even when
	 * the message comes from a worker or animation thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int wid_bg = 0;
			Bitmap bm_g = null;
			switch(msg.what){
			case ENHANCE_SIGNAL:
				initProgressView();
				break;
			case ENHANCE_FINISH:
				updateDvView();
				llytCurrent.setVisibility(View.VISIBLE);
				llytState.setVisibility(View.GONE);
				break;
			case CHANGE_TXT:
				// The bar is a left crop of the full blue bitmap. For example, a 400-pixel image
				// at 25 percent shows 25 * 400 / 100 = 100 pixels; the resource is decoded on
				// every message.
				Bitmap bm_bgBlue = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_blue);
				wid_bg = bm_bgBlue.getWidth();
				// The cap keeps the crop inside the source bitmap if the percent ever goes above
				// 100.
				int len = mRecordPercent * wid_bg / 100;
				if(len > wid_bg){
					len = wid_bg;
				}
				bm_g = Bitmap.createBitmap(bm_bgBlue, 0, 0, len, bm_bgBlue.getHeight());
				ivProgressState.setImageBitmap(bm_g);
				break;
			case CHANGE_TXT_ING:
				tvState.setText(titles[mRecordLevel]);
				break;
			case UPDATE_DATA:
				updateView(false);
				break;
			case DV_FINISH:
				tvEnhanceSignal.setClickable(true);
				break;
			}
		}
	};
	
	/**
	 * Slices the ic_number strip into ten equal-width images for digits 0 to 9, in order from left
	 * to right.
	 */
	private void getNumBmps(){
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_number);
		bmpNumbers = new Bitmap[10];
		int wid = bmp.getWidth() / 10;
		LogUtil.i("xh", "bmp.getWidth()===>" + bmp.getWidth());
		for (int i = 0; i < bmpNumbers.length; i++) {
			// Digit 9 is taken flush with the right edge, so extra pixels left by the integer
			// division fall before it instead of being cut off.
			if(i == 9){
				bmpNumbers[i] = Bitmap.createBitmap(bmp, bmp.getWidth() - wid, 0, wid, bmp.getHeight());
			}else{
				LogUtil.i("xh", "width * i===>" + wid * i);
				LogUtil.i("xh", "width ===>" + wid);
				bmpNumbers[i] = Bitmap.createBitmap(bmp, wid * i, 0, wid, bmp.getHeight());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_help:
			FeedbackAgent agent=new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		// The stored open flag decides the action. When it is 0, the progress view is shown and
		// the button is disabled until the animation ends; otherwise enhancement is closed and the
		// ring shrinks back.
		case R.id.tv_enhance:
			DatabaseAdapter adapter = new DatabaseAdapter(mContext);
			int open = adapter.queryInt(table, "open");
			LogUtil.i("xh", "tv_enhance  open===>" + open);
			// Only the pressed icon and the handler message are set here; the worker thread writes
			// the open flag later.
			if(open == 0){
				llytCurrent.setVisibility(View.GONE);
				llytState.setVisibility(View.VISIBLE);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_enhance_p);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tvEnhanceSignal.setCompoundDrawables(null, drawable, null, null);
				tvEnhanceSignal.setClickable(false);
				mHandler.sendEmptyMessage(ENHANCE_SIGNAL);
			}else{
				// closeEnhance must run before updateView(true), so lastEnhance holds the old
				// value and the table reads open as 0.
				Drawable drawable = getResources().getDrawable(R.drawable.ic_enhance_n);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tvEnhanceSignal.setCompoundDrawables(null, drawable, null, null);
				closeEnhance(mContext);
				updateView(true);
			}
			adapter.close();
			break;
		case R.id.tv_hardware:
			Intent intent_hardware = new Intent();
			intent_hardware.setClass(this, HardwareAccelerateActivity.class);
			startActivity(intent_hardware);
			break;
		case R.id.tv_flow:
			Intent intent_flow = new Intent();
			intent_flow.setClass(this, FlowMonitorActivity.class);
			startActivity(intent_flow);
			break;
		}
	}

	/**
	 * Each call starts a new worker thread; the button is disabled while a run is in progress.
	 */
	public void initProgressView(){
		Thread thrad = new Thread(runnable);
		thrad.start();
	}
	
	/**
	 * Called when the run finishes. It reads the values the worker stored and runs the full flag 0
	 * animation, so the normal arc is drawn again before the enhance arc grows.
	 */
	public void updateDvView(){
		DatabaseAdapter dbAdapter = new DatabaseAdapter(mContext);
		int normal = dbAdapter.queryInt(table, "normal");
		int enhance = dbAdapter.queryInt(table, "enhance");
		int open = dbAdapter.queryInt(table, "open");
		dbAdapter.close();
		LogUtil.i("xh", "FINISH open===>" + open);
		LogUtil.i("xh", "FINISH normal===>" + normal);
		LogUtil.i("xh", "FINISH enhance===>" + enhance);
		setDefilateView(0, normal, enhance);
		setNumBmp(normal,enhance);
	}
	
	/**
	 * Saves the current enhance value into lastEnhance before zeroing both open and enhance, so
	 * the value survives for the shrink animation.
	 */
	public static void closeEnhance(Context context){
		DatabaseAdapter adapter = new DatabaseAdapter(context);
		int enhance = adapter.queryInt(table, "enhance");
		lastEnhance = enhance;
		adapter.update(table, "open", 0);
		adapter.update(table, "enhance", 0);
		adapter.close();
	}
}
