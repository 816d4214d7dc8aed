// Stand-in for the integration server's flow step that maps the pipeline, then invokes a service.
package com.wm.lang.flow;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class FlowInvoke {
    private NSName service;
    private FlowMap inputMap;

    public FlowInvoke(Values values) {
    }

    public void setService(NSName service) {
        this.service = service;
    }

    public void setInputMap(FlowMap inputMap) {
        this.inputMap = inputMap;
    }

    void invoke(IData pipeline) throws Exception {
        if (inputMap != null) {
            inputMap.apply(pipeline);
        }
        Namespace.current().invoke(Namespace.getService(service), pipeline);
    }
}
