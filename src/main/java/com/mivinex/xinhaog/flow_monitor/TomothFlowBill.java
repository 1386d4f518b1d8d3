/*
 * Shows a data-usage bill screen: a list of per-day mobile and wifi totals and a line chart of
 * this month's mobile usage. initView reads the stored daily rows from the month_gprs and
 * month_wifi tables into parallel lists and adds today's live totals from the two record services.
 * It then hands the chart's day numbers and megabyte values to creatBill. creatBill scales those
 * values to screen pixels, sets the axis labels and adds one FlowBillView segment per day to
 * rlytBill.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mivinex.xinhaog.MyActivity;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.SConfig;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * 流量清单
 * */
public class TomothFlowBill extends MyActivity implements View.OnClickListener {

	private static final String TAG = TomothFlowBill.class.getName();
	
	private ImageView ivBack;
	private ListView lvBill; 
	/**
	 * Container for the chart; creatBill adds its segment views here, on top of the axis label
	 * views found by id.
	 */
	private RelativeLayout rlytBill;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow_bill_month);
		initView();
	}

	/**
	 * Must run after setContentView, since every view is looked up by id in the inflated layout.
	 */
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		lvBill = (ListView) findViewById(R.id.lv_bill);
		rlytBill = (RelativeLayout) findViewById(R.id.rlyt_bill);
		
		
		// Three parallel lists per table, so index i of month, day and size all describe one
		// stored row.
		List<Long> gprsSize = new ArrayList<Long>();
		List<Integer> gprsMonth = new ArrayList<Integer>();
		List<Integer> gprsDay = new ArrayList<Integer>();
		List<Long> wifiSize = new ArrayList<Long>();
		List<Integer> wifiMonth = new ArrayList<Integer>();
		List<Integer> wifiDay = new ArrayList<Integer>();
		
		DatabaseAdapter db = new DatabaseAdapter(TomothFlowBill.this);
		Cursor cursor;
		try {
			// Every row of the table is read in stored order. A failing query is only logged, and
			// the screen is still built from whatever rows were read.
			cursor = db.query("month_gprs", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				gprsMonth.add(cursor.getInt(cursor.getColumnIndex("month")));
				gprsDay.add(cursor.getInt(cursor.getColumnIndex("day")));
				gprsSize.add(cursor.getLong(cursor.getColumnIndex("size")));
			}
			cursor.close();
		} catch (Exception e) {
			Log.d(TAG, "Gprs: " + e.getMessage());
		}
		try {
			cursor = db.query("month_wifi", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				wifiMonth.add(cursor.getInt(cursor.getColumnIndex("month")));
				wifiDay.add(cursor.getInt(cursor.getColumnIndex("day")));
				wifiSize.add(cursor.getLong(cursor.getColumnIndex("size")));
			}
			cursor.close();
		} catch (Exception e) {
			Log.d(TAG, "Wifi: " + e.getMessage());
		}
		db.close();
		
		List<HashMap<String, Object>> listFlows = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> oneFlows;
		
		// Today is shown from the live counters rather than the month tables, which hold only
		// finished days.
		int curDay = Tools.getDay();
		int curMonth = Tools.getMonth();
		Long todayGprs = GprsRecordService.getTodayGprs(TomothFlowBill.this);
		Long todayWifi = WifiRecordService.getTodayWifi(TomothFlowBill.this);
		
		// Today's row is always first in the list, even when both totals are zero.
		oneFlows = new HashMap<String, Object>();
		oneFlows.put("date", String.valueOf(curMonth) + "月" + String.valueOf(curDay) + "日");
		oneFlows.put("gprs",Tools.getChangeSize(todayGprs));
		oneFlows.put("wifi",Tools.getChangeSize(todayWifi));
		listFlows.add(oneFlows);
		
		String strGprs,strWifi;
		// Rows are walked from last to first, so the newest stored day comes right after today.
		// Each is paired with the wifi row of the same month and day, as the chart below matches.
		for (int i = gprsSize.size()-1; i >= 0; i--) {
			int month = gprsMonth.get(i);
			int day = gprsDay.get(i);
			long gprs = gprsSize.get(i);
			long wifi = 0;
			// Linear search that takes the first wifi row with a matching month and day.
			for (int j = 0; j < wifiSize.size(); j++) {
				if (wifiMonth.get(j) == month && wifiDay.get(j) == day) {
					wifi = wifiSize.get(j);
					break;
				}
			}
			
			// Zero or negative totals are shown as "0B" instead of being formatted.
			if (gprs <= 0) {
				strGprs = "0B";
			}else{
				strGprs = Tools.getChangeSize(gprs);
			}
			
			// A day with no wifi row reads "0B".
			if (wifi <= 0) {
				strWifi = "0B"; 
			}else{
				strWifi = Tools.getChangeSize(wifi);
			}
			oneFlows = new HashMap<String, Object>();
			oneFlows.put("date", String.valueOf(month) + "月" + String.valueOf(day) + "日");
			oneFlows.put("gprs",strGprs);
			oneFlows.put("wifi",strWifi);
			listFlows.add(oneFlows);
		}
		// Keys map to views by position: "date" to tv_date, "gprs" to tv_gprs, "wifi" to tv_wifi.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listFlows, R.layout.list_flow_of_day, new String[] {"date","gprs","wifi" }, new int[] { R.id.tv_date, R.id.tv_gprs, R.id.tv_wifi});
		lvBill.setAdapter(simpleAdapter);
		
		//create bill
		double[] ArraySize = new double[curDay];
		int[] ArrayDay = new int[curDay];
		
		// Slot i stands for day i+1 of this month, so with curDay = 5 the days are 1 to 5 and the
		// sizes array has five slots.
		for (int i = 0; i < curDay; i++) {
			ArrayDay[i] = i + 1;
		}
		for (int i = 0; i < curDay; i++) {
			for (int j = 0; j < gprsSize.size(); j++) {
				// Only rows of the current month are charted; days without a row stay at 0.0. A
				// row of 2097152 bytes for day 3 puts 2.0 MB in slot 2.
				if (gprsMonth.get(j) == curMonth && gprsDay.get(j) == ArrayDay[i]) {
					ArraySize[i] = gprsSize.get(j) / 1024.0 /1024.0;
					break;
				} 
			}
		}
		// The last slot is today, and its value always comes from the live count.
		ArraySize[curDay -1] = todayGprs / 1024.0 /1024.0;
		
		// curDay is at least 1, so slot 0 always exists as the starting maximum.
		double maxSize = ArraySize[0];
		for (int i = 1; i < curDay; i++) {
			if (maxSize < ArraySize[i]) {
				maxSize = ArraySize[i];
			}
		}
		
		creatBill(curDay,maxSize,ArrayDay,ArraySize);
		
	}
	
	/**
	 * days and sizes have maxDay entries each, and maxSize is the largest value in sizes, in MB.
	 */
	private void creatBill(int maxDay, double maxSize, int[] days, double[] sizes){
		// Plot width is the screen width less 40 scaled units; dx is one ninth of it and is both
		// the x of day 1 and the label spacing.
		double width = (int) (SConfig.SCREEN_WIDTH - 40.0 * SConfig.SCREEN_SCALED_DENSITY);
		double height = (int) (128.0*SConfig.SCREEN_SCALED_DENSITY);
		double dx = width / 9;
		// The top quarter of the height is left above the plot, so the drawable span is height -
		// cell_h, three quarters of the height.
		double cell_h = height / 4;
		double cell_w = width / 9;
		
		TextView tv_x1 = (TextView) findViewById(R.id.tv_bill_x1);
		TextView tv_x2 = (TextView) findViewById(R.id.tv_bill_x2);
		TextView tv_x3 = (TextView) findViewById(R.id.tv_bill_x3);
		TextView tv_x4 = (TextView) findViewById(R.id.tv_bill_x4);
		TextView tv_x5 = (TextView) findViewById(R.id.tv_bill_x5);
		TextView tv_x6 = (TextView) findViewById(R.id.tv_bill_x6);
		TextView tv_x7 = (TextView) findViewById(R.id.tv_bill_x7);
		TextView tv_x8 = (TextView) findViewById(R.id.tv_bill_x8);
		TextView tv_x9 = (TextView) findViewById(R.id.tv_bill_x9);
		
		RelativeLayout.LayoutParams rlx1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		rlx1.setMargins((int)dx + 4, 0, 0, 0);
		tv_x1.setLayoutParams(rlx1);
		
		// Nine x labels share one spacing of width/9, so cell_w is divided by the label step. With
		// maxDay = 20, the labels run 4, 7 and so on, three days apart, and cell_w = width/27.
		if(maxDay < 10){
			tv_x2.setText("02");
			tv_x3.setText("03");
			tv_x4.setText("04");
			tv_x5.setText("05");
			tv_x6.setText("06");
			tv_x7.setText("07");
			tv_x8.setText("08");
			tv_x9.setText("09");
		}else if (maxDay < 18) {
			cell_w /=2;
			tv_x2.setText("03");
			tv_x3.setText("05");
			tv_x4.setText("07");
			tv_x5.setText("09");
			tv_x6.setText("11");
			tv_x7.setText("13");
			tv_x8.setText("15");
			tv_x9.setText("17");
		}else if (maxDay < 26) {
			cell_w /=3;
			tv_x2.setText("04");
			tv_x3.setText("07");
			tv_x4.setText("10");
			tv_x5.setText("13");
			tv_x6.setText("16");
			tv_x7.setText("19");
			tv_x8.setText("22");
			tv_x9.setText("25");
		}else {
			cell_w /=4;
			tv_x2.setText("05");
			tv_x3.setText("09");
			tv_x4.setText("13");
			tv_x5.setText("17");
			tv_x6.setText("21");
			tv_x7.setText("25");
			tv_x8.setText("29");
			tv_x9.setText("31");
		}
		
		TextView tv_y0 = (TextView) findViewById(R.id.tv_bill_y0);
		TextView tv_y1 = (TextView) findViewById(R.id.tv_bill_y1);
		TextView tv_y2 = (TextView) findViewById(R.id.tv_bill_y2);
		TextView tv_y3 = (TextView) findViewById(R.id.tv_bill_y3);
		
		double d;
		String size0 = "0.00";
		String size1 = "0.10";
		String size2 = "0.20";
		String size3 = "0.30";
		// d is the value at the top of the y axis. Up to 0.25 MB the axis stays 0 to 0.30;
		// otherwise d is maxSize plus a fifth. For example, maxSize = 5 gives d = 6 and labels
		// 2.00, 4.00 and 6.00.
		if (maxSize <= 0.25) {
			d = 0.3;
		}else if (maxSize < 10) {
			d = maxSize + maxSize / 5;
			if (d > 10) {
				d = 10;
			}
			size1 = String.format("%.2f", d / 3);
			size2 = String.format("%.2f", d / 3 * 2);
			size3 = String.format("%.2f", d);
		}else if (maxSize < 100) {
			d = maxSize + maxSize / 5;
			if (d > 100) {
				d = 99.9;
			}
			size0 = "00.0";
			size1 = String.format("%.1f", d / 3);
			size2 = String.format("%.1f", d / 3 * 2);
			size3 = String.format("%.1f", d);
		}else {
			// From 100 MB upward the labels are whole numbers, and the top is capped at 999.
			d = maxSize + maxSize / 5;
			if (d > 1000) {
				d = 999;
			}
			size1 = String.format(""+(int)(d / 3));
			size2 = String.format(""+(int)(d / 3 * 2));
			size3 = String.format(""+(int)d);
		}
		tv_y0.setText(size0);
		tv_y1.setText(size1);
		tv_y2.setText(size2);
		tv_y3.setText(size3);
		
		int[] point_x = new int[days.length];
		int[] point_y = new int[days.length];
		
		double max_Height = height - cell_h;
		Log.d(TAG, String.valueOf(height) + " " + cell_h);
		for (int i = 0; i < days.length; i++) {
			point_x[i] = (int) (i * cell_w + dx);
			// Screen y grows downward, so zero usage lands at max_Height and d lands at 0. With
			// max_Height = 96 and d = 6, a value of 2 MB gives 96 - 32 = 64.
			point_y[i] = (int) (max_Height - sizes[i] * max_Height/d);
		}
		
		// The first view gets the same start and end point, which marks day 1 alone.
		FlowBillView v1 = new FlowBillView(TomothFlowBill.this,point_x[0],point_y[0],point_x[0],point_y[0],(float) max_Height);
		rlytBill.addView(v1);
		if (maxDay > 1) {
			// Each later view joins day i-1 to day i.
			for (int i = 1; i < days.length; i++) {
				FlowBillView v = new FlowBillView(TomothFlowBill.this,point_x[i-1],point_y[i-1],point_x[i],point_y[i],(float) max_Height);
				Log.d(TAG, String.valueOf(point_x[i-1]) + " " + point_y[i-1]);
				rlytBill.addView(v);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the back icon is handled; it closes the screen.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
		break;

		default:
		break;
		}
	}
}
