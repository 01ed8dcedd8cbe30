/*
 * Persists a small set of settings in one SharedPreferences file and reads them back: a last
 * update timestamp, a downloading flag, an enable flag, an update interval and a task timeout.
 * Every save and get method opens the same file through getSharedPreferences, so a value written
 * by one caller is seen by any later reader in the app. Save methods do nothing for a null
 * context. Read methods fall back to the caller's default for a null context or an absent key. The
 * class holds no state of its own; all state lives in the preferences file.
 */
package com.netease.environment.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
    /**
     * The single preferences file name shared by all accessors; renaming it leaves previously
     * saved values unreadable.
     */
    private static final String PREFERENCES_CONFIG = "environment_preferences_config";
    private static final String CONFIG_UPDATE_DATA_TIME = "update_data_time";
    /**
     * Readers and writers must use this exact key string, since changing it makes isDownloading
     * miss values already saved under it.
     */
    private static final String CONFIG_DOWNLOADING = "downlaoding";
    private static final String CONFIG_ENABLE = "enable";
    private static final String CONFIG_UPDATE_INTERVAL = "update_interval";
    private static final String CONFIG_TASK_TIMEOUT = "task_timeout";

    /**
     * Single place where the file is opened, so every accessor reads and writes the same file.
     */
    private static SharedPreferences getSharedPreferences(Context context,
                                                          String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_APPEND);
    }

    /**
     * 保存更新数据的时间
     *
     * @param timeStamp 上次更新的时间戳
     */
    public static void saveUpdateDataTime(Context context, long timeStamp) {
        // A null context makes the save a silent no-op rather than throwing.
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null && preferences.edit() != null) {
                // commit() writes synchronously on the calling thread, so a later
                // getUpdateDataTime sees the new value at once.
                preferences.edit()
                        .putLong(CONFIG_UPDATE_DATA_TIME, timeStamp)
                        .commit();
            }
        }
    }

    /**
     * 获取上次更新数据的时间
     *
     * @param defaultValue 默认值
     */
    public static long getUpdateDataTime(Context context, long defaultValue) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null) {
                // Returns defaultValue when no timestamp has been saved yet; for example, on first
                // run getUpdateDataTime(ctx, 0) yields 0.
                return preferences.getLong(CONFIG_UPDATE_DATA_TIME, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Stores the downloading flag under the key that isDownloading reads.
     */
    public static void saveDownloadState(Context context, boolean flag) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null && preferences.edit() != null) {
                preferences.edit()
                        .putBoolean(CONFIG_DOWNLOADING, flag)
                        .commit();
            }

        }
    }

    /**
     * The default value is returned when no download state has been saved or the context is null.
     */
    public static boolean isDownloading(Context context, boolean defaultValue) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null) {
                return preferences.getBoolean(CONFIG_DOWNLOADING, defaultValue);
            }

        }
        return defaultValue;
    }

    /**
     * Stores the enable flag that isEnable reads back.
     */
    public static void saveEnableState(Context context, boolean flag) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null && preferences.edit() != null) {
                preferences.edit()
                        .putBoolean(CONFIG_ENABLE, flag)
                        .commit();
            }

        }
    }

    /**
     * The default value is returned when no enable state has been saved or the context is null.
     */
    public static boolean isEnable(Context context, boolean defaultValue) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null) {
                return preferences.getBoolean(CONFIG_ENABLE, defaultValue);
            }

        }
        return defaultValue;
    }

    /**
     * Stores the interval read by getUpdateInterval; there is no range check, so zero or negative
     * values are saved as given.
     */
    public static void saveUpdateInterval(Context context, long timeInterval) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null && preferences.edit() != null) {
                preferences.edit()
                        .putLong(CONFIG_UPDATE_INTERVAL, timeInterval)
                        .commit();
            }
        }
    }

    public static long getUpdateInterval(Context context, long defaultValue) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null) {
                // Example: with nothing saved, getUpdateInterval(ctx, 3600) returns 3600; after
                // saveUpdateInterval(ctx, 60) it returns 60 whatever default is passed.
                return preferences.getLong(CONFIG_UPDATE_INTERVAL, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Stores the timeout read by getTaskTimeout; like the other setters it overwrites any earlier
     * value.
     */
    public static void saveTaskTimeout(Context context, long timeout) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null && preferences.edit() != null) {
                preferences.edit()
                        .putLong(CONFIG_TASK_TIMEOUT, timeout)
                        .commit();
            }
        }
    }

    public static long getTaskTimeout(Context context, long defaultValue) {
        if (context != null) {
            SharedPreferences preferences = getSharedPreferences(context, PREFERENCES_CONFIG);
            if (preferences != null) {
                // Falls back to defaultValue when no timeout has been saved.
                return preferences.getLong(CONFIG_TASK_TIMEOUT, defaultValue);
            }
        }
        return defaultValue;
    }

}
