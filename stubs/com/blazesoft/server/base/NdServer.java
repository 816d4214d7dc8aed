// Stand-in for the rules engine's server.
package com.blazesoft.server.base;

public abstract class NdServer {
    public abstract void shutdown() throws NdServerException;
}
