// Stand-in for the integration server's field of a record. Its data: "name", "kind" (string,
// record, object or recref), "dim" (0, 1 or 2), "wrapper" (an object's Java type), "contentType"
// (a name and facets), and for records "fields", for references "target".
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.schema.ContentType;
import com.wm.util.Values;

import java.util.Arrays;

public class NSField extends NSNode {
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECORDREF = 4;
    public static final NSType TYPE = new NSType("field");
    private static final String[] KINDS = {"", "string", "record", "object", "recref"};

    private final int type;
    private String name;
    private int dims;
    private String wrapper;
    private ContentType contentType;

    NSField(int type) {
        this.type = type;
    }

    /** Builds the field that the data describes; a missing kind is a string. */
    public static NSField create(IData data) {
        int type = Math.max(FIELD_STRING, Arrays.asList(KINDS).indexOf(ValuesEmulator.getString(data, "kind")));
        NSField field = type == FIELD_RECORD ? new NSRecord(null)
                : type == FIELD_RECORDREF ? new NSRecordRef() : new NSField(type);
        field.readData(data);
        return field;
    }

    void readData(IData data) {
        name = ValuesEmulator.getString(data, "name");
        String dim = ValuesEmulator.getString(data, "dim");
        dims = dim == null ? 0 : Integer.parseInt(dim);
        wrapper = ValuesEmulator.getString(data, "wrapper");
        Object content = ValuesEmulator.get(data, "contentType");
        contentType = content instanceof IData ? new ContentType((IData) content) : null;
    }

    /** The field's data, the form that create reads. */
    public Values getFieldData() {
        Values data = new Values();
        putIfSet(data, "name", name);
        ValuesEmulator.put(data, "kind", KINDS[type]);
        ValuesEmulator.put(data, "dim", Integer.toString(dims));
        putIfSet(data, "wrapper", wrapper);
        putIfSet(data, "contentType", contentType == null ? null : contentType.getAsData());
        return data;
    }

    static void putIfSet(IData data, String key, Object value) {
        if (value != null) {
            ValuesEmulator.put(data, key, value);
        }
    }

    public Values getValues() {
        Values values = super.getValues();
        IDataCursor c = getFieldData().getCursor();
        while (c.next()) {
            ValuesEmulator.put(values, c.getKey(), c.getValue());
        }
        return values;
    }

    public NSType getNodeTypeObj() {
        return TYPE;
    }

    /** The field's name; a document type without one takes its node name. */
    public String getName() {
        return name != null || getNSName() == null ? name : getNSName().getNodeName().toString();
    }

    public int getType() {
        return type;
    }

    public int getDimensions() {
        return dims;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getJavaWrapperTypeString() {
        return wrapper;
    }
}
