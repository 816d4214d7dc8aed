// Stand-in for the analytics server's event collector.
package com.talrero.common.mapi;

public interface IMonitorDataCollector {
    void addEvent(Event event);
}
