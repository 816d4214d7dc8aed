// Stand-in for the integration server's field that refers to a document type by name.
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public class NSRecordRef extends NSField {
    private NSName target;

    NSRecordRef() {
        super(FIELD_RECORDREF);
    }

    void readData(IData data) {
        super.readData(data);
        target = NSName.create(ValuesEmulator.getString(data, "target"));
    }

    public Values getFieldData() {
        Values data = super.getFieldData();
        ValuesEmulator.put(data, "target", target.getFullName());
        return data;
    }

    public NSName getTargetName() {
        return target;
    }
}
