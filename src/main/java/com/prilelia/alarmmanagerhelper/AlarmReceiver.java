/*
 * Receives the alarm broadcasts that MyAlarmManagerService schedules or sends, and acts on their
 * action. The plain alarm is re-sent as a PRILELIA_REMINDER broadcast with the same time extra.
 * The pending-intent alarm fires the PendingIntent it carries.
 */
package com.prilelia.alarmmanagerhelper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null) {
			Log.d("PrileLiaAlarmManager", "Received " + intent.getAction());
			if (intent.getAction().equals("com.prilelia.alarmmanagerhelper.ALARM")) {
					// Forward the reminder broadcast
				Intent i = new Intent("PRILELIA_REMINDER");
				// A missing time extra is passed on as 0.
				i.putExtra("time", intent.getLongExtra("time", 0l));
				context.sendBroadcast(i);
			}
			if (intent.getAction().equals("com.prilelia.alarmmanagerhelper.ALARM_PENDINGINTENT")) {
					// Trigger the pending intent
				PendingIntent i = intent.getParcelableExtra("pendingIntent");
				try {
					i.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
