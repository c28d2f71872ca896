/*
 * Declares native string getters whose values come from native-lib, which the static block loads
 * once when the class is first initialised. ConfigModule exports the A-prefixed getters to
 * JavaScript as constants. MainApplication combines getEngineHost and getEnginePort into engine
 * URLs.
 */
package com.dorbevia;

/**
 * Get data from native code
 */
@SuppressWarnings("JniMissingFunction")
public class ConfigWrapper {
    static {
        // If the library cannot be loaded, initialising the class throws, so no instance can be
        // created and no getter can run.
        System.loadLibrary("native-lib");
    }

    /**
     * Each getter returns a String produced by native code; ConfigModule puts it into its
     * constants without change.
     */
    public native String getA653783();

    public native String getA783448();

    public native String getA642293();

    public native String getA672766();

    public native String getA632522();

    public native String getA682265();

    public native String getA521929();

    public native String getA671685();

    public native String getA511448();

    public native String getA561193();

    public native String getA519868();

    public native String getA559412();

    public native String getA599266();

    public native String getA449822();

    public native String getA448349();

    public native String getA478195();

    public native String getA438758();

    // engine host config
    public native String getEngineHost();

    public native String getEnginePort();

    // request url format
    public native String getRequestUrlMediaFile();

    public native String getRequestUrlHttpFormat();

    public native String getRequestUrlHlsFormat();

    // engine api url format
    public native String getHttpTaskIsOnline();

    public native String getHttpTaskLogin();

    public native String getHttpTaskShutdown();

    public native String getHttpTaskGetProfile();

    public native String getHttpTaskScreenStatus();

    public native String getHttpTaskGetExtensions();

    public native String getHttpTaskAddExtensions();

    public native String getHttpTaskLogout();

    public native String getHttpTaskSegmentOutput();

    public native String getHttpTaskClearCache();

    public native String getHttpTaskSegmentDirect();

    public native String getHttpTaskGetSetting();

    public native String getHttpTaskSetSetting();
}
