/*
 * Builds a fresh server home for tests and calls services in it as a client would. lay copies
 * packages/ and writes server.cnf, and start lays the home and boots the server from it. A test
 * must start the server before calling invoke, which looks a service up by name in the current
 * namespace. values, load and pipeline turn test text and key/value lists into the server's data
 * types.
 */
package com.talrero.ruleservice;

import com.wm.app.b2b.server.NodeFile;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Lays a fresh server home from packages/ and drives the stand-in server as a caller would. */
public final class Host {
    /**
     * The host and port as the server registers itself, matching what lay writes into server.cnf.
     */
    public static final String SERVER_ID = "rulehost:5555";

    /** A fresh home in dir: packages/ copied, settings for host rulehost, port 5555 and H2. */
    public static File lay(Path dir) throws IOException {
        // This path is resolved against the working directory, so tests must run from the project
        // root.
        Path source = Paths.get("packages");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            // Files.walk lists each directory before its contents, so every directory exists
            // before files are copied into it. Files.copy fails if dir already holds these files.
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = dir.resolve("packages").resolve(source.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target);
            }
        }
        Files.createDirectories(dir.resolve("config"));
        // The audit pool URL puts the H2 database at dir/audit and runs wmruledist.sql on each new
        // connection. Backslashes become slashes so that Windows paths fit the URL.
        Files.writeString(dir.resolve("config/server.cnf"), "watt.server.port=5555\nwatt.server.hostname=rulehost\n"
                + "watt.server.jdbc.ProcessAudit.url=jdbc:h2:" + dir.resolve("audit").toAbsolutePath().toString().replace("\\", "/")
                + ";INIT=RUNSCRIPT FROM '" + dir.resolve("packages/WmRules/config/wmruledist.sql").toAbsolutePath()
                        .toString().replace("\\", "/") + "'\n");
        return dir.toFile();
    }

    public static File start(Path dir) throws Exception {
        File home = lay(dir);
        Server.start(home);
        return home;
    }

    /** Values read from their node.ndf form. */
    public static Values values(String json) throws IOException {
        // NodeFile.read takes a file, so the text goes through a temporary file, which is deleted
        // even if reading fails.
        File file = File.createTempFile("values", ".ndf");
        try {
            Files.writeString(file.toPath(), json);
            return NodeFile.read(file);
        } finally {
            file.delete();
        }
    }

    public static Properties load(File file) throws IOException {
        Properties props = new Properties();
        try (Reader in = new FileReader(file)) {
            props.load(in);
        }
        return props;
    }

    /** A pipeline of the given key, value pairs. */
    public static IData pipeline(Object... keysAndValues) {
        IData pipeline = IDataFactory.create();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            ValuesEmulator.put(pipeline, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return pipeline;
    }

    public static IData invoke(String service, IData pipeline) throws Exception {
        return Namespace.current().invoke(Namespace.getService(NSName.create(service)), pipeline);
    }

    /** Invokes the service with the given key, value pairs as its input pipeline. */
    public static IData invoke(String service, Object... keysAndValues) throws Exception {
        return invoke(service, pipeline(keysAndValues));
    }
}
