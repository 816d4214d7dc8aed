// Stand-in for the integration server's node values: a pipeline document read by key.
package com.wm.util;

import com.wm.data.BasicData;
import com.wm.data.ValuesEmulator;

public class Values extends BasicData {
    public Object get(String key) {
        return ValuesEmulator.get(this, key);
    }
}
