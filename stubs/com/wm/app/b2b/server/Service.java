// Stand-in for the integration server's view of the running service's caller.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Stack;

public class Service {
    /** The service below the running one on the call stack, or null when there is none. */
    public static NSService getCallingService() {
        Stack<NSService> stack = InvokeState.getCurrentState().getCallStack();
        return stack.size() < 2 ? null : stack.elementAt(stack.size() - 2);
    }
}
