package com.dravero.appinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import app.install.ZipArchive;
import app.manifest.ManifestParseException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers for archive reading, paths, the info screen and dialogs.
 */
public final class AppUtils {
    /**
     * Gets the index of the chosen dialog button, 0 for the first.
     */
    public interface DialogListener {
        void onChoice(int choice);
    }

    /**
     * DOS code pages of the locale groups of TcApplication.getLocaleIndex, 1 to 14, used for entry
     * names without the UTF-8 flag.
     */
    public static final String[] DOS_CHARSETS = {"IBM437", "IBM852", "IBM866", "x-IBM737", "IBM857", "IBM862",
            "IBM864", "IBM775", "windows-1258", "x-IBM874", "GBK", "Big5", "Shift_JIS", "EUC-KR"};
    /**
     * Windows code pages of the same groups.
     */
    public static final String[] WINDOWS_CHARSETS = {"windows-1252", "windows-1250", "windows-1251", "windows-1253",
            "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258", "x-windows-874", "GBK",
            "Big5", "Shift_JIS", "EUC-KR"};

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // ---- reading archives

    /**
     * Reads until len bytes are in the buffer or the stream ends. Returns the count read, or -1
     * when the stream ended before the first byte.
     */
    public static int readFully(InputStream in, byte[] buffer, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // A short read is not the end of the stream; only a negative count is.
            int read = in.read(buffer, total, len - total);
            if (read < 0) {
                // A partial fill returns the count so far, so callers must compare it with len.
                return total == 0 ? -1 : total;
            }
            total += read;
        }
        return total;
    }

    /**
     * Skips count bytes; a null stream skips nothing. Throws EOFException when the stream ends
     * first.
     */
    public static void skipFully(InputStream in, long count) throws IOException {
        if (in == null) {
            return;
        }
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end, so one byte is read to tell a stall from the end.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public static int readShortLe(int offset, byte[] b) {
        // Unsigned 16 bits, little endian: bytes 0x34 0x12 give 0x1234.
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    public static int readIntLe(int offset, byte[] b) {
        // Signed: a high half of 0x8000 or more sets the sign bit, and readUIntLe masks it off.
        return readShortLe(offset, b) | readShortLe(offset + 2, b) << 16;
    }

    public static long readUIntLe(int offset, byte[] b) {
        // Bytes FF FF FF FF give 4294967295 instead of -1.
        return readIntLe(offset, b) & 0xFFFFFFFFL;
    }

    public static long readLongLe(int offset, byte[] b) {
        // The high word is shifted as a long, so all 64 bits survive. A value above Long.MAX_VALUE
        // comes out negative.
        return readUIntLe(offset, b) | readUIntLe(offset + 4, b) << 32;
    }

    /**
     * Local time of a DOS date and time; 0 for 0.
     */
    public static long dosToJavaTime(int dosTime) {
        if (dosTime == 0) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time and milliseconds, so only the DOS fields count.
        calendar.clear();
        // Bits 25-31 hold the year since 1980, 21-24 the month 1-12 (Calendar months start at 0),
        // 16-20 the day, 11-15 the hour, 5-10 the minute, and 0-4 the seconds halved. 0x00210000
        // is 1980-01-01 00:00:00 in the default time zone.
        calendar.set(1980 + ((dosTime >> 25) & 0x7F), ((dosTime >> 21) & 0x0F) - 1, (dosTime >> 16) & 0x1F,
                (dosTime >> 11) & 0x1F, (dosTime >> 5) & 0x3F, (dosTime & 0x1F) * 2);
        return calendar.getTimeInMillis();
    }

    /**
     * Decodes with the named charset, or the default one when it is not supported.
     */
    public static String decodeUtf(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (Throwable e) {
            // The platform default charset on Android is UTF-8.
            return new String(bytes);
        }
    }

    public static String decodeWithCodePage(int codePage, byte[] bytes) {
        // codePage runs from 1 to 14; 0 or anything above 14 throws
        // ArrayIndexOutOfBoundsException.
        return decodeUtf(bytes, DOS_CHARSETS[codePage - 1]);
    }

    /**
     * Characters the code page lacks become '?'.
     */
    public static byte[] encodeWithCodePage(String text, int codePage) {
        try {
            return text.getBytes(DOS_CHARSETS[codePage - 1]);
        } catch (Throwable e) {
            // Falls back to the default charset when the code page is not supported.
            return text.getBytes();
        }
    }

    public static String charsetForCodePage(int codePage) {
        // Uses the same 1-based index as the DOS table, into the Windows code pages.
        return WINDOWS_CHARSETS[codePage - 1];
    }

    // ---- paths

    public static String addSlash(String path) {
        // An empty path becomes "/".
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * A folder path in the form entry names are joined to: '/' separated, with a trailing slash
     * unless empty.
     */
    public static String normalizePath(String path) {
        path = path.replace('\\', '/');
        // Backslashes become slashes: "a\b" gives "a/b/". An empty path stays empty instead of
        // becoming "/".
        return path.length() == 0 ? path : addSlash(path);
    }

    /**
     * The file path of a file: URI; other paths stay as they are.
     */
    public static String toLocalPath(String path) {
        return path.startsWith("file://") ? urlDecode(path.substring(7)) : path;
    }

    public static String ensureDirectory(String path) throws IOException {
        File dir = new File(path);
        // An existing directory passes. A false mkdirs otherwise means the folder could not be
        // made, also when a file holds the name.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(path);
        }
        return path;
    }

    public static String getFileName(String path) {
        // A path with no slash is returned whole; a trailing slash gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Path segments encoded for a document URI; '/' is kept.
     */
    public static String encodeUriPath(String path) {
        // Other reserved characters, such as ':' and ' ', are escaped.
        return Uri.encode(path, "/");
    }

    public static long getFreeBytes(StatFs stats) {
        // Counts only bytes free for apps, not blocks the file system reserves.
        return stats.getAvailableBytes();
    }

    public static long getTotalBytes(StatFs stats) {
        return stats.getTotalBytes();
    }

    // ---- info screen

    public static String urlDecode(String text) {
        // Unlike form decoding, '+' stays '+'.
        return Uri.decode(text);
    }

    /**
     * The display form of a path or URI: a file: URI is shown as its path.
     */
    public static String formatPath(String path) {
        return toLocalPath(path);
    }

    /**
     * The display name of a content URI; mimeTypeOut[0] gets its MIME type.
     */
    public static String getFileName(Context context, Uri uri, String[] mimeTypeOut) {
        // mimeTypeOut needs at least one slot, and getType may put null in it.
        mimeTypeOut[0] = context.getContentResolver().getType(uri);
        return DocumentTreeHelper.decodeDisplayPath(context.getContentResolver(), uri.toString());
    }

    /**
     * Reads the min SDK from the binary AndroidManifest.xml of the APK, and the target SDK into
     * targetOut[0]. Used where PackageInfo has no SDK versions (below API 24).
     */
    public static String readSdkVersions(String apkPath, String[] targetOut) throws ManifestParseException {
        String ns = "http://schemas.android.com/apk/res/android";
        try {
            // The AssetManager constructor and addAssetPath are hidden, so both are reached by
            // reflection.
            AssetManager assets = AssetManager.class.newInstance();
            int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
            XmlResourceParser parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
            try {
                // Only the first uses-sdk tag counts; the loop returns at it.
                for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && parser.getName().equals("uses-sdk")) {
                        String target = parser.getAttributeValue(ns, "targetSdkVersion");
                        // An absent target gives "", so callers can tell it from a number.
                        targetOut[0] = target != null ? target : "";
                        String min = parser.getAttributeValue(ns, "minSdkVersion");
                        // An absent minSdkVersion means 1, the Android default.
                        return min != null ? min : "1";
                    }
                }
            } finally {
                // Runs also on return, whether or not a tag was found.
                parser.close();
                assets.close();
            }
        } catch (Exception e) {
            // Reflection errors and parse errors alike become ManifestParseException.
            throw new ManifestParseException(e);
        }
        // Reached only when the manifest has no uses-sdk tag.
        throw new ManifestParseException("no uses-sdk");
    }

    /**
     * A label for an SDK level, such as ">=21"; empty for 0.
     */
    public static String formatSdkVersion(int sdk) {
        // Negative values give "", as 0 does.
        return sdk > 0 ? ">=" + sdk : "";
    }

    /**
     * "apk" when the archive is a plain APK, else the text of its JSON metadata (the first .json
     * file at the top level); null when it cannot be read. obbExists[0] is set to 1 when it holds
     * .obb files.
     */
    public static String readArchiveInfo(String path, int[] obbExists) {
        TcApplication app = TcApplication.instance;
        ZipArchive zip = new ZipArchive(path, null, app, app.getLocaleIndex());
        String info = null;
        boolean isApk = false;
        // Entries are read while the status is 0. Any other status ends the loop, and only 1 leads
        // to a result.
        int status = zip.openArchive();
        while (status == 0) {
            String name = zip.entryName.toLowerCase();
            // The whole lower-case name must match, so only a top-level manifest in any letter
            // case marks an APK.
            if (name.equals("androidmanifest.xml")) {
                isApk = true;
            } else if (name.endsWith(".obb")) {
                obbExists[0] = 1;
            } else if (info == null && name.endsWith(".json") && name.indexOf('/') < 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A failed extract leaves info null, so a later top-level .json is tried.
                if (zip.extractEntry(null, out) == 0) {
                    info = decodeUtf(out.toByteArray(), "UTF-8");
                }
            }
            status = zip.readCurrentEntry();
        }
        // Releases the input on every path, before the status is checked.
        zip.releaseInput();
        if (status != 1) {
            // Any status but 1 gives null, even after some entries were read.
            return null;
        }
        // A manifest wins over a .json file, whatever order they come in.
        return isApk ? "apk" : info;
    }

    // ---- dialogs and status

    public static void showMessage(Activity activity, String text) {
        // No title and type 0: a single OK button and no listener.
        showDialog(activity, TcApplication.instance, null, text, 0, null);
    }

    public static void showDialog(Activity activity, TcApplication app, String title, String text, int type,
                                  DialogListener listener) {
        showDialog(activity, app, title, text, type, null, null, null, listener, null);
    }

    /**
     * Shows a dialog on the UI thread. type 0 is a message with OK, 1 OK and Cancel, 2 two
     * choices, 5 three choices; choices without a text are OK and Cancel. The listener gets the
     * index of the chosen button, 0 first.
     */
    public static void showDialog(final Activity activity, final TcApplication app, final String title,
                                  final String text, final int type, final String item1, final String item2,
                                  final String item3, final DialogListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        // Dialogs must be built on the UI thread, so callers may use this from a worker.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Positive is 0, negative 1, and neutral 2.
                            listener.onChoice(which == DialogInterface.BUTTON_POSITIVE ? 0
                                    : which == DialogInterface.BUTTON_NEGATIVE ? 1 : 2);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, app.getThemeStyle());
                builder.setTitle(title).setMessage(text).setOnCancelListener(cancelListener);
                builder.setPositiveButton(item1 != null ? item1 : app.getResourceString(R.string.button_ok), click);
                // Type 2 also gets two buttons here; only type 5 adds a third.
                if (type != 0) {
                    builder.setNegativeButton(item2 != null ? item2 : app.getString(android.R.string.cancel), click);
                }
                if (type == 5) {
                    builder.setNeutralButton(item3, click);
                }
                try {
                    // Any failure of show, such as a finished activity's window, is ignored, and
                    // the listener is then never called.
                    builder.show();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Adds a result text to the status log.
     */
    public static void appendStatus(Activity activity, String text) {
        // Written to logcat under the tag AppInstaller.
        Log.i("AppInstaller", text);
    }
}
