/*
 * Settings screen for the flow monitor. onCreate reads the gprs_set values through
 * DatabaseAdapter, repairs out-of-range ones (writing most repairs back), then initView binds the
 * rows and switches and registers the activity as their click listener. onClick sends each tap to
 * a toggle or to one of four dialogs, and each dialog updates the shown text, the matching field
 * and the stored value together. The used-flow dialog stores its figure minus today's traffic from
 * GprsRecordService, and onResume adds today's traffic back when displaying it. Changing auto-off
 * or the warning threshold clears a GprsRecordService flag so the next check re-evaluates.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivinex.xinhaog.MyActivity;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

import java.util.Locale;

public class SettingActivity extends MyActivity implements View.OnClickListener {
	private static final String TAG = SettingActivity.class.getName();
	private Context mContext;
	private ImageView ivBack;
	private ImageView imageView_autoOff;
	private ImageView imageView_notify;
	private RelativeLayout rlyt_month_flow;
	private RelativeLayout rlyt_tomonth_used;
	private RelativeLayout rlyt_settlement_day;
	private RelativeLayout rlyt_flow_warning;
	private TextView txt_flow_month_data;
	private TextView txt_tomonth_used;
	private TextView txt_settlement_day;
	private TextView txt_flow_warning;
	/**
	 * Package size in MB; 0 means unset, which shows NO_SET on two rows and blocks the warning
	 * dialog in onClick.
	 */
	private double totalSize;// 流量包大小
	/**
	 * After onResume this holds the stored figure plus today's traffic in MB, so it includes
	 * today.
	 */
	private double usedSize;// 本月已用流量
	/**
	 * Kept in 1..31 by onCreate and by the settlement-day dialog.
	 */
	private int endDay;// 结算日
	/**
	 * Toggles use 1 for on; any other stored value is treated as off.
	 */
	private int autoOff;
	private int notify;
	/**
	 * Kept in 50..100, which matches the seek bar's offset of 50 in setFlowWarningDailog.
	 */
	private int flowWarning;// 流量预警（百分比）
	private static final int ICON_YES_ID = R.drawable.ic_change_yes;
	private static final int ICON_NO_ID = R.drawable.ic_change_no;
	public static final String NO_SET = "未设置";

	/** 设置 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requesting the no-title feature must come before setContentView, or the framework
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow_setting);
		// 获取数据
		DatabaseAdapter adapter = new DatabaseAdapter(this);
		totalSize = adapter.queryDouble("gprs_set", "totalsize");
		// A negative total is clamped only in memory; unlike the other repairs below, it is not
		// written back.
		if (totalSize < 0)
			totalSize = 0;
		usedSize = adapter.queryDouble("gprs_set", "usedsize");
		if (usedSize <= 0) {
			usedSize = 0;
			adapter.update("gprs_set", "usedsize", usedSize);
		}
		endDay = adapter.queryInt("gprs_set", "endday");
		// For example a stored 0 or 32 becomes 1 and is saved, so the dialog hint and the row
		// never show an impossible day.
		if (endDay <= 0 || endDay > 31) {
			endDay = 1;
			adapter.update("gprs_set", "endday", endDay);
		}
		autoOff = adapter.queryInt("gprs_set", "autooff");
		notify = adapter.queryInt("gprs_set", "notify");
		flowWarning = adapter.queryInt("gprs_set", "flowwarning");
		// A stored 40, or an unset 0, becomes the default 85; a stored 120 becomes 100. Both
		// repairs are saved.
		if (flowWarning < 50) {
			flowWarning = 85;
			adapter.update("gprs_set", "flowwarning", flowWarning);
		} else if (flowWarning > 100) {
			flowWarning = 100;
			adapter.update("gprs_set", "flowwarning", flowWarning);
		}
		adapter.close();
		// initView reads the fields loaded above, so it must run after the queries.
		initView();
	}

	// 初始化界面
	public void initView() {
		// The dialogs build themselves on mContext, so initView has to run before any dialog can
		// open.
		mContext = this;
		// 返回按钮
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		// 月包流量
		rlyt_month_flow = (RelativeLayout) this
				.findViewById(R.id.rlyt_month_flow);
		txt_flow_month_data = (TextView) this
				.findViewById(R.id.tv_month_flow_data);
		if (totalSize == 0)
			txt_flow_month_data.setText(NO_SET);
		else
			txt_flow_month_data.setText(String.format("%.2f", totalSize) + "MB");
		rlyt_month_flow.setOnClickListener(this);
		// 本月已用
		rlyt_tomonth_used = (RelativeLayout) findViewById(R.id.rlyt_month_used);
		// No text is set here; onResume fills this row, and it always runs after onCreate.
		txt_tomonth_used = (TextView) findViewById(R.id.tv_month_used_data);
		rlyt_tomonth_used.setOnClickListener(this);
		// 结算日
		rlyt_settlement_day = (RelativeLayout) this
				.findViewById(R.id.rlyt_settlement_day);
		txt_settlement_day = (TextView) this
				.findViewById(R.id.tv_settlement_day_data);
		txt_settlement_day.setText(endDay + "");
		rlyt_settlement_day.setOnClickListener(this);
		// 流量预警
		rlyt_flow_warning = (RelativeLayout) findViewById(R.id.rlyt_flow_warning);
		txt_flow_warning = (TextView) findViewById(R.id.tv_flow_warning_data);
		// While the package size is 0 the warning row shows NO_SET even though flowWarning holds a
		// valid percentage.
		if (totalSize == 0)
			txt_flow_warning.setText(NO_SET);
		else
			txt_flow_warning.setText(flowWarning + "%");
		rlyt_flow_warning.setOnClickListener(this);
		// 超出包月流量自动断网
		imageView_autoOff = (ImageView) findViewById(R.id.iv_b_change);
		if (autoOff == 1)// 开启
			imageView_autoOff.setBackgroundResource(ICON_YES_ID);
		else
			imageView_autoOff.setBackgroundResource(ICON_NO_ID);
		imageView_autoOff.setOnClickListener(this);
		// 通知栏提醒设置
		imageView_notify = (ImageView) findViewById(R.id.iv_notific_change);
		if (notify == 1)
			imageView_notify.setBackgroundResource(ICON_YES_ID);
		else
			imageView_notify.setBackgroundResource(ICON_NO_ID);
		imageView_notify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		// 月包流量设置
		case R.id.rlyt_month_flow:
			setTotalDailog();
			break;
		// 本月已用流量校准
		case R.id.rlyt_month_used:
			setUsedDailog();
			break;
		// 结算日设置
		case R.id.rlyt_settlement_day:
			setEndDayDailog();
			break;
		// 超出包月流量自动断网
		case R.id.iv_b_change:
			// The toggle flips the field, swaps the icon, shows a toast and only then writes the
			// new state.
			DatabaseAdapter adapterAutoOff = new DatabaseAdapter(
					SettingActivity.this);
			if (autoOff == 1) {// 由1变为0（开启变为关闭）
				imageView_autoOff.setBackgroundResource(R.drawable.ic_change_no);
				autoOff = 0;
				Tools.toast(SettingActivity.this, "已关闭超出包月流量自动断网");
			} else {// 由0变为1（关闭变为开启）
				imageView_autoOff
						.setBackgroundResource(R.drawable.ic_change_yes);
				autoOff = 1;
				Tools.toast(SettingActivity.this, "已开启超出包月流量自动断网");
				// The flag is cleared only when switching on, so an earlier overrun is detected
				// again under the new setting.
				GprsRecordService.hadFlowOver = false;// 设为false，在下次流量监控的时候重新检测是否超出包月流量
			}
			// 更新数据库状态
			adapterAutoOff.update("gprs_set", "autooff", autoOff);
			adapterAutoOff.close();
			break;
		// 通知栏提醒设置
		case R.id.iv_notific_change:
			DatabaseAdapter adapterNotify = new DatabaseAdapter(
					SettingActivity.this);
			if (notify == 1) {// 由1变为0（开启变为关闭）
				imageView_notify.setBackgroundResource(R.drawable.ic_change_no);
				notify = 0;
				adapterNotify.update("gprs_set", "notify", notify);
				Tools.toast(SettingActivity.this, "已关闭通知栏显示");
			} else {// 由0变为1（关闭变为开启）
				imageView_notify.setBackgroundResource(R.drawable.ic_change_yes);
				notify = 1;
				adapterNotify.update("gprs_set", "notify", notify);
				Tools.toast(SettingActivity.this, "已开启通知栏显示");
			}
			adapterNotify.close();
			// The bar follows the switch: on shows this week's figures (update reads the notify
			// just saved), off removes them.
			if (notify == 1)
				WeekNotification.update(SettingActivity.this);
			else
				WeekNotification.close();
			break;
		// 流量预警信息设置
		case R.id.rlyt_flow_warning:
			// The warning is a percentage of the package, so it cannot be set until a nonzero
			// package size exists.
			if (totalSize == 0)
				Tools.toast(SettingActivity.this, "请先设置包月流量");
			else
				setFlowWarningDailog();
			break;
		default:
			break;
		}
	}

	/** 设置流量包大小对话框 */
	public void setTotalDailog() {
		// Each dialog shares this setup: it closes on an outside touch, has a transparent window
		// background and its own confirm and cancel buttons.
		Dialog dialog = new Dialog(mContext);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setContentView(R.layout.dailog_setflow);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final EditText edt_flow = (EditText) dialog
				.findViewById(R.id.edt_flow);
		// The hint shows the current value, e.g. 1024 becomes "1024.00".
		edt_flow.setHint(String.format("%.2f", totalSize));
		// 确定
		Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = edt_flow.getText().toString();
				if (!TextUtils.isEmpty(str)) {
					Double d;
					try {
						// Double.valueOf also accepts forms like "1e3"; anything it rejects leaves
						// the dialog open with a toast.
						d = Double.valueOf(str);
					} catch (NumberFormatException e) {
						Tools.toast(mContext, "输入有误，请重新输入！");
						return;
					}
					// 判断是否超过最大值，判断是否为0或负数
					if (d > 99999.99) {
						d = 99999.99;
						txt_flow_month_data.setText(d + "MB");
						Tools.toast(mContext, "最大有效值为99999.99！");
						txt_flow_warning.setText(flowWarning + "%");
					} else if (d <= 0) {
						d = 0.0;
						txt_flow_month_data.setText(NO_SET);
						txt_flow_warning.setText(NO_SET);
					} else {
						txt_flow_month_data.setText(String.format("%.2f", d)
								+ "MB");
						txt_flow_warning.setText(flowWarning + "%");
					}
					// The dialog closes only after a parsable, non-empty input; the empty case
					// below also keeps it open.
					dialog.dismiss();
					DatabaseAdapter adapter = new DatabaseAdapter(
							SettingActivity.this);
					// Updating the field lets the warning dialog and later hints use the new size
					// without reloading.
					totalSize = d;
					adapter.update("gprs_set", "totalsize", d.doubleValue());
					adapter.close();
				} else {
					Tools.toast(mContext, "输入不能为空，请重新输入！");
				}
			}
		});
		// 取消
		Button btn_cancle = (Button) dialog.findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** 流量校准对话框 */
	public void setUsedDailog() {
		Dialog dialog = new Dialog(mContext);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setContentView(R.layout.dailog_setused);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final EditText edt_flow = (EditText) dialog
				.findViewById(R.id.edt_flow);
		edt_flow.setHint(String.format("%.2f", usedSize));
		// 确定
		Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = edt_flow.getText().toString();
				if (!TextUtils.isEmpty(str)) {
					Double d;
					try {
						d = Double.valueOf(str);
					} catch (NumberFormatException e) {
						Tools.toast(mContext, "输入有误，请重新输入！");
						return;
					}
					// 判断是否超过最大值，判断是否为0或负数
					if (d > 99999.99) {
						d = 99999.99;
						txt_tomonth_used.setText(d + "MB");
						Tools.toast(mContext, "最大有效值为99999.99！");
					} else if (d <= 0) {
						d = 0.0;
						txt_tomonth_used.setText(String.format("%.2f", d)
								+ "MB");
					} else {
						txt_tomonth_used.setText(String.format("%.2f", d)
								+ "MB");
					}
					dialog.dismiss();
					DatabaseAdapter adapter = new DatabaseAdapter(
							SettingActivity.this);
					// The field keeps the full entered figure, including today's traffic.
					usedSize = d;
					// 减去今日已用流量
					long todaySize = GprsRecordService
							.getTodayGprs(SettingActivity.this);
					adapter.update(
							"gprs_set",
							"usedsize",
							d
									- todaySize / 1024.0 / 1024.0);
					adapter.close();
				} else {
					Tools.toast(mContext, "输入不能为空，请重新输入！");
				}
			}
		});
		// 取消
		Button btn_cancle = (Button) dialog.findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** 设置结算日对话框 */
	public void setEndDayDailog() {
		Dialog dialog = new Dialog(mContext);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setContentView(R.layout.dailog_setendday);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final EditText edt_flow = (EditText) dialog
				.findViewById(R.id.edt_flow);
		edt_flow.setHint(endDay + "");
		// 确定
		Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = edt_flow.getText().toString();
				if (!TextUtils.isEmpty(str)) {
					int n;
					try {
						// Text too large for an int also throws NumberFormatException and lands in
						// the same toast.
						n = Integer.valueOf(str);
					} catch (NumberFormatException e) {
						Tools.toast(mContext, "输入有误，请重新输入！");
						return;
					}
					// 判断是否超过最大值，判断是否为0或负数
					if (n > 31) {
						Tools.toast(mContext, "最大有效值为31");
					} else if (n < 1) {
						Tools.toast(mContext, "最小有效值为1");
					} else {
						txt_settlement_day.setText(n + "");
						dialog.dismiss();
						DatabaseAdapter adapter = new DatabaseAdapter(
								SettingActivity.this);
						endDay = n;
						adapter.update("gprs_set", "endday", n);
						adapter.close();
						// 结算日变更提示
						new AlertDialog.Builder(SettingActivity.this)
								.setTitle("温馨提示")
								.setMessage("您已更改了结算日期，请立即校准本月已用流量。")
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel only closes the alert; the new settlement
												// day stays saved.
												return;
											}
										})
								.setPositiveButton("立即校准",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												setUsedDailog();
											}
										}).show();
						// This toast appears together with the alert, whichever button is pressed.
						Tools.toast(mContext, "结算日变更，请校准已用流量！");
					}
				} else {
					Tools.toast(mContext, "输入不能为空，请重新输入！");
				}
			}
		});
		// 取消
		Button btn_cancle = (Button) dialog.findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** 设置流量预警对话框 */
	public void setFlowWarningDailog() {
		Dialog dialog = new Dialog(mContext);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setContentView(R.layout.dailog_setwarning);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 预警值显示
		final TextView tvInfo = (TextView) dialog
				.findViewById(R.id.tv_flow_warning);
		// With a 1000 MB package and an 85 percent warning, this shows 85%(850.00MB).
		double dWarningSize = totalSize * flowWarning/100.0;
		tvInfo.setText(flowWarning + "%" + "(" + String.format("%.2f", dWarningSize) + "MB)");
		// 进度条操作，进度0对应50%
		final SeekBar sekBar = (SeekBar) dialog
				.findViewById(R.id.sekBar_flow_warning);
		// Progress is the percentage minus 50, so 85% sets progress 35.
		sekBar.setProgress(flowWarning - 50);
		sekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This only previews the value; nothing is saved until confirm.
				int percent = progress + 50;
				double d = totalSize * percent/100.0;
				// Formatting with Locale.US guarantees a dot as the decimal separator, so
				// Double.valueOf can parse the rounded text in any default locale.
				d = Double.valueOf(String.format(Locale.US, "%.2f", d));
				tvInfo.setText(percent + "%" + "(" + String.format("%.2f", d) + "MB)");
			}
		});
		// 确定
		Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is taken from the seek bar at confirm time, applying the same offset
				// of 50.
				flowWarning = sekBar.getProgress()+50;
				dialog.dismiss();
				DatabaseAdapter adapter = new DatabaseAdapter(
						SettingActivity.this);
				adapter.update("gprs_set", "flowwarning", flowWarning);
				adapter.close();
				txt_flow_warning.setText(flowWarning + "%");
				// 设为false，在下次流量监控的时候重新检测是否超出预警
				GprsRecordService.hadFlowWarning = false;
			}
		});
		// 取消
		Button btn_cancle = (Button) dialog.findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// 获取本月已用流量（校准后，不含今日）
		DatabaseAdapter adapter = new DatabaseAdapter(SettingActivity.this);
		// The stored figure excludes today, because the used-flow dialog subtracted today's
		// traffic before saving.
		usedSize = adapter.queryDouble("gprs_set", "usedsize");
		adapter.close();
		// 获取今日已用流量
		long todayUsedSize = GprsRecordService.getTodayGprs(SettingActivity.this);
		// 加上今日已用流量
		usedSize+=todayUsedSize/1024.0/1024.0;
		txt_tomonth_used.setText(String.format("%.2f", usedSize) + "MB");
	}
}
