/*
 * Gates an activity behind an agreement dialog whose state is a boolean in the default shared
 * preferences. agreed() is called by the gated activity. Without the flag, it launches this
 * activity with the caller's intent as an extra and finishes the caller. This activity shows the
 * raw eula text in a dialog. Agreeing stores the flag and relaunches the saved intent, while
 * disagreeing just finishes.
 */
package com.galnezo.android.fotolife;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Eula extends Activity {
  private static final String TAG = "Eula";
  private static final String LAUNCH_INTENT = "launch_intent";
  public static final String PREFERENCE_NAME = "eula_agreement";

  /**
   * When this returns false the caller has already been asked to finish and Eula is starting in
   * its place.
   */
  public static boolean agreed(Activity activity) {
    Context context = activity.getApplicationContext();
    boolean isAgreed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
        PREFERENCE_NAME, false);
    if (!isAgreed) {
      activity.startActivity(
          new Intent(activity, Eula.class)
              .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
              .putExtra(LAUNCH_INTENT, activity.getIntent())
          );
      activity.finish();
    }

    return isAgreed;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, String.format("getCallingPackage(): %s", getCallingPackage()));

    final ScrollView view = new ScrollView(this);
    final TextView notice = new TextView(this);
    notice.setPadding(10, 10, 10, 10);
    view.addView(notice);

    String title = null;

    try {
      BufferedReader br = new BufferedReader(
          new InputStreamReader(getResources().openRawResource(R.raw.eula), "UTF-8")
          );
      final StringBuilder body = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        // The first line of the resource becomes the dialog title, and each later line, ending in
        // a newline, becomes the body.
        if (title == null) {
          title = line;
        } else {
          body.append(line).append("\n");
        }
      }
      br.close();
      notice.setText(body.toString());
    } catch (Exception e) {
      // A missing or unreadable resource aborts creation of the activity.
      throw new RuntimeException(e);
    }

    final Intent intent = getIntent().getParcelableExtra(LAUNCH_INTENT);
    Log.d(TAG, String.format("Intent: %s", intent));

    final Eula activity = this;

    new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(title)
        .setView(view)
        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            final SharedPreferences.Editor editor = PreferenceManager.
              getDefaultSharedPreferences(activity).edit();
            editor.putBoolean(PREFERENCE_NAME, true);
            // The flag is committed before relaunch, so the relaunched activity's agreed() check
            // passes.
            editor.commit();

            activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            activity.finish();
          }
        })
        .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int i) {
            activity.finish();
          }
        })
        .show();
  }
}
