/*
 * Bridges java.util.logging to logcat. reset puts a given handler on the root logger in place of
 * all its existing handlers. publish writes each loggable record with a tag cut from the logger
 * name and a priority mapped from the record's level, then writes the stack trace when the record
 * has one. flush and close have nothing to do because nothing is buffered or held open.
 */
package com.fenlavo.emoba.utils;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends java.util.logging records (such as the socket.io client's) to logcat.
 */
public class AndroidLoggingHandler extends Handler {

    /**
     * Replaces the root logger's handlers with the given one.
     */
    public static void reset(Handler rootHandler) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        // logcat tags are at most 23 characters: keep the end of the logger name.
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        // A 30-character logger name keeps its last 23 characters, those at indexes 7 to 29; a
        // null name becomes an empty tag.
        String tag = name.length() > 23 ? name.substring(name.length() - 23) : name;
        int priority = getAndroidLevel(record.getLevel());
        Log.println(priority, tag, new SimpleFormatter().formatMessage(record));
        if (record.getThrown() != null) {
            Log.println(priority, tag, Log.getStackTraceString(record.getThrown()));
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * Levels are compared by intValue, so a level between the standard ones falls into the band
     * below it. For example, CONFIG (700) is at least FINE (500) and maps to DEBUG, while FINER
     * (400) maps to VERBOSE.
     */
    private static int getAndroidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return Log.ERROR;
        if (value >= Level.WARNING.intValue()) return Log.WARN;
        if (value >= Level.INFO.intValue()) return Log.INFO;
        if (value >= Level.FINE.intValue()) return Log.DEBUG;
        return Log.VERBOSE;
    }
}
