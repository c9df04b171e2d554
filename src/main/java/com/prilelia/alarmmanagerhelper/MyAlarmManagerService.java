/*
 * Started service that reads a time in milliseconds, an optional PendingIntent and a stop flag
 * from its start intent. It then schedules, fires at once or cancels an exact wake-up alarm aimed
 * at AlarmReceiver. Each start is handled in full, and then the service stops itself.
 */
package com.prilelia.alarmmanagerhelper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class MyAlarmManagerService extends Service {

	
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void scheduleAlarm(long time, PendingIntent pi) {
		AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// From API 23 on, the alarm must also be allowed to fire while idle
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
		}
		else {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, pi);
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		long time = intent.getLongExtra("time", 0);
		PendingIntent pi = intent.getParcelableExtra("pendingIntent");
		boolean stop = intent.getBooleanExtra("stop", false);
		
		// A stop request always takes the second branch, even without a PendingIntent, because
		// only that branch builds the id-based PendingIntent that cancellation must match.
		if (pi == null && !stop) {
				// Build the intent for the receiver

			Intent myIntent = new Intent("com.prilelia.alarmmanagerhelper.ALARM"); 
			myIntent.setClass(getApplicationContext(), AlarmReceiver.class);
			myIntent.putExtra("time", time);

			if (time < System.currentTimeMillis()) {
				// Time already passed, broadcast immediately
				sendBroadcast(myIntent);
			}
			else {
				PendingIntent pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), (int)time, myIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
				scheduleAlarm(time, pendingIntent); 
			}
		}
		else {
				// Build the intent for the receiver

			Intent myIntent = new Intent("com.prilelia.alarmmanagerhelper.ALARM_PENDINGINTENT"); 
			myIntent.setClass(getApplicationContext(), AlarmReceiver.class);
			myIntent.putExtra("time", time);
			myIntent.putExtra("pendingIntent", pi);

			// A past time sends the caller's PendingIntent directly with RESULT_OK and bypasses
			// the receiver; a stop request skips this and goes to cancellation.
			if (!stop && time < System.currentTimeMillis()) {
				try {
					if (pi != null) {
						pi.send(Activity.RESULT_OK);
					}
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			else {
				// Cancel matches only an alarm built with the same id, action and receiver class;
				// the extras are ignored, and a missing id defaults to 1.
				int id = intent.getIntExtra("id", 1);
				PendingIntent pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
				if (stop) {
					AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
					alarmMgr.cancel(pendingIntent);
				}
				else {
					scheduleAlarm(time, pendingIntent); 
				}
			}
		}

		stopSelf(startId);
		// START_NOT_STICKY means the system does not restart the service with a null intent if it
		// is killed.
		return START_NOT_STICKY;
	}
}
