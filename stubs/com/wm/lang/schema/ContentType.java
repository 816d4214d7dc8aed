// Stand-in for the integration server's XML Schema content type: its data holds "name" and the
// facets; a derived type's minInclusive facet holds its primitiveType code (the XML Schema Part 2
// primitive datatypes numbered in the order that specification lists them: string 1, boolean 2,
// decimal 3, float 4, double 5, duration 6, dateTime 7, time 8, date 9, ...).
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ContentType {
    private final IData data;

    public ContentType(IData data) {
        this.data = data;
    }

    public String getName() {
        return ValuesEmulator.getString(data, "name");
    }

    public IData getAsData() {
        return data;
    }
}
