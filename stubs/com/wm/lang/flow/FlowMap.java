// Stand-in for the integration server's flow map: its sets applied in order.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowMap {
    private final List<FlowMapSet> sets = new ArrayList<>();

    public FlowMap(Values values) {
    }

    public void addNode(FlowMapSet set) {
        sets.add(set);
    }

    void apply(IData pipeline) {
        for (FlowMapSet set : sets) {
            set.apply(pipeline);
        }
    }
}
