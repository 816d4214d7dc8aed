// Stand-in for the integration server itself: a home folder (config/, packages/), its settings
// (config/server.cnf, Java properties) and the start that loads every package in the home.
// main: <home> [folder:service key=value ...] starts the server, invokes the service with the
// given string inputs and prints the output pipeline.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class Server {
    /** The stand-in server's version, then its build in brackets. */
    public static final String VERSION = "1.0 (stand-in 1)";

    private static File home;
    private static Properties settings = new Properties();
    private static final Resources resources = new Resources();

    public static synchronized void start(File serverHome) throws Exception {
        home = serverHome.getAbsoluteFile();
        getConfDir().mkdirs();
        settings = new Properties();
        File cnf = new File(getConfDir(), "server.cnf");
        if (cnf.exists()) {
            try (Reader in = new FileReader(cnf)) {
                settings.load(in);
            }
        }
        JDBCConnectionManager.closeAll();
        Namespace.reset();
        PackageManager.loadAll();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        if (args.length > 1) {
            IData input = IDataFactory.create();
            for (int i = 2; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                ValuesEmulator.put(input, args[i].substring(0, eq), args[i].substring(eq + 1));
            }
            System.out.println(Namespace.current().invoke(Namespace.getService(NSName.create(args[1])), input));
        }
        JDBCConnectionManager.closeAll();
    }

    public static File getHome() {
        return home;
    }

    public static Properties getSettings() {
        return settings;
    }

    public static Resources getResources() {
        return resources;
    }

    public static File getConfDir() {
        return new File(home, "config");
    }
}
