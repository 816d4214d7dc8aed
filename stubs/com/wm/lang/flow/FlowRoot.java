// Stand-in for the integration server's flow: its steps run in order on one pipeline.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowRoot {
    private final List<FlowInvoke> steps = new ArrayList<>();

    public FlowRoot(Values values) {
    }

    public void addNode(FlowInvoke step) {
        steps.add(step);
    }

    public void invoke(IData pipeline) throws Exception {
        for (FlowInvoke step : steps) {
            step.invoke(pipeline);
        }
    }
}
