/*
 * Keeps an in-memory log for each type behind a single, eagerly created instance. Each LogType
 * decides whether it is enabled, whether it is printed to logcat with a timestamp, and whether it
 * gets a stored list. Lists are made only for viewable types, at construction. All addLog
 * overloads feed the four-argument form, getLogForType joins a type's entries with newlines, and
 * clearLog resets a list.
 */
package com.fenlavo.brandintegrity.comms.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BILogger {
    private static final String TAG = BILogger.class.getSimpleName();
    private static final BILogger instance = new BILogger();
    /**
     * A static switch that silences every addLog call when false.
     */
    private static boolean loggingEnabled = true;

    private Map<LogType, List<String>> log;
    private int MAX_LOG_LENGTH = 1000;

    public static BILogger getInstance() {
        return instance;
    }

    private BILogger() {
        log = new HashMap<>();
        for (LogType type : LogType.values()) {
            if (type.viewable()) {
                log.put(type, new ArrayList<>());
            }
        }
    }

    public void addLog(LogType logType, String log) {
        addLog(logType, null, true, log);
    }

    public void addLog(LogType logType, String tag, String log) {
        addLog(logType, tag, true, log);
    }

    public void addLog(LogType logType, String tag, boolean viewable, String log) {
        if (!loggingEnabled || !logType.enabled()) return;

        if (logType.print()) {
            Log.d(tag != null ? tag : TAG, "[" + new Date() + "] " + log);
        }

        if (viewable) {
            List<String> logs = this.log.get(logType);
            // Trimming runs before the add: at 1001 entries the list is cut to the last 1000, and
            // the new entry makes 1001 again.
            if (logs.size() > MAX_LOG_LENGTH) {
                Timber.d("addLog: SIZE: " + logs.size());
                try {
                    // Keep only the most recent entries
                    logs = new ArrayList<>(logs.subList(logs.size() - MAX_LOG_LENGTH, logs.size()));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            logs.add(log);
            // Needed because trimming swaps in a new list that the map does not yet hold.
            this.log.put(logType, logs);
        }
    }

    public void clearLog(LogType logType) {
        log.put(logType, new ArrayList<>());
    }

    public String getLogForType(LogType logType) {
        List<String> accessLog = log.get(logType);
        return accessLog != null ? TextUtils.join("\n",log.get(logType)) : "";
    }
}
