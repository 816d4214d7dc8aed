// Stand-in for the integration server's per-thread invoke state: the stack of running services.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Stack;

public class InvokeState {
    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);
    private final Stack<NSService> callStack = new Stack<>();

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    public Stack<NSService> getCallStack() {
        return callStack;
    }
}
