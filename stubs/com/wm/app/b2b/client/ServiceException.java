// Stand-in for the integration server client's service error.
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
