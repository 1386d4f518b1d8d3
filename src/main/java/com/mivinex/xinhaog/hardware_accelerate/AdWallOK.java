/*
 * Shows the ad_wall_ok layout as a title-less screen whose btn_know button just finishes it.
 * HardwareAccelerateActivity opens it after checkScore has spent the credits.
 */
package com.mivinex.xinhaog.hardware_accelerate;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mivinex.xinhaog.MyActivity;
import com.mivinex.xinhaog.R;

public class AdWallOK extends MyActivity{

	private Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //不显示标题 
		setContentView(R.layout.ad_wall_ok);
		
		btnOK = (Button) findViewById(R.id.btn_know);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdWallOK.this.finish();
			}
		});
	}
}
