/*
 * Checks the statistics agent. A resume and pause of MyActivity appends a "stay" record to
 * AgentCache with the page and whole seconds, and stop and destroy append "end" and unbind the
 * service. The second test covers the report alarm. A stored interval of 30 gives a 60000 ms
 * alarm. A server reply of 90, received when the period broadcast reports the cache, gives 90000.
 * A stored value that is not a number leaves the alarm as it is.
 */
package com.mivinex.plugin.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mivinex.plugin.statistics.common.AgentCache;
import com.mivinex.plugin.statistics.common.DeviceInfo;
import com.mivinex.plugin.statistics.receiver.NetworkChangeReceiverTest;
import com.mivinex.plugin.statistics.service.MivinexService;
import com.mivinex.xinhaog.MyActivity;

import stubserver.StatisticsStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MivinexAgentTest {

	@Test
	public void pageStayIsCachedBetweenResumeAndPause() throws Exception {
		ActivityController<MyActivity> page = Robolectric.buildActivity(MyActivity.class).create().start().resume();
		// Real time must pass for the stay: 1.1 s is recorded as 1 second.
		Thread.sleep(1100);
		page.pause();
		JSONArray records = AgentCache.load(page.get());
		// Records are appended, so the last one is the newest.
		JSONObject stay = records.getJSONObject(records.length() - 1);
		assertEquals("stay", stay.getString("type"));
		assertEquals(MyActivity.class.getName(), stay.getString("page"));
		assertEquals(1, stay.getLong("seconds"));
		page.stop().destroy();
		records = AgentCache.load(page.get());
		assertEquals("end", records.getJSONObject(records.length() - 1).getString("type"));
		// One unbound connection shows that destroy unbound the service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void reportIntervalOf30Gives60s90Gives90sAndNoNumberLeavesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The preference file name is this prefix plus the device id; writing under that name puts
		// the interval where the agent reads it.
		SharedPreferences prefs = app.getSharedPreferences("mivinex_agent_online_setting_" + DeviceInfo.getDeviceId(app), Context.MODE_PRIVATE);
		prefs.edit().putString("report_interval_time", "30").commit();
		MivinexService service = Robolectric.buildService(MivinexService.class).create().get();
		// bindService then connects to a real service instance instead of getting no binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MivinexService.class), service.onBind(null));
		MivinexAgent.onCreate(app);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The stored 30 becomes a 60000 ms alarm, not 30000.
		assertEquals(60000, alarms.peekNextScheduledAlarm().interval);

		StubServer.start();
		StatisticsStub.setReportInterval(90);
		try {
			MivinexAgent.onResume(app);
			MivinexAgent.onPause(app);
			// The period broadcast makes the agent report. The server's reply carries the new
			// interval, which the loop below waits for.
			app.sendBroadcast(new Intent("com.mivinex.plugin.statistics.period"));
			NetworkChangeReceiverTest.waitFor(() -> alarms.peekNextScheduledAlarm().interval == 90000);
			// Rescheduling replaces the alarm rather than adding a second one.
			assertEquals(1, alarms.getScheduledAlarms().size());
			assertEquals(0, AgentCache.load(app).length());
			// The check runs at once: a value that is not a number does not change the 90000 ms
			// alarm.
			prefs.edit().putString("report_interval_time", "soon").commit();
			assertEquals(90000, alarms.peekNextScheduledAlarm().interval);
		} finally {
			// Resetting the server's interval keeps other tests from receiving 90.
			StatisticsStub.setReportInterval(null);
		}
	}
}
