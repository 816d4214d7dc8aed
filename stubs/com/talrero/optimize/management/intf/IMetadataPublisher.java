// Stand-in for the analytics server's metadata publisher.
package com.talrero.optimize.management.intf;

public interface IMetadataPublisher {
    enum MetadataType { DIMENSION_DEF, EVENT_MAP, HIERARCHY, KPI_DEF, RULE }

    void addDefinitions(String dir, long timeout, IValidationCallback callback);

    void deleteMetadata(String name, MetadataType type, IValidationCallback callback);
}
