// Stand-in for the integration server's package archives: zips a package's folder in the home, and
// replaces the folder with a zip's contents.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PackageReplicator {
    /** Zips every file of the package; the stand-in takes no include or exclude lists. */
    public static void createPackageZip(String packageName, File zipFile, String[] include, String[] exclude)
            throws IOException {
        Path dir = Server.getResources().getPackageDir(packageName).toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path file : walk(dir)) {
                if (Files.isRegularFile(file) && !file.equals(zipFile.toPath().toAbsolutePath())) {
                    out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
        }
    }

    public static void installPackageZip(String packageName, File zipFile) throws IOException {
        Path dir = Server.getResources().getPackageDir(packageName).toPath();
        if (Files.exists(dir)) {
            List<Path> old = walk(dir);
            old.sort(Comparator.reverseOrder());
            for (Path file : old) {
                Files.delete(file);
            }
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path target = dir.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            }
        }
    }

    private static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.collect(Collectors.toList());
        }
    }
}
