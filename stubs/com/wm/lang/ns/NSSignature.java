// Stand-in for the integration server's service signature: an input and an output record, kept
// as data under "input" and "output".
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public class NSSignature {
    private final NSRecord input;
    private final NSRecord output;

    public NSSignature(Namespace ns, IData data) {
        input = record(ns, data, "input");
        output = record(ns, data, "output");
    }

    public static NSSignature create(Namespace ns, Values data) {
        return new NSSignature(ns, data);
    }

    private static NSRecord record(Namespace ns, IData data, String key) {
        Object value = data == null ? null : ValuesEmulator.get(data, key);
        return value instanceof IData ? (NSRecord) NSField.create((IData) value) : new NSRecord(ns);
    }

    public NSRecord getInput() {
        return input;
    }

    public IData getAsData() {
        Values data = new Values();
        ValuesEmulator.put(data, "input", input.getFieldData());
        ValuesEmulator.put(data, "output", output.getFieldData());
        return data;
    }
}
