// Stand-in for the integration server's basic pipeline document: keys and values in order.
package com.wm.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class BasicData implements IData {
    final List<String> keys = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public IDataCursor getCursor() {
        return new IDataCursor() {
            int pos = -1;

            public boolean first(String key) {
                int i = keys.indexOf(key);
                if (i >= 0) {
                    pos = i;
                }
                return i >= 0;
            }

            public boolean next() {
                if (pos + 1 < keys.size()) {
                    pos++;
                    return true;
                }
                return false;
            }

            public String getKey() {
                return keys.get(pos);
            }

            public Object getValue() {
                return values.get(pos);
            }

            public void setValue(Object value) {
                values.set(pos, value);
            }

            public void insertAfter(String key, Object value) {
                pos++;
                keys.add(pos, key);
                values.add(pos, value);
            }

            public boolean delete() {
                keys.remove(pos);
                values.remove(pos);
                pos--;
                return true;
            }

            // destroy does nothing in this stub, so the cursor can still be used after it is
            // called. The server's IDataCursor.destroy destroys the cursor.
            public void destroy() {
            }
        };
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=').append(show(values.get(i)));
        }
        return sb.append('}').toString();
    }

    private static String show(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(value); i++) {
            sb.append(i > 0 ? ", " : "").append(show(Array.get(value, i)));
        }
        return sb.append(']').toString();
    }
}
