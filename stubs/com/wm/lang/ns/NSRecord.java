// Stand-in for the integration server's record: a document type node, or a record field, with
// its fields.
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {
    public static final NSType TYPE = new NSType("record");

    private final List<NSField> fields = new ArrayList<>();

    public NSRecord(Namespace ns) {
        super(FIELD_RECORD);
    }

    void readData(IData data) {
        super.readData(data);
        Object list = ValuesEmulator.get(data, "fields");
        if (list instanceof IData[]) {
            for (IData field : (IData[]) list) {
                fields.add(NSField.create(field));
            }
        }
    }

    public Values getFieldData() {
        Values data = super.getFieldData();
        IData[] list = new IData[fields.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = fields.get(i).getFieldData();
        }
        ValuesEmulator.put(data, "fields", list);
        return data;
    }

    public NSType getNodeTypeObj() {
        return TYPE;
    }

    public NSField[] getFields() {
        return fields.toArray(new NSField[0]);
    }

    public NSField getFieldByName(String name) {
        for (NSField field : fields) {
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }
}
