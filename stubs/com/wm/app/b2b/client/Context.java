// Stand-in for the integration server client's session: a handle on this server.
package com.wm.app.b2b.client;

public class Context {
}
