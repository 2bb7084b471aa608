/*
 * Drives periodic work through a repeating alarm that broadcasts back to this receiver. setupTimer
 * arms the alarm only while the autoupload_key preference is on, and clearTimer cancels it only
 * while that preference is off. A boot broadcast re-arms the alarm. Each alarm broadcast starts
 * the service whose action is the IPhotoShareService class name.
 */
package com.galnezo.android.fotolife;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class FotoReceiver extends BroadcastReceiver {
  private static final String TAG = "FotoReceiver";

  static public void setupTimer(final Context context) {
    final Context appContext = context.getApplicationContext();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    if (preferences.getBoolean("autoupload_key", false)) {
      Intent appIntent = new Intent(appContext, FotoReceiver.class);
      // Both methods build the same component, action and request code 0, so the PendingIntents
      // match and cancel finds the alarm set earlier.
      appIntent.setAction(TAG);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, appIntent, 0);

      AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
      // Cancelling first leaves a single alarm. It fires 1 ms from now and then every 60 s of
      // wall-clock time, without waking the device.
      am.cancel(pendingIntent);
      am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1, 60000l, pendingIntent);
    }
  }

  static public void clearTimer(final Context context) {
    final Context appContext = context.getApplicationContext();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    if (!preferences.getBoolean("autoupload_key", false)) {
      Intent appIntent = new Intent(appContext, FotoReceiver.class);
      appIntent.setAction(TAG);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, appIntent, 0);

      AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
      am.cancel(pendingIntent);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.d(TAG, String.format("onReceive:action:%s", action));
    // Only the alarm's own action and boot completion are handled; any other action is ignored.
    if (action.equals(TAG)) {
      Intent i = new Intent(IPhotoShareService.class.getName());
      context.getApplicationContext().startService(i);
    } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
      setupTimer(context.getApplicationContext());
    }
  }
}
