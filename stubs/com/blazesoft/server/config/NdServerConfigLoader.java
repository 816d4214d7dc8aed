// Stand-in for the rules engine's server file loader. The stand-in's server file is a Java
// properties file whose key entryPoints lists the entry points, comma-separated.
package com.blazesoft.server.config;

import com.blazesoft.server.base.NdServerException;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class NdServerConfigLoader {
    public static NdServerConfigLoader getDefaultServerConfigLoader() {
        return new NdServerConfigLoader();
    }

    public NdServerConfig load(String path) throws NdServerException {
        Properties props = new Properties();
        try (Reader in = new FileReader(path)) {
            props.load(in);
        } catch (IOException e) {
            throw new NdServerException("Cannot read server file " + path, e);
        }
        Set<String> entryPoints = new LinkedHashSet<>();
        for (String entryPoint : props.getProperty("entryPoints", "").split(",")) {
            if (!entryPoint.isBlank()) {
                entryPoints.add(entryPoint.trim());
            }
        }
        return new NdServerConfig(entryPoints);
    }
}
