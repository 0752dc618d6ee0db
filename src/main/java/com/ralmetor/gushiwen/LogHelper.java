package com.ralmetor.gushiwen;

import android.util.Log;

/**
 * Writes the app's messages to Android's log.
 */
public class LogHelper
{
    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
    }
}
