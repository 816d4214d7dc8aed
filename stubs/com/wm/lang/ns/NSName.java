// Stand-in for the integration server's node name: "folder.sub:node", or "folder.sub" for a folder.
package com.wm.lang.ns;

import com.wm.util.Name;

public class NSName {
    private final String fullName;

    private NSName(String fullName) {
        this.fullName = fullName;
    }

    public static NSName create(String fullName) {
        return new NSName(fullName);
    }

    public static NSName create(String folder, String node) {
        return new NSName(folder + ":" + node);
    }

    /** The folder part: what stands before the colon. */
    public String getInterfaceName() {
        int colon = fullName.indexOf(':');
        return colon < 0 ? fullName : fullName.substring(0, colon);
    }

    public Name getNodeName() {
        int colon = fullName.indexOf(':');
        return new Name(fullName.substring(colon < 0 ? fullName.lastIndexOf('.') + 1 : colon + 1));
    }

    public String getFullName() {
        return fullName;
    }

    public String toString() {
        return fullName;
    }

    public boolean equals(Object o) {
        return o instanceof NSName && ((NSName) o).fullName.equals(fullName);
    }

    public int hashCode() {
        return fullName.hashCode();
    }
}
