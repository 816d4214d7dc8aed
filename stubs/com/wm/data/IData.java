// Stand-in for the integration server's pipeline document: an ordered list of keys and values.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
