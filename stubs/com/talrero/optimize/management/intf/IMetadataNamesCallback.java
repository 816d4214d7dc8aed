// Stand-in for the analytics server's callback on a metadata name listing.
package com.talrero.optimize.management.intf;

import com.talrero.optimize.management.intf.IMetadataPublisher.MetadataType;

import java.util.Collection;

public interface IMetadataNamesCallback {
    void failed(MetadataType type, String message);

    void processed(MetadataType type, Collection<String> names);
}
