package com.dravero.appinstaller;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path helpers for the storage volume scan of TcApplication.
 */
public final class AppUtil {
    /**
     * Gets the answer of a confirmation dialog, 0 for the first choice.
     */
    public interface ProgressListener {
        void onConfirmed(int choice);
    }

    /**
     * Two groups of four hex digits joined by '-', in either case, such as "1234-ABCD".
     */
    public static final Pattern VOLUME_ID = Pattern.compile("[0-9a-f]{4}-[0-9a-f]{4}", Pattern.CASE_INSENSITIVE);

    /**
     * The path without a trailing slash; "/" stays as it is.
     */
    public static String normalizePath(String path) {
        // Strips every trailing slash: "/a//" gives "/a", while "/" stays "/".
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The path with one trailing slash, the form storage roots are kept in.
     */
    public static String normalizeRoot(String path) {
        // Extra slashes collapse to one: "/a//" gives "/a/".
        return AppUtils.addSlash(normalizePath(path));
    }

    /**
     * The /storage/ folder of a /mnt/media_rw/ volume, or null when there is none.
     */
    public static String resolveVolume(String mountDir) {
        // Cuts the 14 characters of "/mnt/media_rw/": "/mnt/media_rw/1234-abcd/" gives
        // "/storage/1234-abcd". mountDir must start with that prefix, and a path shorter than 14
        // characters throws.
        String storagePath = "/storage/" + normalizePath(mountDir).substring(14);
        return new File(storagePath).isDirectory() ? storagePath : null;
    }

    /**
     * The volume ID (such as "1234-abcd") in the path, or null.
     */
    public static String findVolumeMatch(String path) {
        Matcher matcher = VOLUME_ID.matcher(path);
        // Only the first match counts.
        return matcher.find() ? matcher.group() : null;
    }
}
