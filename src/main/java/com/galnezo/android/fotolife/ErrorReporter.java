/*
 * Installs itself as the process-wide default uncaught-exception handler, wrapping whatever
 * handler was there before. When a thread dies, the device line and stack trace go to a private
 * app file, and the wrapped handler is then called so normal crash handling continues. On a later
 * start, an activity calls bugreport, which reads that file whole into the dialog's Send action.
 * Only one report is kept at a time: each crash overwrites the file.
 */
package com.galnezo.android.fotolife;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;

/**
 * Keeps the report of an uncaught exception in a file and passes the exception on. On a later
 * start, bugreport offers the kept report to the user, who may send it or drop it.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Resolved through getFileStreamPath, so it lives in the app's private files directory;
     * FileOutputStream without append truncates it, keeping only the latest crash.
     */
    private static final String REPORT_FILE = "bug_report.txt";

    private final Context mContext;
    /**
     * May be null when no default handler was installed before setup; uncaughtException checks for
     * this.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private ErrorReporter(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        mContext = context;
        mDefaultHandler = defaultHandler;
    }

    public static void setup(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Repeated setup calls would otherwise wrap one reporter in another, writing the file
        // twice and growing the chain; unwrapping keeps exactly one reporter over the first saved
        // handler.
        if (handler instanceof ErrorReporter) {
            handler = ((ErrorReporter)handler).mDefaultHandler;
        }
        // The application context is kept so the handler, which lives as long as the process,
        // holds no activity.
        Thread.setDefaultUncaughtExceptionHandler(
                new ErrorReporter(context.getApplicationContext(), handler));
    }

    public void uncaughtException(Thread thread, Throwable e) {
        try {
            PrintStream out = new PrintStream(
                    new FileOutputStream(mContext.getFileStreamPath(REPORT_FILE)), false, "UTF-8");
            // First line, for example "MANUFACTURER MODEL (Android RELEASE)", followed by the
            // stack trace.
            out.printf("%s %s (Android %s)%n", Build.MANUFACTURER, Build.MODEL,
                    Build.VERSION.RELEASE);
            e.printStackTrace(out);
            out.close();
        } catch (IOException ignored) {
            // Nothing more can be kept; the exception still goes on below.
        }
        // Passing the exception on keeps the platform's own crash handling after the report is
        // written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Offers a kept report, if any. Either answer drops it; Send first hands it to ACTION_SEND.
     */
    public static void bugreport(final Activity activity) {
        final File file = activity.getFileStreamPath(REPORT_FILE);
        // No kept report means no dialog at all.
        if (!file.exists()) {
            return;
        }
        final String report;
        try {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty file has no token and yields "".
            Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");
            report = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
        } catch (IOException e) {
            // An unreadable report is dropped so it is not retried on every start.
            file.delete();
            return;
        }
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.bug_report)
                .setMessage(R.string.bug_report_message)
                .setPositiveButton(R.string.bug_report_positive_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The file goes first, before the send starts, so the same report
                                // is not offered again after Send.
                                file.delete();
                                activity.startActivity(new Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_SUBJECT,
                                                activity.getString(R.string.bug_report))
                                        .putExtra(Intent.EXTRA_TEXT, report));
                            }
                        })
                .setNegativeButton(R.string.bug_report_negative_button,
                        new DialogInterface.OnClickListener() {
                            // If the dialog is cancelled without either button, neither listener
                            // runs and the file stays for the next start.
                            public void onClick(DialogInterface dialog, int which) {
                                file.delete();
                            }
                        })
                .show();
    }
}
