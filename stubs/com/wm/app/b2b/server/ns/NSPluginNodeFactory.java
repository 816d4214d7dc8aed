// Stand-in for the integration server's plug-in node factory: builds the nodes of one node type.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.Locale;

public interface NSPluginNodeFactory {
    NSNode createFromNodeDef(Package pkg, NSName name, Values nodeData);

    String getNSType();

    String getDisplayName(Locale locale);

    String getDisplayInfo(Locale locale);
}
