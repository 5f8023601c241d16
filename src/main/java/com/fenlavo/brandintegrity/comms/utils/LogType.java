package com.fenlavo.brandintegrity.comms.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to separate out logs within the application, making filtering logs that much quicker.
 */
public enum LogType {
    /**
     * A new constant needs a case in every switch below. Otherwise the defaults leave it disabled,
     * hidden and with an empty name.
     */
    Database (0);

    int rawValue;

    LogType(int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Determine if logs of a type can be used.
     */
    public boolean enabled() {
        switch (this) {
            case Database:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determine if logs of a type should be printed to console.
     */
    public boolean print() {
        // Database logs are enabled and viewable but are never printed to the console.
        switch (this) {
            case Database:
                return false;
            default:
                return false;
        }
    }

    /**
     * Determine if logs of a type are viewable within the debug menu.
     */
    public boolean viewable() {
        switch (this) {
            case Database:
                return true;
            default:
                return false;
        }
    }

    public String getName() {
        switch (this) {
            case Database:
                return "Database Log";
            default:
                return "";
        }
    }

    /**
     * Despite the name, only viewable types are returned, for listing in the debug menu.
     */
    public static List<LogType> allValues() {
        List<LogType> list = new ArrayList<>();

        for (LogType log : LogType.values()) {
            if (log.viewable()) {
                list.add(log);
            }
        }

        return list;
    }

}
