// Stand-in for the integration server's map set: puts a fixed value in the pipeline under the key
// its field names ("/key;type;dim").
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public class FlowMapSet {
    private boolean overwrite;
    private String field;
    private Object input;

    public FlowMapSet(Values values) {
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    void apply(IData pipeline) {
        String key = field.substring(1, field.indexOf(';'));
        if (overwrite || ValuesEmulator.get(pipeline, key) == null) {
            ValuesEmulator.put(pipeline, key, input);
        }
    }
}
