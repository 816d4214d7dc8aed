// Stand-in for the rules engine's unchecked local server error.
package com.blazesoft.server.local;

public class NdLocalServerRuntimeException extends RuntimeException {
}
