// Stand-in for the analytics server's callback on a metadata change.
package com.talrero.optimize.management.intf;

public interface IValidationCallback {
    void failed(String subject, String type, String reason);

    void success(String subject, String type, String reason);
}
