/*
 * Shows the monthly mobile-data dashboard. Each onResume either starts the traffic service for the
 * current connection type or refreshes both records when the type is empty. It then posts
 * HANDLER_UPDATE, whose handler reads today's usage and the stored plan settings. From these it
 * computes used and remaining megabytes, days to the billing day, a per-day allowance and the
 * percent used, then animates a gauge needle. The handler is created in onCreate, which the
 * lifecycle runs before onResume uses it.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivinex.xinhaog.MainActivity;
import com.mivinex.xinhaog.MyActivity;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

import java.sql.Date;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class FlowMonitorActivity extends MyActivity implements View.OnClickListener {
	private final static String TAG = FlowMonitorActivity.class.getName();
	private ImageView ivHome;
	private RelativeLayout rlyt_monthflow_bill;
	private ImageView imageView_ponit; // 指针
	private RelativeLayout rlyt_monthflow_set;
	private TextView txt_used_today_data;
	private TextView txt_used_tomonth_data;
	private TextView txt_info;
	private TextView txt_percent1;
	private TextView txt_percent2;
	private TextView txt_percent3;
	private TextView txt_month_flow;
	private TextView txt_remind_tomonth;
	private TextView txt_until_end;
	private TextView txt_average_available;

	private final static String NO_SET = "未设置";
	/**
	 * Today's raw usage count; the update handler divides it by 1024 twice to get megabytes.
	 */
	private long todaySize = 0;
	/**
	 * Final needle angle, kept between -100 and 100 by the update handler.
	 */
	private float toDegrees = 0;
	private static final int HANDLER_UPDATE = 200;
	private static final String INFO_0 = "请设置包月流量，避免超额";
	private static final String INFO_1 = "剩余流量充足，请放心使用";
	private static final String INFO_2 = "剩余流量较少，请节约使用";
	private static final String INFO_3 = "请注意，包月流量已使用完";
	private Handler handler;

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.flow_monitor);
		initView();

		// Created on the thread running onCreate, so messages are handled on that thread's looper
		// and may update views.
		handler = new Handler() {
			@SuppressLint("DefaultLocale")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case HANDLER_UPDATE:
					todaySize = GprsRecordService.getTodayGprs(FlowMonitorActivity.this);
					txt_used_today_data.setText(Tools.getChangeSize(todaySize));
					DatabaseAdapter adapter = new DatabaseAdapter(FlowMonitorActivity.this);
					double totalSize = adapter.queryDouble("gprs_set", "totalsize");
					double usedSize = adapter.queryDouble("gprs_set", "usedsize");
					int endDay = adapter.queryInt("gprs_set", "endday");
					// A billing day outside 1..31 is replaced by 1 and written back, so later
					// reads get a usable day.
					if (endDay < 1 || endDay > 31) {
						endDay = 1;
						adapter.update("gprs_set", "endday", endDay);// 计费日不在合理范围内替换
					}
					adapter.close();
					// Stored usage is in MB, so today's count is scaled to match; 5,242,880
					// becomes 5.0.
					usedSize += todaySize / 1024.0 / 1024.0;
					String strUsedSize = String.format("%.2f", usedSize);
					txt_used_tomonth_data.setText(strUsedSize + "MB");
					// Rounded to the same two decimals as shown, so the percentage and remaining
					// figures use that value; formatted for parsing with '.' whatever the locale.
					usedSize = Double.valueOf(String.format(Locale.US, "%.2f", usedSize));
					int startDay = Tools.getDay();
					int startMonth = Tools.getMonth();
					int startYear = Tools.getYear();
					int endMonth = startMonth;
					int endYear = startYear;
					// On or after the billing day, the next billing date falls in the next month,
					// and December rolls to January of the next year. On March 20 with endDay 15
					// it is April 15; on March 10 it is March 15.
					if (startDay >= endDay) {
						if (startMonth >= 12) {
							endMonth = 1;
							endYear++;
						} else {
							endMonth++;
						}
					}
					// Months are converted to zero-based, and both dates are built the same way
					// before the interval is taken.
					Date startData = new Date(startYear, startMonth - 1, startDay);
					Date endData = new Date(endYear, endMonth - 1, endDay);
					int intervalDay = Tools.getIntervalDay(startData, endData); // 结算日剩余天数

					txt_until_end.setText(intervalDay + "");

					int usedPercent = 0;
					// A total of zero or less means no plan is set, so the percent stays 0 and the
					// plan fields show NO_SET.
					if (totalSize <= 0) {
						usedPercent = 0;
						txt_info.setText(INFO_0);
						txt_month_flow.setText(NO_SET);
						txt_remind_tomonth.setText(NO_SET);
						txt_average_available.setText(NO_SET);
					} else {
						// The percent is truncated to an int. With 850 of 1000 MB it is 85, which
						// falls in the 80–99 band and shows INFO_2; 100 and above shows INFO_3.
						usedPercent = (int) (usedSize * 100 / totalSize);
						if (usedPercent < 80) {
							txt_info.setText(INFO_1);
						} else if (usedPercent >= 100) {
							txt_info.setText(INFO_3);
						} else {
							txt_info.setText(INFO_2);
						}
						txt_month_flow.setText(String.format("%.2f", totalSize));
						double remindSize = totalSize - usedSize;
						// Overuse is clamped so the remaining amount shows 0 instead of a negative
						// value.
						if (remindSize < 0) {
							remindSize = 0;
						}
						// Remaining MB is spread over the days left; 150 MB over 10 days shows
						// 15.00.
						double averageSize = remindSize / intervalDay;
						txt_remind_tomonth.setText(String.format("%.2f", remindSize));
						txt_average_available.setText(String.format("%.2f", averageSize));

					}

					// The percent is split into three digits for three text views, with the
					// hundreds digit capped at 9. For example, 1234 shows 9, 3, 4.
					int percent1 = usedPercent / 100;
					int percent2 = usedPercent % 100 / 10;
					int percent3 = usedPercent % 10;
					if (percent1 > 9) {
						percent1 = 9;
					}

					txt_percent1.setText(percent1 + "");
					txt_percent2.setText(percent2 + "");
					txt_percent3.setText(percent3 + "");
					// 0% maps to -100°, 50% to 0° and 100% to +100°, and the angle is capped so
					// overuse leaves the needle at the end.
					toDegrees = usedPercent * 2 - 100; // 计算指针转动范围
					if (toDegrees > 100) {
						toDegrees = 100;
					}
					// Each update sweeps from -100 around a pivot at the image's horizontal centre
					// and 70% of its height; fillAfter keeps the final angle.
					Animation rotateAnimation = new RotateAnimation(-100, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.7f);
					rotateAnimation.setDuration(500);
					rotateAnimation.setFillAfter(true);
					imageView_ponit.startAnimation(rotateAnimation);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Must run after setContentView, because the views are looked up in the content layout.
	 */
	public void initView() {
		ivHome = (ImageView) this.findViewById(R.id.iv_home);
		ivHome.setOnClickListener(this);
		txt_info = (TextView) this.findViewById(R.id.tv_info);
		txt_used_tomonth_data = (TextView) this.findViewById(R.id.tv_used_month_data);
		txt_used_today_data = (TextView) this.findViewById(R.id.tv_used_today_data);
		imageView_ponit = (ImageView) this.findViewById(R.id.iv_point);
		txt_percent1 = (TextView) this.findViewById(R.id.tv_percent1);
		txt_percent2 = (TextView) this.findViewById(R.id.tv_percent2);
		txt_percent3 = (TextView) this.findViewById(R.id.tv_percent3);
		txt_remind_tomonth = (TextView) this.findViewById(R.id.tv_remind_month_data);
		txt_average_available = (TextView) this.findViewById(R.id.tv_average_available_data);
		txt_month_flow = (TextView) this.findViewById(R.id.tv_month_flow_data);
		txt_until_end = (TextView) this.findViewById(R.id.tv_until_end_data);
		rlyt_monthflow_bill = (RelativeLayout) this.findViewById(R.id.llyt_365flow_06);
		rlyt_monthflow_bill.setOnClickListener(this);
		rlyt_monthflow_set = (RelativeLayout) this.findViewById(R.id.llyt_365flow_07);
		rlyt_monthflow_set.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The home icon opens MainActivity, the bill row opens TomothFlowBill and the settings row
		// opens SettingActivity.
		switch (v.getId()) {
		case R.id.iv_home:
			Intent intent = new Intent();
			intent.setClass(FlowMonitorActivity.this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.llyt_365flow_06:
			Intent month_bill_intent = new Intent(FlowMonitorActivity.this, TomothFlowBill.class);
			startActivity(month_bill_intent);
			break;
		case R.id.llyt_365flow_07:
			Intent month_set_intent = new Intent(FlowMonitorActivity.this, SettingActivity.class);
			startActivity(month_set_intent);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The empty type updates both records without starting a service. GPRS and WIFI start
		// their service unless its flag says it has already started, and setPackage keeps each
		// intent within this app.
		String links = Tools.getAPNType(this);
		if (links.equals("")) {
			GprsRecordService.update(this);
			WifiRecordService.update(this);
		} else if (links.equals("GPRS")) {
			if (!GprsRecordService.hadStartGprs)
				startService(new Intent("com.mivinex.xinhaog.gprs_service").setPackage(getPackageName()));
		} else if (links.equals("WIFI")) {
			if (!WifiRecordService.hadStartWifi)
				startService(new Intent("com.mivinex.xinhaog.wifi_service").setPackage(getPackageName()));
		}
		// Posted on every resume, so the dashboard reflects values changed in settings after
		// returning.
		handler.sendEmptyMessage(HANDLER_UPDATE);
	}

}
