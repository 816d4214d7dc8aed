// Stand-in for the integration server's settings: reads the home's config/server.cnf.
package com.wm.util;

import com.wm.app.b2b.server.Server;

public class Config {
    public static String getProperty(String defaultValue, String key) {
        return Server.getSettings().getProperty(key, defaultValue);
    }
}
