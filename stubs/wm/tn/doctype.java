// Plain stand-in for a trading-partner document type service: view returns, for "typeId", the
// type kept in the server home as config/tn/<typeId>.ndf (the node.ndf form), as "type".
package wm.tn;

import com.wm.app.b2b.server.NodeFile;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.io.File;

public final class doctype {
    public static void view(IData pipeline) throws Exception {
        String typeId = ValuesEmulator.getString(pipeline, "typeId");
        File file = new File(new File(Server.getConfDir(), "tn"), typeId + ".ndf");
        if (!file.isFile()) {
            throw new ServiceException("Unknown document type: " + typeId);
        }
        IData type = NodeFile.read(file);
        ValuesEmulator.put(pipeline, "type", (IDataCodable) () -> type);
    }
}
