// Stand-in for the integration server's in-memory pipeline document.
package com.wm.data;

public class ISMemDataImpl extends BasicData {
}
