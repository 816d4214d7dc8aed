// Stand-in for the integration server's interface of objects that carry their data as a pipeline.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
    IData getIData();
}
