package com.jaltemex.common;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: each test's application gets fresh process-wide singletons, as a new process would. */
public final class AppState {
    private AppState() {
    }

    /**
     * Clears each class's sInstance by reflection. The names must match those fields, or
     * setStaticField fails.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(SettingPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Statistic.class, "sInstance", null);
    }
}
