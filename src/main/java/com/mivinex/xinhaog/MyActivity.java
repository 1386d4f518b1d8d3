package com.mivinex.xinhaog;

import android.app.Activity;
import android.os.Bundle;

import com.mivinex.plugin.statistics.MivinexAgent;
import com.umeng.analytics.MobclickAgent;

public class MyActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	//初始化Agent
    	MivinexAgent.onCreate(this);
   
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		//页面停留时长统计
		MivinexAgent.onResume(this);
		// Umeng is paired only across resume and pause, while onCreate and onDestroy report to
		// MivinexAgent alone.
		MobclickAgent.onResume(this);
		// Zero means the screen size is not read yet; getInfo repeats on every resume until
		// SCREEN_WIDTH is non-zero.
		if(SConfig.SCREEN_WIDTH == 0)
		{
			SConfig.getInfo(this);
		}
	}

    
	@Override
	protected void onPause() {
		super.onPause();
		//页面停留时长统计
		MivinexAgent.onPause(this);
		MobclickAgent.onPause(this);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//销毁时做统计
		MivinexAgent.onDestroy(this);
	}
    
    
}
