// Stand-in for the rules engine's server error.
package com.blazesoft.server.base;

public class NdServerException extends Exception {
    public NdServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
