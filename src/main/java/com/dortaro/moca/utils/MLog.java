/*
 * Routes SDK log output through android.util.Log under one tag. Each call is gated by comparing
 * its level with a process-wide threshold held in a volatile static. Formatting happens only after
 * the gate passes, so suppressed calls cost no String.format. A malformed format falls back to the
 * raw text followed by the arguments instead of throwing.
 */
package com.dortaro.moca.utils;

import android.util.Log;

import com.dortaro.moca.MOCALogLevel;

import java.util.IllegalFormatException;

/**
 * SDK logger. Messages below the configured {@link MOCALogLevel} are dropped. A message is run
 * through String.format only when arguments are given, so a lone message may hold a literal '%'.
 */
public final class MLog {

    private static final String TAG = "MOCA";

    private static volatile MOCALogLevel _level = MOCALogLevel.Info;

    private MLog() {
    }

    public static void setLogLevel(MOCALogLevel level) {
        _level = level;
    }

    public static boolean isVerboseEnabled() {
        return isEnabled(MOCALogLevel.Verbose);
    }

    private static boolean isEnabled(MOCALogLevel level) {
        // A call passes when its level's ordinal is at least the threshold's. Nothing passes while
        // the threshold is Off.
        return _level != MOCALogLevel.Off && level.ordinal() >= _level.ordinal();
    }

    private static String format(String fmt, Object... args) {
        // With no arguments the message is returned untouched, so a literal '%' is never parsed.
        if (args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            // Example: format("%d items", "x") raises an IllegalFormatConversionException, and the
            // result becomes "%d items x".
            StringBuilder sb = new StringBuilder(String.valueOf(fmt));
            for (Object a : args) {
                sb.append(' ').append(a);
            }
            return sb.toString();
        }
    }

    public static void v(String fmt, Object... args) {
        if (isEnabled(MOCALogLevel.Verbose)) Log.v(TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        if (isEnabled(MOCALogLevel.Debug)) Log.d(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        if (isEnabled(MOCALogLevel.Info)) Log.i(TAG, format(fmt, args));
    }

    /**
     * The Throwable overloads skip format, and Java picks them over varargs when a Throwable is
     * the second argument.
     */
    public static void w(String msg, Throwable t) {
        if (isEnabled(MOCALogLevel.Warning)) Log.w(TAG, msg, t);
    }

    public static void w(String fmt, Object... args) {
        if (isEnabled(MOCALogLevel.Warning)) Log.w(TAG, format(fmt, args));
    }

    public static void e(String msg, Throwable t) {
        if (isEnabled(MOCALogLevel.Error)) Log.e(TAG, msg, t);
    }

    public static void e(String fmt, Object... args) {
        if (isEnabled(MOCALogLevel.Error)) Log.e(TAG, format(fmt, args));
    }

    /**
     * wtf is gated at the Error level, the same as e.
     */
    public static void wtf(String msg, Throwable t) {
        if (isEnabled(MOCALogLevel.Error)) Log.wtf(TAG, msg, t);
    }
}
