/*
 * Runs one screen that puts a timed 3G "acceleration" text animation behind an offers-wall credit
 * campaign and keeps its progress in storage. onCreate reads the adwall flag from DatabaseAdapter
 * (0 or less, 100, or 1) and the ad_action preference. From them it picks the campaign spinner,
 * the credit-collection panel or the plain accelerate button. checkScore is the one place that
 * spends credits and marks the campaign finished. Pressing the accelerate button starts a worker
 * thread that writes progress strings into fields and posts message codes to the UI-thread
 * handler. The handler renders that text and, on finish, stores hardware state 1 and counts down
 * back to MainActivity.
 */
package com.mivinex.xinhaog.hardware_accelerate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivinex.plugin.credit.CreditsManager;
import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.xinhaog.MainActivity;
import com.mivinex.xinhaog.MyActivity;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

public class HardwareAccelerateActivity extends MyActivity {

	/** 核心标示类的名字 */
	private static final String TAG = HardwareAccelerateActivity.class.getName();
	
	/** 按钮的背景 */
	private static final int BUTTON_STATE = R.drawable.bg_btn_hardware;
	/**
	 * Grey background used while acceleration runs and the button is disabled; update puts
	 * BUTTON_STATE back.
	 */
	private static final int BUTTON_STATE_OFF = R.drawable.bg_btn_hardware_off;
	/** 按钮的显示 */
	private static final String[] mBtnText = {"硬件加速", "已加速", "正在加速..."};
	/** 延迟重启 */
	private static final int RESTART_TIME = 10;
	/** 更新进度条的延时时间(毫秒) */
	private static final long SLEEP_TIME = 30;
	
	/** 动画进度显示表 */
	private static final String[] mProgram = {
		"Getting 3G module info",
		"Checking 3G drive info",
		"Loading 3G driver",
		"Optimizing 3G settings",
		"Accelerating 3G module",
		"Complete..."
	};
	/** 动画进度最小值，数组和mProgram一一对应 */
	private static final int[] mRandomMin = {2, 1, 1, 1, 1};
	/** 动画进度最大值，数组和mProgram一一对应 */
	private static final int[] mRandomMax = {3, 8, 2, 7, 2};
	/** Handler所用的变量的定义 */
	private static final int HANDLER_UPDATE_PROGRAM = 100;
	/**
	 * Message codes for the handler; the countdown uses the literal 10 instead of a named
	 * constant.
	 */
	private static final int HANDLER_UPDATE_PRECENT = 101;
	private static final int HANDLER_UPDATE_FINISH = 200;
	public static final int AD_ACTION_TIME = 360000000;
	/** 是否执行广告活动的开始日期，数值 */
	public static final int AD_START_YEAR = 2014;
	public static final int AD_START_MONTH = 1;
	public static final int AD_START_DAY = 4;
	
	/** 硬件加速的状态，未加速为0，已加速为1 */
	private int mHardwareState;
	private String mCurProgram;
	private String mCurPercent;
	private String mTempPercent;
	
	/** 界面组件 */
	private LinearLayout llytHardware;
	private LinearLayout llytFirst;
	private LinearLayout llyt_finish_s;
	private ImageView ivRobot;
	private ImageView ivHome;
	private TextView tvProgram;
	private TextView tvPercent;
	private TextView tvTime;
	private Button btnHardware;
	private Button btnFirst;
	private RelativeLayout rlytFinishHw;
	private Handler handler;
	/**
	 * Countdown start value: the handler shows 3, 2, 1 and 0 seconds one second apart, and starts
	 * MainActivity in the same call that shows 0.
	 */
	private int restartTime = 3;
	// 前期活动参数
	private RelativeLayout rlytAdwall;
	private RelativeLayout rlytMsg;
	private View vFirst;
	//===================================================
	//活动流程定义
	//:::::::::::::::::::::::::::::::::::::::::::::::::::
	//		先从免激活开始哦
	//===================================================
	//======================
	//用户积分兑换变量
	private static int standardScore = 100;
	/**
	 * Stays 0 unless btn100 or onResume sets it, and that value decides which panel checkScore
	 * hides.
	 */
	private int mAdAction;	//活动状态：0初始，100是免激活加硬件加速，500仅仅是硬件加速
	private RelativeLayout rlytAction;
	private RelativeLayout rlytMsg2;
	private Button btn100;
	//======================
	//积分墙变量
	private OffersManager manager = null;
	private static final String APPKEY = "YOUR_APP_KEY";
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hardware_accelerate);
		
		//ctl积分组件
		manager = OffersManager.getInstance(this);
		// The manager is initialised and started here and released in onDestroy, so each activity
		// instance owns one started manager.
		manager.setCustomUserId("appuser2013");
		manager.init(APPKEY,   //申请的sid
				"YOUR_APP_SECRET",   //申请的secret
						"金币",  //自自定义
						false);  
		manager.onStart();

		//加载界面组件
		ivHome = (ImageView) findViewById(R.id.iv_home);
		ivHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HardwareAccelerateActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
		llytHardware = (LinearLayout) findViewById(R.id.llyt_hardware);
		ivRobot = (ImageView) findViewById(R.id.iv_robot);
		tvProgram = (TextView) findViewById(R.id.tv_program);
		tvPercent = (TextView) findViewById(R.id.tv_percent);
		rlytFinishHw = (RelativeLayout) findViewById(R.id.rlyt_finish_hardware);
		llyt_finish_s = (LinearLayout) findViewById(R.id.llyt_finish_hardware_s);
		tvTime = (TextView) findViewById(R.id.tv_s_time);
		
		//广告活动初始
		rlytAdwall = (RelativeLayout) findViewById(R.id.rlyt_adwall);
		rlytAdwall.setVisibility(View.GONE);
		rlytMsg = (RelativeLayout) findViewById(R.id.rlyt_msg);
		rlytMsg.setVisibility(View.GONE);
		rlytMsg2 = (RelativeLayout) findViewById(R.id.rlyt_msg2);
		rlytMsg2.setVisibility(View.GONE);
		
		llytFirst = (LinearLayout) findViewById(R.id.llyt_first);
		btnFirst = (Button) findViewById(R.id.btn_first);
		btnFirst.setOnClickListener(new View.OnClickListener() {
			
			// When Tools.getAPNType returns an empty string the user is asked to check wifi;
			// otherwise the current credits are queried, shown and passed to checkScore.
			@Override
			public void onClick(View v) {
				//判断是否能够上网
				if (Tools.getAPNType(HardwareAccelerateActivity.this).equals("")) {
					Tools.toast(HardwareAccelerateActivity.this, "请检查wifi是否正常连接");
				} else {
					//开启
					int score = CreditsManager.getInstance(HardwareAccelerateActivity.this).queryCredits();
					Tools.toast(HardwareAccelerateActivity.this, "当前积分:" + score);
					checkScore(score);
				}
			}
		});
		vFirst = findViewById(R.id.v_first_movie);
		
		// Hidden by default; only the campaign branches further down make the spinner panel
		// visible.
		llytFirst.setVisibility(View.GONE);
		
		//硬件加速
		btnHardware = (Button) findViewById(R.id.btn_hardware_acclerate);
		btnHardware.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Log.i("hw", "btnHardware=========>"+btnHardware);
				
				// State 1 means acceleration already finished, so no second worker thread is
				// started.
				if (mHardwareState == 1) {
					Tools.toast(HardwareAccelerateActivity.this, "已加速成功，无需重新加速");
				} else {
					// Disabling the button keeps repeated taps from starting parallel threads; the
					// FINISH message enables it again.
					btnHardware.setText(mBtnText[2]);
					btnHardware.setBackgroundResource(BUTTON_STATE_OFF);
					
					btnHardware.setEnabled(false);
					ivRobot.setVisibility(View.GONE);
					tvProgram.setVisibility(View.VISIBLE);
					tvPercent.setVisibility(View.VISIBLE);
					
					startAcclerate();
				}
				
			}
		});

		// Created on the UI thread in onCreate, so handleMessage can touch views. The worker
		// thread only sets the string fields and posts codes, and each message shows whatever the
		// fields hold when it is handled.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
					//更新进行的项目
					case HANDLER_UPDATE_PROGRAM:
						tvProgram.setText(mCurProgram);
						break;
					//更新进度条
					case HANDLER_UPDATE_PRECENT:
						//添加了临时的进度显示
						tvPercent.setText(mCurPercent + mTempPercent);
						break;
					//更新到完成状态
					case HANDLER_UPDATE_FINISH:
						//把mHardwareState的状态值设为1，然后保存到本地
						mHardwareState = 1;
						// Storing 1 sends later launches down the UsedHadwall == 1 path straight
						// to the finished view, and update(true) starts the countdown.
						saveHardwareState(HardwareAccelerateActivity.this, mHardwareState);
						btnHardware.setEnabled(true);
						
						MainActivity.closeEnhance(HardwareAccelerateActivity.this);
						
						//保存标志说明这是首次
						update(true);
						
						break;
					//倒计时，结束后返回主界面
					case 10:
						// Trace: restartTime 3 shows "3秒" and becomes 2, so another message is
						// scheduled. At 0 it shows "0秒", drops to -1 and opens MainActivity.
						tvTime.setText(restartTime + "秒");
						if (--restartTime >= 0) {
							handler.sendEmptyMessageDelayed(10, 1000);
						} else {
							//跳回到主界面
							Intent intent = new Intent();
							intent.setClass(HardwareAccelerateActivity.this, MainActivity.class);
							startActivity(intent);
						}
						break;
				}
			}
		};
		//前期活动的初始化
		//数据库中取值
		int UsedHadwall = getAdwallState(this);
		// A flag of 0 or less means first run, 100 means the campaign is still pending and 1 means
		// it is finished. Any other value matches no branch and leaves the layout defaults.
		if (UsedHadwall <= 0) {
			int day = Tools.getDay();
			int month = Tools.getMonth();
			// The following condition passes only when today is on or after the configured start
			// date. For example, the same year and month but an earlier day fail only the third
			// clause.
			int year = Tools.getYear();
			
			//判断运营合作是否在执行
			if (year >= AD_START_YEAR 
					&& (year != AD_START_YEAR || month >= AD_START_MONTH) 
					&& (year != AD_START_YEAR || month != AD_START_MONTH || day >= AD_START_DAY)) {
				//默认都是100,而不是检查才改其值
				saveAdwallState(this, 100);
				// Campaign active: the flag is stored as 100 so later launches take the next
				// branch. The accelerate button stays disabled under the spinner until checkScore
				// succeeds.
				btnHardware.setBackgroundResource(BUTTON_STATE);
				llytFirst.setVisibility(View.VISIBLE);
				btnHardware.setEnabled(false);
				//设置动画
				RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				// A two-second linear spin around the view's centre repeating forever; checkScore
				// stops it with clearAnimation.
				rotateAnimation.setDuration(2000);
				rotateAnimation.setFillAfter(true);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				vFirst.startAnimation(rotateAnimation);
			} else {
				//标志改为活动取消
				saveAdwallState(this, 1);
				//活动标志不符合时，用户直接可以使用
				mHardwareState = getHardwareState(this);
				// Before the start date the campaign is marked finished, so the screen works as a
				// plain accelerate page.
				update(false);
			}
		} else if (UsedHadwall == 100) {
			btnHardware.setBackgroundResource(BUTTON_STATE);
			// The ad_action state defaults to 0 when never saved. Only 100 opens the
			// credit-collection panel; any other value shows the spinner as on a first launch.
			int actInt = getAdActionState();
			if (actInt == 100) {
				rlytMsg.setVisibility(View.GONE);
				rlytMsg2.setVisibility(View.VISIBLE);
				rlytAdwall.setVisibility(View.VISIBLE);
				llytFirst.setVisibility(View.GONE);
				btnHardware.setVisibility(View.GONE);
				//用户积累积分的初始化组件
				rlytAction = (RelativeLayout) findViewById(R.id.rlyt_action);
				rlytAction.setVisibility(View.VISIBLE);
				// btn100 sets mAdAction to 100 before checking, so a successful checkScore hides
				// rlytAdwall and rlytAction. AdWallNotify is opened right after this listener is
				// set.
				btn100 = (Button) findViewById(R.id.btn_100);
				btn100.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAdAction = 100;
						int score = CreditsManager.getInstance(HardwareAccelerateActivity.this).queryCredits();
						Tools.toast(HardwareAccelerateActivity.this, "当前积分:" + score);
						checkScore(score);
					}
				});
				
				//跳到积累积分界面
				startActivity(new Intent(this, AdWallNotify.class));
			} else {
				llytFirst.setVisibility(View.VISIBLE);
				btnHardware.setEnabled(false);
				//设置动画
				RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setDuration(2000);
				rotateAnimation.setFillAfter(true);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				vFirst.startAnimation(rotateAnimation);
			}
		} else if (UsedHadwall == 1) {
			// Campaign already finished: the stored hardware state alone decides between the
			// accelerate and finished views.
			mHardwareState = getHardwareState(this);
			update(false);
		}
		
	}
	//检查用户积分
	public void checkScore(int score) {
		// Example: 120 credits with standardScore 100 spend 100, while 99 opens the offers wall
		// instead. Both success branches store the same flags, timestamp and spend; they differ
		// only in which campaign views they hide.
		if (score >= standardScore) {
			if (mAdAction == 100) {
				//直接给硬件加速和状态值，然后消失
				//数据库
				saveAdwallState(this, 1);
				saveAdActionState(200);
				//保存激活时间;
				saveAdActionTime(System.currentTimeMillis());
				//钱已转
				CreditsManager.getInstance(HardwareAccelerateActivity.this).spendCredits(standardScore);
				//积累积分图标
				MainActivity.setRedDotRemove();
				
				// Reads the stored hardware state instead of assuming 1, so the user still has to
				// run acceleration once after unlocking.
				mHardwareState = getHardwareState(this);
				rlytAdwall.setVisibility(View.GONE);
				rlytAction.setVisibility(View.GONE);
				btnHardware.setVisibility(View.VISIBLE);
				btnHardware.setEnabled(true);
				
				update(false);
				//积累结果提示
				startActivity(new Intent(this, AdWallOK.class));
			} else {
				//直接给硬件加速和状态值，然后消失
				//数据库
				saveAdwallState(this, 1);
				saveAdActionState(200);
				//保存激活时间;
				saveAdActionTime(System.currentTimeMillis());
				//钱已转
				CreditsManager.getInstance(HardwareAccelerateActivity.this).spendCredits(standardScore);
				//积累积分图标
				MainActivity.setRedDotRemove();
				
				// Here the spinner panel is hidden and its endless rotation stopped before the
				// accelerate button is shown again.
				mHardwareState = getHardwareState(this);
				llytFirst.setVisibility(View.GONE);
				vFirst.clearAnimation();
				btnHardware.setVisibility(View.VISIBLE);
				btnHardware.setEnabled(true);
				
				update(false);
				//积累结果提示
				startActivity(new Intent(this, AdWallOK.class));
			}
		} else {
			//打开积分墙
			int state = getAdwallState(this);
			// Flag 1 means the campaign is already finished, so the wall is not opened again.
			if (state != 1) {
				manager.showOffersWall(this);	//其中this必须是上下文,也就是context
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Takes the value AdWallNotify left and resets it to 0 right away, so a later resume does
		// not check credits again. 500 leaves mAdAction non-100, so checkScore takes its spinner
		// branch.
		if (AdWallNotify.action == 100 || AdWallNotify.action == 500) {
			if (AdWallNotify.action == 100) {
				mAdAction = 100;
			} else {
				mAdAction = 500;
			}
			AdWallNotify.action = 0;
		
			int score = CreditsManager.getInstance(this).queryCredits();
			//直接查积分是否达成标准，达成则结束活动并标志永久解锁
			Tools.toast(this, "当前积分:" + score);
			checkScore(score);
		}
	}
	/**
	 * 硬件加速进度条，需要时开启线程
	 */
	private void startAcclerate() {
		// 启动子线程
		new Thread() {
			@Override
			public void run() {
				// 初始化
				mCurProgram = "";
				mCurPercent = "";
				mTempPercent = "";
				// The last entry is left out of the loop and appended after it, so five steps each
				// use the matching mRandomMin and mRandomMax entries.
				int size = mProgram.length - 1;
				
				for (int i = 0; i < size; i ++) {
					if (i == 0) {
						mCurProgram += mProgram[i];
					} else {
						mCurProgram += "\n" + mProgram[i];
					}
					handler.sendEmptyMessage(HANDLER_UPDATE_PROGRAM);
					
					int percent;
					// Each pass shows the running percent in mTempPercent. The step advances by
					// Tools.getRandom of that step's bounds; for example step 0 draws between 2
					// and 3.
					for (percent = 0; percent < 100; percent += Tools.getRandom(mRandomMin[i], mRandomMax[i])) {
						mTempPercent = percent + "%";
						handler.sendEmptyMessage(HANDLER_UPDATE_PRECENT);
						//显示mTempPercent
						long delTime = SLEEP_TIME;
						//0-25的随机数，时隔n倍
						if (i == 1) {
							int randomTime = Tools.getRandom(0, 25);
							if (randomTime > 20) {
								delTime = SLEEP_TIME * randomTime;
							}
						}
						try {
							sleep(delTime);
						} catch (InterruptedException e) {
							Log.d(TAG, e.getLocalizedMessage());
						}
					}
					
					if (percent >= 100) {
						// Each finished step adds a "100%" line to mCurPercent, so the percent
						// column lines up with the program lines above the running value.
						mCurPercent += "100%\n";
					}
				}
				
				//清理mTempPercent，多余的
				mTempPercent = "";
				// Clears the running value so the last percent update shows only the completed
				// lines.
				handler.sendEmptyMessage(HANDLER_UPDATE_PRECENT);
				//此时更新状态为完成
				mCurProgram += "\n" + mProgram[mProgram.length - 1];
				handler.sendEmptyMessage(HANDLER_UPDATE_PROGRAM);
				
				//延迟1秒,完成动画
				try {
					// One-second pause so "Complete..." stays visible before FINISH switches the
					// view.
					sleep(1000);
				} catch (InterruptedException e) {
					Log.d(TAG, e.getLocalizedMessage());
				}				
				//改变状态
				handler.sendEmptyMessage(HANDLER_UPDATE_FINISH);	
			}
		}.start();
	}
	/**
	 * isFistHardware is true only from the FINISH message, where it shows the restart panel and
	 * starts the countdown; other callers pass false.
	 */
	private void update(boolean isFistHardware) {
		btnHardware.setVisibility(View.VISIBLE);
		btnHardware.setBackgroundResource(BUTTON_STATE);
		
		if (mHardwareState == 1) {
			llytHardware.setVisibility(View.GONE);
			rlytFinishHw.setVisibility(View.VISIBLE);
			if (isFistHardware) {
				llyt_finish_s.setVisibility(View.VISIBLE);
				//延迟重启
				handler.sendEmptyMessage(10);
			} else {
				llyt_finish_s.setVisibility(View.INVISIBLE);
			}
			btnHardware.setText(mBtnText[1]);
		} else {
			llytHardware.setVisibility(View.VISIBLE);
			rlytFinishHw.setVisibility(View.GONE);
			ivRobot.setVisibility(View.VISIBLE);
			tvProgram.setVisibility(View.GONE);
			tvPercent.setVisibility(View.GONE);
			btnHardware.setText(mBtnText[0]);
		}
	}
	/**
	 * 保存用户积分活动的状态值
	 * @param state
	 */
	public void saveAdActionState(int state) {
		// The "ad_action" preferences file holds both the campaign state and the unlock time.
		SharedPreferences sp = getSharedPreferences("ad_action", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("state", state);
		editor.commit();
	}
	/**
	 * 读取用户积分活动的状态值
	 * @return
	 */
	public int getAdActionState() {
		SharedPreferences sp = getSharedPreferences("ad_action", Context.MODE_PRIVATE);
		return sp.getInt("state", 0);
	}
	/**
	 * 保存活动达成的时间
	 * @param time
	 */
	public void saveAdActionTime(long time) {
		SharedPreferences sp = getSharedPreferences("ad_action", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("time", time);
		editor.commit();
	}
	/**
	 * 读取活动达成的时间
	 * @return
	 */
	public int getAdActionTime() {
		SharedPreferences sp = getSharedPreferences("ad_action", Context.MODE_PRIVATE);
		return sp.getInt("time", 0);
	}
	/**
	 * 读取硬件加速状态值
	 * 0 未加 1 已加
	 * @return
	 */
	public static int getHardwareState(Context context) {
		// Each call opens its own DatabaseAdapter and closes it before returning, so no connection
		// outlives the call.
		DatabaseAdapter adapter = new DatabaseAdapter(context);
		int state = adapter.queryInt("xinhaog_enhance", "hardware");
		adapter.close();
		return state;
	}
	/**
	 * 保存硬件加速状态值
	 * 0 未加 1 已加
	 */
	public static void saveHardwareState(Context context ,int state) {
		DatabaseAdapter adapter = new DatabaseAdapter(context);
		adapter.update("xinhaog_enhance", "hardware", state);
		adapter.close();
	}
	/**
	 * 读取免激活+硬件加速的的状态值
	 * 0 未运营 1 已免激活 100 未免激活
	 * @return
	 */
	public static int getAdwallState(Context context) {
		// Same open-query-close pattern as getHardwareState, on the adwall column of ad_set.
		DatabaseAdapter adapter = new DatabaseAdapter(context);
		int state = adapter.queryInt("ad_set", "adwall");
		adapter.close();
		return state;
	}
	/**
	 * 保存免激活+硬件加速的的状态值
	 * 0 未运营 1 已免激活 100 未免激活
	 */
	public static void saveAdwallState(Context context ,int state) {
		DatabaseAdapter adapter = new DatabaseAdapter(context);
		adapter.update("ad_set", "adwall", state);
		adapter.close();
	}
}
