// Stand-in for the integration server's namespace services.
package wm.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public final class ns {
    /** getNode: the node named by "name", in "node"; no "node" when there is none. */
    public static void getNode(IData pipeline) {
        NSNode node = Namespace.current().getNode(NSName.create(ValuesEmulator.getString(pipeline, "name")));
        if (node != null) {
            ValuesEmulator.put(pipeline, "node", node);
        }
    }
}
