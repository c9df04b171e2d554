/*
 * Robolectric tests for MyAlarmManagerService, driven by starting it with intents carrying "time",
 * "pendingIntent", "id" and "stop" extras. Each test starts the service, then checks the shadow
 * AlarmManager's schedule or the broadcasts caught by a receiver. Future times are expected to
 * become alarms, and past or missing times to be broadcast at once.
 */
package com.prilelia.alarmmanagerhelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	List<Intent> got = new ArrayList<>();
	/**
	 * One minute ahead, so reminders at this time stay scheduled instead of being sent straight
	 * away.
	 */
	long later = System.currentTimeMillis() + 60000;

	@Before
	public void listen() {
		// One receiver is registered for both actions, so every broadcast lands in got in arrival
		// order.
		BroadcastReceiver r = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { got.add(i); }
		};
		app.registerReceiver(r, new IntentFilter("PRILELIA_REMINDER"));
		app.registerReceiver(r, new IntentFilter("CALLER"));
	}

	void start(Intent i) {
		// Each call builds a fresh service instance, and idling the main looper delivers any
		// queued broadcast before the test asserts.
		Robolectric.buildService(MyAlarmManagerService.class, i).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent caller(long time) {
		// Repeated calls match on action and request code, so they yield the same token, which
		// lets one cancel affect a later start.
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("CALLER"), PendingIntent.FLAG_IMMUTABLE);
		return new Intent().putExtra("time", time).putExtra("pendingIntent", pi);
	}

	void fire() {
		// Fires the earliest alarm, so in the first test the reminder at later fires before the
		// one at later + 1.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachReminderFiresAtItsTime() {
		start(new Intent().putExtra("time", later + 1));
		start(new Intent().putExtra("time", later));
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
		assertEquals(later, a.getTriggerAtMs());
		assertTrue(a.isAllowWhileIdle());
		fire();
		assertEquals(later, got.get(0).getLongExtra("time", 0));
	}

	@Test
	public void passedReminderIsSentAtOnce() {
		// With no time extra, the reminder is expected to go out at once carrying time 0.
		start(new Intent());
		assertEquals(0, got.get(0).getLongExtra("time", -1));
	}

	@Test
	public void callerIntentIsSentWhenItsAlarmFires() {
		start(caller(later).putExtra("id", 7));
		assertEquals(7, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
		fire();
		assertEquals("CALLER", got.get(0).getAction());
	}

	@Test
	public void passedCallerIntentIsSentAtOnceUnlessCancelled() {
		Intent i = caller(0);
		start(i);
		assertEquals("CALLER", got.remove(0).getAction());
		((PendingIntent)i.getParcelableExtra("pendingIntent")).cancel();
		start(i);
		assertTrue(got.isEmpty());
	}

	@Test
	public void stopCancelsOnlyThatId() {
		start(caller(later));
		start(caller(later).putExtra("id", 2));
		// A stop with id 2 should remove only the id 2 alarm; the remaining one keeps request code
		// 1, the default id.
		start(new Intent().putExtra("time", later).putExtra("id", 2).putExtra("stop", true));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
		// Even with a past time, a stop must send nothing and must clear the id 1 alarm.
		start(caller(0).putExtra("stop", true));
		assertTrue(got.isEmpty() && alarms.getScheduledAlarms().isEmpty());
	}
}
