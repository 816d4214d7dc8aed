// Stand-in for the integration server's developer utility services.
package wm.dev;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class util {
    /** getSystemAttributes: "Version", the server's version followed by its build in brackets. */
    public static void getSystemAttributes(IData pipeline) {
        ValuesEmulator.put(pipeline, "Version", Server.VERSION);
    }
}
