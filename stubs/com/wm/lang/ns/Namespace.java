// Stand-in for the integration server's namespace: its packages and nodes, and service invocation
// on the calling thread's call stack.
package com.wm.lang.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class Namespace {
    protected final Map<String, NSPackage> packages = new LinkedHashMap<>();
    protected final Map<NSName, NSNode> nodes = new LinkedHashMap<>();

    public NSPackage getPackage(String name) {
        return packages.get(name);
    }

    public NSNode getNode(NSName name) {
        return nodes.get(name);
    }

    public IData invoke(NSService service, IData input) throws Exception {
        if (service == null) {
            throw new ServiceException("Service not found");
        }
        IData pipeline = input == null ? IDataFactory.create() : input;
        Stack<NSService> stack = InvokeState.getCurrentState().getCallStack();
        stack.push(service);
        try {
            return ((BaseService) service).baseInvoke(pipeline);
        } finally {
            stack.pop();
        }
    }
}
