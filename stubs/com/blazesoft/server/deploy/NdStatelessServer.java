// Stand-in for the rules engine's stateless server. It runs no rules: a declared entry point
// returns its arguments (one as it is, several as a Vector).
package com.blazesoft.server.deploy;

import com.blazesoft.server.base.NdServer;
import com.blazesoft.server.base.NdServerException;
import com.blazesoft.server.config.NdServerConfig;
import com.blazesoft.server.local.NdLocalServerException;

import java.util.Arrays;
import java.util.Vector;

public class NdStatelessServer extends NdServer {
    private final NdServerConfig config;
    private boolean shutDown;

    private NdStatelessServer(NdServerConfig config) {
        this.config = config;
    }

    public static NdStatelessServer createStatelessServer(NdServerConfig config) {
        return new NdStatelessServer(config);
    }

    /**
     * serverName and context are ignored; the rules engine's server would run the entry point's
     * rules rather than echo args.
     */
    public Object invokeService(String serverName, String entryPoint, Object context, Object[] args)
            throws NdLocalServerException {
        checkEntryPoint(entryPoint);
        return args.length == 1 ? args[0] : new Vector<>(Arrays.asList(args));
    }

    public void resetService(String entryPoint) throws NdLocalServerException {
        checkEntryPoint(entryPoint);
    }

    public void shutdown() throws NdServerException {
        shutDown = true;
    }

    private void checkEntryPoint(String entryPoint) throws NdLocalServerException {
        if (shutDown) {
            throw new NdLocalServerException("Server is shut down");
        }
        if (!config.getEntryPoints().contains(entryPoint)) {
            throw new NdLocalServerException("Unknown entry point: " + entryPoint);
        }
    }
}
