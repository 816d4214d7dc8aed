// Stand-in for the integration server's invokable service.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;

public abstract class BaseService extends NSService {
    /** Runs the service on the pipeline and returns the output pipeline. */
    public abstract IData baseInvoke(IData pipeline) throws Exception;
}
