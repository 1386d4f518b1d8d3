/*
 * Horizontal banner that promotes one app picked at random from DownloadAppCache, with a
 * network-loaded icon, the app name and reward line, and a download button. Everything is built
 * once in setupViews, which each constructor calls. When there is no app to show, the banner hides
 * itself and adds no children. The chosen app and the context are package-visible so
 * DownloadClickListener can act on a button press.
 */
package com.mivinex.plugin.credit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.mivinex.plugin.credit.cache.DownloadAppCache;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.model.vo.DownloadAppInfo;
import com.mivinex.plugin.credit.volley.RequestManager;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class WallBannerView extends LinearLayout {
	
	// Read by DownloadClickListener to reach the task cache, the installer and the service.
	Context context = null;
	private NetworkImageView iconView = null;
	private TextView nameView = null;
	private TextView scoreView = null;
	private Button downloadButton = null;
	
	// Null when the cache had no app, and in that case no download button exists to read it.
	DownloadAppInfo appInfo = null;
	
	private LinearLayout textLayout = null;
	
	private Bitmap normalBitmap = null;
	private Bitmap pressedBitmap = null;

	public WallBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setupViews();
	}
	
	public WallBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupViews();
	}
	
	public WallBannerView(Context context) {
		super(context);
		this.context = context;
		setupViews();
	}
	
	@SuppressLint("DefaultLocale")
	private void setupViews() {
		
		// 5 dp, used for the banner's own padding and for the horizontal padding of the text
		// column.
		int padding = DeviceInfo.dpToPx(context, 5);
		
		setBackgroundColor(Color.argb(128, 81, 81, 81));
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		setPadding(padding, padding, padding, padding);
		
		// Existing layout params are reused with full width and wrapped height; otherwise new ones
		// are created.
		ViewGroup.LayoutParams layParams = getLayoutParams();
		if(layParams == null) {
			layParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		} else {
			layParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		
		setLayoutParams(layParams);
		// ************************************
		// 添加下载图标
		appInfo = DownloadAppCache.getInstance(context).getRandomApp();
		// GONE takes no layout space, and returning early leaves iconView, the text views and
		// downloadButton null.
		if(appInfo == null) {
			setVisibility(View.GONE);
			return;
		}
		iconView = new NetworkImageView(context);
		// The icon is fetched through the shared Volley image loader from RequestManager.
		iconView.setImageUrl(appInfo.iconUrl, RequestManager.getInstance(context).getImageLoader());
		int width = DeviceInfo.dpToPx(context, 68);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		addView(iconView, params);
		// ************************************
		// 添加名称与分数信息
		textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setPadding(padding, 0, padding, 0);
		nameView = new TextView(context);
		nameView.setText(appInfo.name);
		nameView.setTextColor(Color.rgb(249, 190, 10));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		textLayout.addView(nameView, textParams);
		scoreView = new TextView(context);
		// The reward count sits inside an HTML font tag, followed by the integral name from
		// LocalConfig. With a score of 30, the %d becomes 30, and Html.fromHtml shows it in the
		// tag's colour.
		String scoreText = "安装并注册账号奖励 <font color=\"#FC3B07\">%d</font> "+LocalConfig.getInstance(context).getIntegralName();
		scoreText = String.format(scoreText, appInfo.score);
		scoreView.setText(Html.fromHtml(scoreText));
		scoreView.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		textLayout.addView(scoreView, scoreParams);
		LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the text column take the width left between the 68 dp icon and the 83 dp
		// button.
		textContainerParams.weight = 1;
		addView(textLayout, textContainerParams);
		// ************************************
		// 添加下载按钮
		downloadButton = new Button(context);
		try {
			
			InputStream in = context.getAssets().open("credit_down_button_normal.png");
			normalBitmap = BitmapFactory.decodeStream(in);
			in.close();
			in = context.getAssets().open("credit_down_button_pressed.png");
			pressedBitmap = BitmapFactory.decodeStream(in);
			in.close();
			
			// If either image fails to decode, the button keeps its default background but still
			// gets the listener.
			if(normalBitmap != null && pressedBitmap != null) {
				
				BitmapDrawable normalDrawable = new BitmapDrawable(context.getResources(), normalBitmap);
				BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), pressedBitmap);
				
				StateListDrawable stateDrawable = new StateListDrawable();
				stateDrawable.addState(new int[] {-android.R.attr.state_pressed }, normalDrawable);
				stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
				
				// setBackground needs API 16; it is used above 16, and the older
				// setBackgroundDrawable is used otherwise.
				if (android.os.Build.VERSION.SDK_INT > 16)  {  
					downloadButton.setBackground(stateDrawable);
				}  else {  
					downloadButton.setBackgroundDrawable(stateDrawable);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		downloadButton.setOnClickListener(new DownloadClickListener(this));
		
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(DeviceInfo.dpToPx(context, 83),
				DeviceInfo.dpToPx(context, 41));
		addView(downloadButton, buttonParams);
	}
	
	
}
