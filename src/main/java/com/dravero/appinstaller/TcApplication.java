/*
 * Application-wide state holder: locale codes, theme choice, a cancel flag and the list of storage
 * roots. scanStorage builds storagePaths from vold.fstab on old releases and from /proc/mounts. It
 * then merges in roots derived from the app-specific external directories, which getStorageRoots
 * fetches on a helper thread. findStorageRoot runs that scan lazily while needsInit is set and
 * matches a path against the result. onCreate publishes the static instance and fills country and
 * language, which getLocaleIndex maps to a small index. needsInit and scanNeeded together decide
 * whether a later scanStorage call repeats the work or returns at once.
 */
package com.dravero.appinstaller;

import android.app.Application;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import app.install.TargetSdkStrictMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Scanner;

public class TcApplication extends Application {
    /**
     * Read once at class load. Every SDK check below uses this value, except one check in
     * getStorageRoots that reads Build.VERSION.SDK_INT directly.
     */
    public static final int sdkLevel = AppUtils.getSdkVersion();
    public Locale locale;
    public TcApplication() {
        locale = null;
        new Hashtable();
        // Because needsInit starts true, the first findStorageRoot call runs scanStorage.
        // scanStorage turns needsInit into scanNeeded, so that first scan is never skipped.
        needsInit = true;
        // Captured once at construction. scanStorage uses it to recognise the primary storage when
        // remapping /data/media paths and when merging roots.
        externalStorageDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath();

        handler = new Handler();
        uiThemeMode = -1;
        shownFileType = 0;
        contentUri = null;
        pendingName = null;
        pendingUri = null;
        uriList = null;
        runningLoaders = 0;
    }

    @Override
    public final void onCreate() {
        // Set before anything else, so the static field points at this application from the start
        // of onCreate onward.
        instance = this;

        try {
            // StrictMode setup runs only on API 24 and up, and before super.onCreate. Any failure
            // there is swallowed so startup continues.
            if (sdkLevel >= Build.VERSION_CODES.N) {
                TargetSdkStrictMode.applyStrictMode(this);
            }
        } catch (Throwable t) {
        }

        super.onCreate();
        // An empty country or language from the default locale stays empty. getLocaleIndex then
        // falls back to 1.
        locale = Locale.getDefault();
        country = locale.getCountry();
        language = locale.getLanguage();
        country = country.toUpperCase();
        language = language.toUpperCase();
    }

    /**
     * Null until onCreate runs.
     */
    public static TcApplication instance;
    public Thread workerThread = null;
    /**
     * Filled by scanStorage in discovery order and read by findStorageRoot, where the first prefix
     * match wins.
     */
    public final ArrayList<String> storagePaths = new ArrayList<>();
    /**
     * Filled only on API 30 and up, with media_rw mount names stored without their /mnt/media_rw/
     * prefix.
     */
    public final ArrayList<String> removablePaths = new ArrayList<>();
    /**
     * Forces the next scanStorage call to rescan; that call clears it.
     */
    public boolean needsInit;
    /**
     * scanStorage sets this from what it reads. It stays false only when vold.fstab gave mount
     * points and no /proc/mounts line starts with /dev/, /mnt/media_rw/ or /data/privatemode. In
     * that case later calls return early with the old lists.
     */
    public boolean scanNeeded = true;
    public final String externalStorageDir;
    public final Handler handler;
    public String country = "";
    public String language = "";

    /**
     * Maps the uppercase country code to an index. It falls back to the language code only when
     * the country has no entry, and to 1 when neither matches or country is null. For example,
     * country DE gives 'E' 69 * 256 + 'D' 68 = 17732, which returns 1.
     */
    public final int getLocaleIndex() {
        String cc = country;
        String lang = language;
        int index = 1;
        int code;

        if (cc != null) {
            int len = cc.length();
            if (len >= 2) {
                // key: last char * 256 + second-to-last char
                code = cc.charAt(len - 1) * 256 + cc.charAt(len - 2);
                switch (code) {
                    case 16725: // UA
                    case 18242: // BG
                    case 21075: // SR
                    case 21842: // RU
                    case 21849: // YU
                    case 22850: // BY
                        return 3;

                    case 17732: // DE
                    case 20037: // EN
                        return index;

                    case 17733: // EE
                    case 21580: // LT
                    case 22092: // LV
                        return 8;

                    case 18771: // SI
                    case 19283: // SK
                    case 19536: // PL
                    case 20306: // RO
                    case 21064: // HR
                    case 21832: // HU
                    case 23107: // CZ
                        return 2;

                    case 19529: // IL
                        return 6;

                    case 20035: // CN
                        return 11;

                    case 20054: // VN
                        return 9;

                    case 20554: // JP
                        return 13;

                    case 21063: // GR
                        return 4;

                    case 21067: // KR
                        return 14;

                    case 21076: // TR
                        return 5;

                    case 22356: // TW
                        return 12;

                    default:
                        break;
                }
            }
            // Reached for unlisted countries or country codes shorter than two letters. Only AR
            // and TH change the result, so language AR with country DE still returns 1, because DE
            // returns first.
            if (lang != null && lang.length() >= 2) {
                int langLen = lang.length();
                switch (lang.charAt(langLen - 1) * 256 + lang.charAt(langLen - 2)) {
                    case 21057: // AR
                        index = 7;
                        break;

                    case 18516: // TH
                        index = 10;
                        break;
                }
            }
        }
        return index;
    }

    /**
     * -1 means not yet resolved; getThemeStyle fills it on first use.
     */
    public int uiThemeMode = -1;

    /**
     * Reads the night-mode bits and caches 0 for night or 1 for day. An undefined mode leaves -1,
     * so the next call reads the configuration again. Any value other than 1 picks the dark dialog
     * style on API 21 and up, and 0 below that.
     */
    public final int getThemeStyle() {
        if (uiThemeMode == -1) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    uiThemeMode = 0;
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    uiThemeMode = 1;
                    break;

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    uiThemeMode = -1;
                    break;
            }
        }
        if (uiThemeMode != 1) {
            return sdkLevel >= Build.VERSION_CODES.LOLLIPOP ? R.style.DialogBlack : 0;
        }
        return R.style.DialogLight;
    }

    /**
     * As in onCreate, the country and language are uppercased for getLocaleIndex.
     */
    @Override
    public final void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        locale = Locale.getDefault();
        country = locale.getCountry().toUpperCase();
        language = locale.getLanguage().toUpperCase();
    }

    /**
     * Maps a numeric error code to a localized message, with codes 2, 5 and 10 sharing one text.
     * Any code other than 2 through 10 yields null rather than a string, so callers must handle
     * null.
     */
    public final String getErrorMessage(int code) {
        int res;
        switch (code) {
            case 2:
            case 5:
            case 10:
                res = R.string.error_inzip;
                break;

            case 3:
                res = R.string.error_write;
                break;

            case 4:
                res = R.string.error_readzip;
                break;

            case 6:
                res = R.string.zip_pack_abort;
                break;

            case 7:
                res = R.string.error_zipunsupported;
                break;

            case 8:
                res = R.string.error_encrypted;
                break;

            case 9:
                res = R.string.zip_pack_nomem;
                break;

            default:
                return null;
        }

        return getResourceString(res);
    }

    /**
     * Lists volume roots from the app-specific external dirs. With rootsOnly false it holds the
     * roots interleaved with the full app paths, with the first entry's path left out.
     */
    public final String[] getStorageRoots(boolean rootsOnly) {
        if (sdkLevel < Build.VERSION_CODES.KITKAT) {
            return null;
        }

        File[] dirs = null;
        // While more than five loaders still run, the lookup is skipped and the method returns null.
        if (runningLoaders <= 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ExternalDirsHolder holder = new ExternalDirsHolder();
            new Thread(new ExternalDirsLoader(this, holder)).start();
            // wait() must be called while holding the holder's monitor. The wait lasts at most
            // 3000 ms, and an interrupt is swallowed and treated like a timeout. If the loader has
            // not filled holder.files by then, it is still null and the method returns null.
            synchronized (holder) {
                try {
                    holder.wait(3000);
                } catch (Throwable t) {
                }
            }
            dirs = holder.files;
        }

        if (dirs == null || dirs.length <= 0) {
            return null;
        }

        int count = dirs.length;
        // Example: with 3 dirs and rootsOnly false, the capacity is 5, laid out as root0, root1, path1,
        // root2, path2.
        int capacity = rootsOnly ? count : count * 2 - 1;
        String[] result = new String[capacity];
        for (int i = 0; i < count; i++) {
            // The normalized full path is what goes into the even slots when rootsOnly is false;
            // only its cut-down root goes into the odd slots.
            String normalized = AppUtil.normalizePath(
                    dirs[i].getAbsolutePath());
            String cur = AppUtil.normalizePath(normalized);
            // cut the app-specific part to get the volume root
            int cutPoint = cur.toLowerCase().lastIndexOf("android/data/");
            if (cutPoint >= 0) {
                // The character before the match is dropped as well. For example,
                // /storage/emulated/0/Android/data/com.x/files matches at 20, and substring(0, 19)
                // gives /storage/emulated/0.
                cur = cur.substring(0, cutPoint - 1);
            } else {
                // Fallback when the path has no Android/data/ part: cut at the package name, then
                // drop two more trailing segments. For example, /mnt/sd/a/b/com.dravero.x/files
                // becomes /mnt/sd/a/b, then /mnt/sd/a, then /mnt/sd.
                int appPos = cur.lastIndexOf("com.dravero");
                if (appPos >= 0) {
                    cur = cur.substring(0, appPos - 1);
                    int lastSlash = cur.lastIndexOf('/');
                    if (lastSlash >= 0) {
                        cur = cur.substring(0, lastSlash);
                    }
                    lastSlash = cur.lastIndexOf('/');
                    if (lastSlash >= 0) {
                        cur = cur.substring(0, lastSlash);
                    }
                }
            }
            String root = AppUtil.normalizeRoot(cur);
            if (rootsOnly) {
                result[i] = root;
            } else if (i == 0) {
                result[0] = root;
            } else {
                result[i * 2 - 1] = root;
                result[i * 2] = normalized;
            }
        }
        return result;
    }

    /**
     * Compared against 5 before another loader thread is started. Within this class it is only
     * set, to zero, by the constructor.
     */
    public volatile int runningLoaders = 0;

    /**
     * Shared between getStorageRoots and its loader thread, and used as the monitor for the
     * bounded wait. files stays null until the loader sets it.
     */
    public final class ExternalDirsHolder {
        public File[] files = null;
    }

    /**
     * Returns the first storagePaths entry, after normalizeRoot, that the target string starts
     * with, scanning storage first if needsInit is set. No match, a null target or any error gives
     * null.
     */
    public final String findStorageRoot(String target) {
        try {
            if (needsInit) {
                scanStorage();
            }
            if (storagePaths == null) {
                return null;
            }
            ArrayList<String> paths = storagePaths;
            int total = paths.size();
            String root = "";
            for (int i = 0; i < total; i++) {
                String item = paths.get(i);
                AppUtil.normalizeRoot(item);
            }
            // The first prefix match in list order wins, so the order scanStorage builds decides
            // between overlapping roots.
            for (int i = 0; i < total; i++) {
                root = paths.get(i);
                root = AppUtil.normalizeRoot(root);
                if (target.startsWith(root)) {
                    return root;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Rebuilds storagePaths, and on API 30 and up removablePaths, in three stages. First come
     * mount points from vold.fstab and /proc/mounts, then roots from getStorageRoots on API 19 and
     * up, then USB mounts appended last. Each stage swallows its own errors, so a failure leaves
     * the list with whatever earlier stages added.
     */
    public final void scanStorage() {
        String extDir = externalStorageDir;
        int sdk = sdkLevel;
        ArrayList<String> paths = this.storagePaths;
        // A pending needsInit forces a rescan even when the last scan cleared scanNeeded.
        // Otherwise a cleared scanNeeded returns below and keeps the previous lists.
        if (needsInit) {
            scanNeeded = true;
        }
        needsInit = false;
        if (!scanNeeded) {
            return;
        }

        // Used only if Environment throws. Unlike extDir, this value is read again on every scan.
        String extPath = "/storage/emulated/0";
        try {
            extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable ignored) {
        }

        // vols holds mount points named by vold.fstab. usbPaths collects USB mounts separately so
        // they can be appended after all other roots.
        ArrayList vols = new ArrayList();
        ArrayList usbPaths = new ArrayList();
        try {
            try {
                // Both lists are cleared before reading, so a scan that fails partway leaves them
                // partly filled rather than stale.
                paths.clear();
                removablePaths.clear();
                if (sdk < 18) {
                    try {
                        Scanner s = new Scanner(new File("/system/etc/vold.fstab"));
                        while (s.hasNext()) {
                            String line = s.nextLine();
                            if (line.startsWith("dev_mount")) {
                                // For example, the line "dev_mount sdcard /mnt/sdcard auto
                                // /devices/..." has parts[3] auto, which contains no slash, so
                                // parts[2] /mnt/sdcard is taken. Any :suffix is then cut off.
                                String[] parts = line.split("[ \t]");
                                if (parts.length >= 4) {
                                    String mpath = parts[3];
                                    if (!mpath.contains("/")) {
                                        mpath = parts[2];
                                    }
                                    if (mpath.contains(":")) {
                                        mpath = mpath.substring(0, mpath.indexOf(":"));
                                    }
                                    if (!mpath.equals(extPath)) {
                                        vols.add(mpath);
                                    }
                                    // /storage/sdcard is 15 characters long, so /storage/sdcard1
                                    // also adds the alias /storage/removable/sdcard1.
                                    if (mpath.startsWith("/storage/sdcard")) {
                                        mpath = "/storage/removable/sdcard" + mpath.substring(15);
                                        if (!mpath.equals(extPath)) {
                                            vols.add(mpath);
                                        }
                                    }
                                }
                            }
                        }
                        s.close();
                    } catch (Throwable ignored) {
                    }
                }
                // Starts false only when vold.fstab produced entries; any relevant /proc/mounts
                // line below sets it back to true.
                scanNeeded = vols.isEmpty();
                Scanner scanner = new Scanner(new File("/proc/mounts"));
                // Each continue moves on to the next mounts line. The loop ends only when the
                // scanner runs out of lines, after the media_rw cleanup below.
                while (true) {
                    if (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        // Only lines whose source starts with /mnt/media_rw/, /dev/ or
                        // /data/privatemode are examined; all other lines are skipped.
                        if (!line.startsWith("/mnt/media_rw/")) {
                            if (line.startsWith("/dev/") || line.startsWith("/data/privatemode")) {
                                scanNeeded = true;
                            } else {
                                continue;
                            }
                        } else {
                            scanNeeded = true;
                        }
                        String[] parts = line.split("[ \t]");
                        if (parts.length >= 2) {
                            String devPart = parts[0];
                            // Non-/dev/ sources always pass. /dev/ devices pass only for the
                            // listed vold, mmcblk, sd and android prefixes or a name containing
                            // fuse.
                            if (!devPart.startsWith("/dev/")
                                    || devPart.startsWith("/dev/block/vold/")
                                    || devPart.startsWith("/dev/block/mmcblk")
                                    || devPart.startsWith("/dev/block/sd")
                                    || devPart.startsWith("/dev/android/")
                                    || devPart.contains("fuse")) {
                                // parts[1] is the mount directory; parts[0] is the device, used
                                // below to drop list entries equal to it.
                                String mountDir = parts[1];
                                if (sdk >= 30 && mountDir != null) {
                                    try {
                                        if (mountDir.startsWith("/mnt/media_rw/")
                                                && AppUtil.resolveVolume(mountDir) != null) {
                                            // 14 is the length of /mnt/media_rw/, so
                                            // /mnt/media_rw/ABCD-1234 is stored as ABCD-1234.
                                            removablePaths.add(mountDir.substring(14));
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                try {
                                    String resolved = mountDir;
                                    // For example, /mnt/USB_DISK0/udisk0 resolves to its parent
                                    // /mnt/USB_DISK0, so either form can match a vold entry.
                                    if (mountDir.contains("/USB_DISK")) {
                                        int lastSlash = mountDir.lastIndexOf('/');
                                        String tail = mountDir.substring(lastSlash);
                                        if (tail.startsWith("/udisk")) {
                                            resolved = mountDir.substring(0, lastSlash);
                                        }
                                    }
                                    boolean skip;
                                    if (!vols.isEmpty()) {
                                        // with vold.fstab entries only the listed mount points count
                                        boolean actuallyMounted = vols.contains(mountDir) || vols.contains(resolved);
                                        skip = !actuallyMounted;
                                    } else {
                                        // Without vold entries, a keyword hit can still be vetoed
                                        // by a system prefix. For example,
                                        // /mnt/runtime/write/sdcard contains sdcard but is
                                        // rejected by /mnt/runtime.
                                        String[] systemDirs = new String[]{
                                                "/root", "/sys", "/proc", "/system", "/mnt/asec", "/mnt/runtime", "/var/run/arc"
                                        };
                                        String lower = mountDir.toLowerCase();
                                        String[] mountKeywords = new String[]{
                                                "sdcard", "external_sd", "ext_sd", "/sd", "externalsd", "microsd",
                                                "external", "extsd", "usbdisk", "usbdrive", "/storage/usb",
                                                "/storage/private", "usbotg", "media_rw"
                                        };
                                        skip = true;
                                        for (String keyword : mountKeywords) {
                                            if (lower.contains(keyword)) {
                                                skip = false;
                                                break;
                                            }
                                        }
                                        if (skip && AppUtil.findVolumeMatch(lower) != null) {
                                            skip = false;
                                        }
                                        if (!skip) {
                                            for (String prefix : systemDirs) {
                                                if (lower.startsWith(prefix)) {
                                                    skip = true;
                                                    break;
                                                }
                                            }
                                            if (mountDir.equalsIgnoreCase(extPath)) {
                                                skip = true;
                                            }
                                            if (mountDir.contains("/.android_secure")
                                                    || mountDir.contains("/Android/obb/")) {
                                                skip = true;
                                            }
                                        }
                                    }
                                    if (!skip) {
                                        // /data/media/ is 12 characters and the 13th character is
                                        // skipped too. So /data/media/0/usbStorage/sda1 becomes
                                        // the normalized primary storage root followed by
                                        // usbStorage/sda1.
                                        if (mountDir.startsWith("/data/media/") && mountDir.substring(13).startsWith("/usbStorage/sd")) {
                                            mountDir = AppUtil.normalizeRoot(extDir) + mountDir.substring(14);
                                        }
                                        File f = new File(mountDir);
                                        // A mount is added once, and only if it exists as a
                                        // directory. Paths containing usb in any case go to
                                        // usbPaths instead of paths. Entries equal to the device
                                        // string are then removed from whichever list was just
                                        // extended.
                                        if (!paths.contains(mountDir) && !usbPaths.contains(mountDir)
                                                && f.exists() && f.isDirectory()) {
                                            if (!mountDir.toLowerCase().contains("usb")) {
                                                paths.add(mountDir);
                                                for (int i = paths.size() - 1; i >= 0; i--) {
                                                    if (paths.get(i).equals(parts[0])) {
                                                        paths.remove(i);
                                                    }
                                                }
                                            } else {
                                                usbPaths.add(mountDir);
                                                for (int i = usbPaths.size() - 1; i >= 0; i--) {
                                                    if (((String) usbPaths.get(i)).equals(parts[0])) {
                                                        usbPaths.remove(i);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }
                                continue;
                            }
                            continue;
                        }
                        continue;
                    }
                    // drop /mnt/media_rw/ entries whose /storage/ twin is the primary storage or already listed
                    for (int i = paths.size() - 1; i >= 0; i--) {
                        String mediaPath = paths.get(i);
                        if (mediaPath.length() > 14 && mediaPath.startsWith("/mnt/media_rw/")) {
                            // For example, /mnt/media_rw/ABCD-1234 is dropped when
                            // /storage/ABCD-1234 is extDir or is already listed.
                            String storagePath = "/storage/" + mediaPath.substring(14);
                            if (storagePath.equals(extDir) || paths.contains(storagePath)) {
                                paths.remove(i);
                            }
                        }
                    }
                    scanner.close();
                    break;
                }
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }

        try {
            // Merges roots from getStorageRoots(false). Slot 0 is the first volume's root, odd
            // slots are later roots, and even slots are their full app directories.
            if (sdk >= 19) {
                String[] storages = null;
                try {
                    storages = getStorageRoots(false);
                    if (storages != null && storages.length > 0) {
                        String firstNorm = AppUtil.normalizePath(storages[0]);
                        boolean seen = firstNorm.equals(extDir);
                        // The first root is added unless it equals extDir or is already in paths
                        // or usbPaths.
                        if (!seen) {
                            int n = 0;
                            while (n < paths.size()) {
                                if (paths.get(n).equals(firstNorm)) break;
                                n++;
                            }
                            seen = (n < paths.size());
                        }
                        if (!seen) {
                            int n = 0;
                            while (n < usbPaths.size()) {
                                if (((String) usbPaths.get(n)).equals(firstNorm)) {
                                    seen = true;
                                    break;
                                }
                                n++;
                            }
                        }
                        if (!seen) {
                            paths.add(firstNorm);
                        }
                    }
                } catch (Throwable ignored) {
                }

                try {
                    // empty is taken after the first root may have been added. When paths already
                    // has entries, odd slots (roots) are skipped and only full app directories are
                    // considered; an empty list accepts both.
                    boolean empty = paths.isEmpty();
                    // The lookup is retried only if the first call returned null or threw before
                    // assigning, which can cost another wait of up to three seconds.
                    if (storages == null) {
                        storages = getStorageRoots(false);
                    }
                    if (storages != null && storages.length > 0) {
                        for (int idx = 1; idx < storages.length; idx++) {
                            if ((idx & 1) != 0 && !empty) {
                                continue;
                            }
                            String norm;
                            try {
                                norm = AppUtil.normalizePath(storages[idx]);
                                boolean alreadyIn;
                                alreadyIn = norm.equals(extDir);
                                if (!alreadyIn) {
                                    boolean seen = false;
                                    int n = 0;
                                    while (n < paths.size()) {
                                        if (paths.get(n).equals(norm)) {
                                            seen = true;
                                            break;
                                        }
                                        n++;
                                    }
                                    alreadyIn = seen;
                                }
                                if (!alreadyIn) {
                                    boolean seen = false;
                                    int n = 0;
                                    while (n < usbPaths.size()) {
                                        if (((String) usbPaths.get(n)).equals(norm)) {
                                            seen = true;
                                            break;
                                        }
                                        n++;
                                    }
                                    alreadyIn = seen;
                                }
                                if (alreadyIn) {
                                    continue;
                                }
                                // On API 21 and up, an app-directory slot is added only if it can
                                // be listed and is non-empty; root slots skip this check.
                                if (sdk >= 21 && (idx & 1) == 0) {
                                    try {
                                        File candidate = new File(norm);
                                        String[] contents = candidate.list();
                                        if (contents == null) continue;
                                        if (contents.length == 0) continue;
                                    } catch (Throwable ignored) {
                                        continue;
                                    }
                                }
                                paths.add(norm);
                            } catch (Throwable ignored) {
                                // A failure on one slot stops the merge, keeping the entries added
                                // so far.
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // USB mounts are appended after every other root, so they come last in storagePaths.
            if (!usbPaths.isEmpty()) {
                for (Object path : usbPaths) {
                    paths.add((String) path);
                }
            }
            if (!paths.isEmpty()) {
                return;
            }
        } catch (Throwable ignored) {
        }

        try {
            paths.clear();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any lookup failure, such as an unknown id, returns the literal (error) instead of throwing.
     */
    public final String getResourceString(int resId) {
        try {
            return getString(resId);
        } catch (Throwable e) {
            return "(error)";
        }
    }

    public boolean inventoryMap;
    /** Cancel flag: set by the progress dialog's Cancel button, read by every worker. */
    public volatile boolean cancelRequested = false;
    public int shownFileType = 0;
    public Uri contentUri = null;
    public String pendingName = null;
    public Uri pendingUri = null;
    public ArrayList<Uri> uriList = null;

    public static String providerPrefix = "false";
}
