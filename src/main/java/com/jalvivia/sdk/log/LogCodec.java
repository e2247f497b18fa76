/*
 * Writes to Android logcat with the caller's simple class name as tag, then appends the time and a
 * class|method:line reference. Every write is gated by the public DEBUG flag, which is off by
 * default. The one-argument log takes its priority from the settable level, the keyed log from a
 * fixed key-to-priority map, and the exception log writes the stack trace at error priority. All
 * three get their tag and suffix from getAutoJumpLogInfos, which relies on being called directly
 * from them.
 */
package com.jalvivia.sdk.log;

import android.util.Log;

import java.text.SimpleDateFormat;

public class LogCodec {
    /**
     * While false, nothing reaches logcat, though each log call still walks the stack before
     * checking it.
     */
    public static boolean DEBUG = false;
    private static String TAG = "LogCodec";

    private static final int LOG_LEVEL_VERBOSE = 0;
    private static final int LOG_LEVEL_DEBUG = 1;
    private static final int LOG_LEVEL_INFO = 2;
    private static final int LOG_LEVEL_WARN = 3;
    private static final int LOG_LEVEL_ERROR = 4;
    public static final int LOGCAT_DEV_INFO = 1;
    public static final int LOGCAT_CONNECT_TIME = 2;
    public static final int LOGCAT_FIRST_VIDEO = 3;
    public static final int LOGCAT_VIDEO_INFO = 4;
    public static final int LOGCAT_AUDIO_INFO = 5;
    /**
     * Defaults to error priority; setLogLevel accepts any int, and values outside 0 to 4 fall to
     * debug in log(String).
     */
    private static int mLogLevel = LOG_LEVEL_ERROR;

    public static int getLogLevel() {
        return mLogLevel;
    }

    public static void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public static void log(String content) {
        String[] autoJumpLogInfos = getAutoJumpLogInfos();
        if (DEBUG) {
            switch (mLogLevel) {
                case LOG_LEVEL_ERROR:
                    Log.e(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                    break;
                case LOG_LEVEL_WARN:
                    Log.w(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                    break;
                case LOG_LEVEL_INFO:
                    Log.i(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                    break;
                case LOG_LEVEL_DEBUG:
                    Log.d(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                    break;
                case LOG_LEVEL_VERBOSE:
                    Log.v(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                    break;
                default:
                    Log.d(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                    break;
            }
        }
    }

    public static void log(int key, String content) {
        String[] autoJumpLogInfos = getAutoJumpLogInfos();
        // The key, not mLogLevel, sets the priority here; keys other than the five LOGCAT_
        // constants print nothing.
        switch (key) {
            case LOGCAT_DEV_INFO:
                if (DEBUG){
                    Log.v(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                }
                break;
            case LOGCAT_CONNECT_TIME:
                if (DEBUG) {
                    Log.d(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                }
                break;
            case LOGCAT_FIRST_VIDEO:
                if (DEBUG){
                    Log.i(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                }
                break;
            case LOGCAT_VIDEO_INFO:
                if (DEBUG) {
                    Log.w(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                }
                break;
            case LOGCAT_AUDIO_INFO:
                if (DEBUG) {
                    Log.e(autoJumpLogInfos[0], content + "\n  " + autoJumpLogInfos[1]);
                }
                break;
        }
    }

    public static void log(Exception exception) {
        String[] autoJumpLogInfos = getAutoJumpLogInfos();
        if (DEBUG) {
            Log.e(autoJumpLogInfos[0],
                    Log.getStackTraceString(exception) + "\n  " + autoJumpLogInfos[1]);
        }
    }

    //The following method is used to jump to the specified line of the Java file when the console outputs logs.
    public static String[] getAutoJumpLogInfos() {
        // Fallback tag and an empty suffix, returned when the stack is too short to reach a
        // caller.
        String[] infos = new String[] { "Panda" , "" };
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        if (elements.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return infos;
        } else {
            infos[0] = elements[4].getClassName()
                    .substring(elements[4].getClassName().lastIndexOf(".") + 1);
            infos[1] = " at " + longToString(System.currentTimeMillis(), "HH:mm:ss")
                    + "\n (" + elements[4].getClassName() + "|" + elements[4].getMethodName()
                    + "().java:" + elements[4].getLineNumber() + ")";

            return infos;
        }
    }

    private static String longToString(long currentTime, String formatType)
    {
        // Each call builds a new formatter, so no SimpleDateFormat is shared between threads; it
        // uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        return formatter.format(currentTime);
    }
}
