// Stand-in for the analytics server's management API: a small analytics server in the process,
// one for each URL, that lasts as long as the process. A definition file is a Java properties
// file with its name and type (a MetadataType).
package com.talrero.optimize.management;

import com.talrero.common.mapi.Event;
import com.talrero.common.mapi.IMonitorDataCollector;
import com.talrero.optimize.management.intf.IMetadataPublisher;
import com.talrero.optimize.management.intf.IValidationCallback;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Mapi {
    private static final Map<String, AnalyticsServer> servers = new HashMap<>();
    private final AnalyticsServer server;

    public Mapi(String url) {
        synchronized (servers) {
            server = servers.computeIfAbsent(url, u -> new AnalyticsServer());
        }
    }

    public IMetadataPublisher getMetadataPub() {
        return server;
    }

    public AnalyticsServer getMonitorDC() {
        return server;
    }

    /** Nothing to close: the stand-in server lives in the process. */
    public void stop(boolean now) {
    }

    /** What the analytics server at one URL holds: its definitions and the events it received. */
    public static class AnalyticsServer implements IMetadataPublisher, IMonitorDataCollector {
        private final Map<String, MetadataType> definitions = new HashMap<>();
        private final List<Event> events = new ArrayList<>();

        public synchronized void addDefinitions(String dir, long timeout, IValidationCallback callback) {
            File[] files = new File(dir).listFiles(File::isFile);
            if (files == null || files.length == 0) {
                callback.failed(dir, null, "No definitions in " + dir);
                return;
            }
            try {
                for (File file : files) {
                    Properties def = new Properties();
                    try (Reader in = new FileReader(file)) {
                        def.load(in);
                    }
                    definitions.put(def.getProperty("name"), MetadataType.valueOf(def.getProperty("type")));
                }
            } catch (IOException | RuntimeException e) {
                callback.failed(dir, null, e.toString());
                return;
            }
            callback.success(dir, null, files.length + " definitions added");
        }

        public synchronized void deleteMetadata(String name, MetadataType type, IValidationCallback callback) {
            if (type.equals(definitions.get(name))) {
                definitions.remove(name);
                callback.success(name, type.name(), "Deleted");
            } else {
                callback.failed(name, type.name(), "No such definition");
            }
        }

        public synchronized void addEvent(Event event) {
            events.add(event);
        }

        public synchronized List<Event> getEvents() {
            return new ArrayList<>(events);
        }
    }
}
