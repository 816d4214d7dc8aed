// Stand-in for the integration server's pipeline cursor.
package com.wm.data;

public interface IDataCursor {
    boolean first(String key);
    boolean next();
    String getKey();
    Object getValue();
    void setValue(Object value);
    void insertAfter(String key, Object value);
    boolean delete();
    void destroy();
}
