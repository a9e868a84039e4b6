package jp.co.quadenia.mobileselectsdk;

import java.lang.reflect.Field;

/** The SDK keeps its context and helpers in statics, which outlive one test's application: tests reset them. */
public final class SdkStatics {
    private SdkStatics() {
    }

    public static void reset() throws Exception {
        QuadeNiaSDKFacade.clearApplicationContext();
        set("jp.co.quadenia.mobileselectsdk.database.InterceptDatabase", "instance", null);
        set("jp.co.quadenia.mobileselectsdk.bridge.MSBridge", "settingsInstance", null);
        set("jp.co.quadenia.mobileselectsdk.bridge.MSBridge", "settingsCallback", null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
