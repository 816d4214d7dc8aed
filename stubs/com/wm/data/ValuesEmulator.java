// Stand-in for the integration server's keyed access to a pipeline.
package com.wm.data;

public class ValuesEmulator {
    public static void put(IData data, String key, Object value) {
        IDataUtil.put(data.getCursor(), key, value);
    }

    public static Object get(IData data, String key) {
        IDataCursor c = data.getCursor();
        return c.first(key) ? c.getValue() : null;
    }

    public static String getString(IData data, String key) {
        return IDataUtil.getString(data.getCursor(), key);
    }
}
