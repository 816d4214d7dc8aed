// Stand-in for the rules engine's checked local server error.
package com.blazesoft.server.local;

public class NdLocalServerException extends Exception {
    public NdLocalServerException(String message) {
        super(message);
    }
}
