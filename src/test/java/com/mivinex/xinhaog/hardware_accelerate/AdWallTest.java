/*
 * Checks the two notices AdWallOK and AdWallOKAll in the same way. Each one is brought to resumed,
 * logs its onResume, finishes when its btn_know is clicked, and logs onPause once paused.
 */
package com.mivinex.xinhaog.hardware_accelerate;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.R;

/** The credit campaign's end notices: their buttons close them. */
@RunWith(RobolectricTestRunner.class)
public class AdWallTest {

	@Before
	public void reset() {
		ShadowLog.clear();
	}

	/**
	 * The helper is generic so any Activity type can be checked with the button id it uses. The
	 * log is cleared before each test so that these onResume and onPause matches come from this
	 * activity.
	 */
	private static <T extends Activity> void closesWithItsButton(Class<T> type, int button) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		T activity = controller.get();
		assertTrue(Fixture.logged("MobclickAgent", "onResume " + type.getName()));
		activity.findViewById(button).performClick();
		assertTrue(activity.isFinishing());
		controller.pause();
		assertTrue(Fixture.logged("MobclickAgent", "onPause " + type.getName()));
	}

	@Test
	public void adWallOkCloses() {
		closesWithItsButton(AdWallOK.class, R.id.btn_know);
	}

	@Test
	public void adWallOkAllCloses() {
		closesWithItsButton(AdWallOKAll.class, R.id.btn_know);
	}
}
