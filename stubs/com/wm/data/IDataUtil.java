// Stand-in for the integration server's pipeline helpers.
package com.wm.data;

public class IDataUtil {
    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            while (cursor.next()) {
            }
            cursor.insertAfter(key, value);
        }
    }

    public static String getString(IDataCursor cursor, String key) {
        return cursor.first(key) && cursor.getValue() instanceof String ? (String) cursor.getValue() : null;
    }

    public static String[] getStringArray(IDataCursor cursor, String key) {
        return cursor.first(key) && cursor.getValue() instanceof String[] ? (String[]) cursor.getValue() : null;
    }

    /**
     * Only documents and object arrays are copied here. Any other value, such as a mutable Java
     * object, stays shared with the source, and no IOException is declared. The public deepClone
     * instead copies every value by serialization and declares IOException.
     */
    public static IData deepClone(IData data) {
        BasicData copy = new ISMemDataImpl();
        IDataCursor c = data.getCursor();
        IDataCursor out = copy.getCursor();
        while (c.next()) {
            out.insertAfter(c.getKey(), cloneValue(c.getValue()));
        }
        return copy;
    }

    private static Object cloneValue(Object value) {
        if (value instanceof IData) {
            return deepClone((IData) value);
        }
        if (value instanceof Object[]) {
            Object[] copy = ((Object[]) value).clone();
            for (int i = 0; i < copy.length; i++) {
                copy[i] = cloneValue(copy[i]);
            }
            return copy;
        }
        return value;
    }
}
