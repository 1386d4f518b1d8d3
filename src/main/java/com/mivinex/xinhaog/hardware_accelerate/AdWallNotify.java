/*
 * Shows a title-less screen (the title feature is requested before setContentView) whose btn_100
 * stores 100 in the static action field and closes it. HardwareAccelerateActivity reads that field
 * in onResume and resets it to 0.
 */
package com.mivinex.xinhaog.hardware_accelerate;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mivinex.xinhaog.MyActivity;
import com.mivinex.xinhaog.R;

public class AdWallNotify extends MyActivity {
	
	private Button btn100;
	public static int action = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //不显示标题 
		setContentView(R.layout.ad_wall_over);
		
		btn100 = (Button) findViewById(R.id.btn_100);
		btn100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action = 100;
				
				AdWallNotify.this.finish();
			}
		});
	}
}
