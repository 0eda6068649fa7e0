/*
 * Builds, fills and commits PackageInstaller sessions, and checks whether a package needs split
 * APKs. installPackage streams every .apk entry of a ZIP archive into one session, and
 * installMultiple streams a list of separate files or content: URIs into one session. Both store
 * the session in InstallState, clear InstallState.splitSelected and commit with a PendingIntent
 * that reopens MainActivity under a unique action. The shared TcApplication.cancelRequested flag
 * is reset when each job starts, and both the copy loops and abortCallback read it.
 * checkSplitRequirement falls back to extractManifest, which packs only the manifest (and
 * optionally resources.arsc) into a small archive that PackageManager can parse.
 */
package app.install;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.dravero.appinstaller.AppUtils;
import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.R;
import com.dravero.appinstaller.InstallState;
import com.dravero.appinstaller.TcApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

public final class ApkInstaller {
    public final TcApplication application;
    /**
     * Read by startInstall for the Shizuku availability check and handed, with this object, to the
     * worker tasks it starts.
     */
    public MainActivity activity;

    public ApkInstaller(MainActivity activity) {
        this.activity = activity;
        this.application = TcApplication.instance;
    }

    /**
     * Returns the path of AndroidManifest.apk in the cache directory, or null if the cache
     * directory cannot be made, no manifest entry is extracted, or the new archive cannot be
     * written. With includeResources false, the scan stops at the manifest entry.
     */
    public static String extractManifest(String fileName, boolean includeResources) {
        TcApplication app = TcApplication.instance;
        String tempDir;
        String manifestPath = null;
        String resourcesPath = null;
        try {
            // Any failure to create or resolve the cache directory ends the call with null before
            // the archive is opened.
            tempDir = AppUtils.ensureDirectory(app.getCacheDir().getAbsolutePath());
        } catch (Throwable e) {
            return null;
        }
            ZipArchive archive = null;
            String outputApk = null;
            // an archive that could not be written completely is removed below
            String failedApk = null;

            try {
                archive = new ZipArchive(fileName, null, app, app.getLocaleIndex());
                // A status of 0 means an entry is positioned. readCurrentEntry advances to the
                // next entry, and any nonzero status, including end of archive, leaves the loop.
                int openStatus = archive.openArchive();
                while (true) {
                    if (openStatus != 0) {
                        break;
                    }
                    // The whole entry name is compared without regard to case, so only a top-level
                    // manifest matches. A file in a subfolder is not equal to
                    // "androidmanifest.xml".
                    if (archive.entryName.toLowerCase().equals("androidmanifest.xml")) {
                        manifestPath = AppUtils.addSlash(tempDir) + "AndroidManifest.xml";
                        // A nonzero result means extraction failed. The partial file is deleted
                        // and the path is nulled, so no output archive is built from it.
                        if (archive.extractEntry(manifestPath, null) != 0) {
                            File file = new File(manifestPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            manifestPath = null;
                        }
                        // In manifest-only mode resources.arsc is never extracted, because the
                        // else branch below also requires includeResources.
                        if (!includeResources) {
                            break;
                        }
                    } else if (includeResources && archive.entryName.toLowerCase().equals("resources.arsc")) {
                        resourcesPath = AppUtils.addSlash(tempDir) + "resources.arsc";
                        if (archive.extractEntry(resourcesPath, null) != 0) {
                            File file = new File(resourcesPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            resourcesPath = null;
                        }
                    }
                    openStatus = archive.readCurrentEntry();
                }
                // The input side is released before the same archive object is reused below to
                // write the new archive.
                archive.releaseInput();
                // Only a successfully extracted manifest leads to an output archive.
                // resources.arsc is added only if it was also extracted.
                if (manifestPath != null) {
                    outputApk = AppUtils.addSlash(tempDir) + "AndroidManifest.apk";
                }
            } catch (Throwable e) {
                if (archive != null) {
                    archive.releaseInput();
                }
            }
            if (outputApk != null) {
                try {
                    File file = new File(outputApk);
                    // An archive left from an earlier call is deleted first, so the result never
                    // mixes old and new contents.
                    if (file.exists()) {
                        file.delete();
                    }
                    // The names are relative to tempDir, the base directory passed to addFileList.
                    ArrayList<String> paths = new ArrayList<>(resourcesPath != null ? 2 : 1);
                    paths.add("AndroidManifest.xml");
                    if (resourcesPath != null) {
                        paths.add("resources.arsc");
                    }
                    archive.compressionLevel = 1;
                    int status = archive.addFileList(tempDir, paths);
                    if (status == 0) {
                        status = archive.writeArchive(outputApk);
                    }
                    // A nonzero status from either addFileList or writeArchive marks the output as
                    // failed. The caller gets null and the partial archive is deleted below.
                    if (status != 0) {
                        failedApk = outputApk;
                        outputApk = null;
                    }
                } catch (Throwable e) {
                    failedApk = outputApk;
                    outputApk = null;
                }
            }
            // The extracted files are removed even on success, because their content now lives
            // inside outputApk. Only outputApk survives the call, and deletion errors are ignored.
            try {
                if (manifestPath != null) {
                    File file = new File(manifestPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (resourcesPath != null) {
                    File file = new File(resourcesPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (failedApk != null) {
                    File file = new File(failedApk);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Throwable e) {
            }
        return outputApk;
    }

    /**
     * Returns null once the session is committed; otherwise it returns a message for the user.
     * Below Lollipop the message is always the "function not supported" string.
     */
    public static String installPackage(String fileName) {
        TcApplication app = TcApplication.instance;
        String errorResult = app.getResourceString(R.string.title_functionnotsupported);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The flag is reset before any work, so a cancel from an earlier job cannot abort this
            // one.
            app.cancelRequested = false;
            if (fileName == null) {
                errorResult = app.getResourceString(R.string.zip_pack_infile_readerror);
            } else if (fileName.length() == 0) {
                errorResult = app.getResourceString(R.string.zip_pack_infile_readerror);
            } else {
                // apkPath is cleared and set again only when an .obb entry is seen. It therefore
                // names this archive only if it holds OBB data.
                InstallState.apkPath = null;
                ZipArchive archive;
                Context context = null;
                PackageInstaller.Session session = null;
                OutputStream outputStream = null;
                boolean installed = false;

                try {
                    // abortCallback lets the archive code poll cancelRequested while it reads and
                    // extracts.
                    archive = new ZipArchive(fileName, abortCallback, app, app.getLocaleIndex());
                    int status = archive.openArchive();
                    // A session is created only when the archive opened. Otherwise the nonzero
                    // status skips the loop and takes the error path, with session still null.
                    if (status == 0) {
                        android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        // The current activity is preferred as the context, and the application is
                        // used when there is none.
                        context = MainActivity.getActivity();

                        PackageInstaller packageInstaller = (context != null) ? context.getPackageManager().getPackageInstaller()
                                : TcApplication.instance.getPackageManager().getPackageInstaller();

                        int sessionId = packageInstaller.createSession(params);

                        session = packageInstaller.openSession(sessionId);
                    }
                    while (true) {
                        if (status == 0) {
                            // Matching on the base file name includes .apk entries from any
                            // folder, each written into the session under that base name.
                            String entryName = AppUtils.getFileName(archive.entryName);
                            if (entryName.toLowerCase().endsWith(".apk")) {
                                outputStream = DocumentsHelper.openSessionStreamSized(session,
                                        entryName, archive.uncompressedSize);
                                status = archive.extractEntry(null, outputStream);
                                // After the loop, installed tells whether at least one .apk entry
                                // was written, because any failed entry leaves the loop through
                                // the error path.
                                installed = status == 0;
                                if (TcApplication.instance.cancelRequested) {
                                    // 5 is the code this method uses for a user abort. It maps to
                                    // the function_aborted message below and also abandons the
                                    // session.
                                    status = 5;
                                }
                                if (status != 0)
                                    break;
                                // a completely written entry stream stays with the session
                                outputStream = null;
                            } else if (entryName.toLowerCase().endsWith(".obb")) {
                                InstallState.apkPath = fileName;
                            }
                            status = archive.readCurrentEntry();
                            // readCurrentEntry returns 1 at the end of the archive, which becomes
                            // success (0). Any other nonzero value continues into the top check,
                            // which breaks with that error status.
                            if (status != 1) {
                                continue;
                            } else {
                                status = 0;
                                break;
                            }
                        }
                        break;
                    }
                    archive.releaseInput();
                    // Any failure abandons the session so the installer does not keep a
                    // half-filled one. The message comes from getErrorMessage, or from the generic
                    // unknown-ZIP text when that returns null.
                    if (status != 0) {
                        if (session != null) {
                            session.abandon();
                            session.close();
                            session = null;
                        }
                        if (status == 5) {
                            errorResult = app.getString(R.string.function_aborted);
                        } else {
                            String detail = app.getErrorMessage(status);
                            errorResult = (detail != null ? detail : app.getString(R.string.error_unknownzip));
                        }
                        return errorResult;
                    }
                    // An archive with no .apk entry ends here with error_unzip, and its session is
                    // abandoned.
                    if (!installed) {
                        if (session != null) {
                            session.abandon();
                            session.close();
                            session = null;
                        }
                        return app.getResourceString(R.string.error_unzip);
                    }
                    InstallState.splitSelected = false;
                    Intent resultIntent = new Intent(
                            context != null ? context : TcApplication.instance.getApplicationContext(), MainActivity.class);
                    // A random number in the action makes each intent differ under
                    // Intent.filterEquals. PendingIntent.getActivity with request code 0 then
                    // creates a new PendingIntent instead of matching an earlier install's.
                    installId = new Random().nextInt();
                    resultIntent.setAction("Package_Installed" + installId);
                    int flags = 0;
                    // From Android 12 a PendingIntent must declare its mutability. It is made
                    // mutable so the installer can add its status extras to the intent it sends
                    // back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_MUTABLE;
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context != null ? context : TcApplication.instance.getApplicationContext(), 0,
                            resultIntent, flags);
                    // The session object is stored in InstallState before commit.
                    InstallState.session = session;
                    session.commit(pendingIntent.getIntentSender());
                    // Closing after commit only releases this process's handle; the committed
                    // install continues in the system.
                    session.close();
                    return null;
                } catch (Throwable e) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Throwable e1) {
                        }
                    }
                    if (session != null) {
                        try {
                            session.abandon();
                            session.close();
                        } catch (Throwable e1) {
                        }
                    }
                    // null would read as a successful commit, so a failure without a message
                    // gives the exception's name
                    errorResult = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }
        }
        return errorResult;
    }

    /**
     * Installs all given files as one package in one session, as needed for split APKs. It returns
     * nothing: errors are shown as a message and in the status view.
     */
    public static void installMultiple(MainActivity activity, String[] filePaths) {
        TcApplication app = TcApplication.instance;
        // The flag is reset even on old API levels, where nothing else happens.
        app.cancelRequested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An empty array creates no session and does nothing.
            if (filePaths.length != 0) {
                InstallState.apkPath = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                PackageInstaller.Session session = null;

                try {
                    android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    Context context = MainActivity.getActivity();

                    PackageInstaller packageInstaller = (context == null)
                            ? TcApplication.instance.getPackageManager().getPackageInstaller()
                            : context.getPackageManager().getPackageInstaller();

                    int sessionId = packageInstaller.createSession(params);

                    session = packageInstaller.openSession(sessionId);

                    byte[] buffer = new byte[65536];
                    // The loop also stops between files when app.cancelRequested is set, which is the
                    // cancel signal.
                    for (int i = 0; i < filePaths.length && !app.cancelRequested; i++) {
                        String name = AppUtils.getFileName(filePaths[i]);
                        long sizeBytes = 0;

                        // For content: URIs the size comes from the descriptor's stat. If opening
                        // fails, the size stays 0 and the stream is still opened below. For paths,
                        // File.length gives 0 for a missing file, and FileInputStream then throws.
                        if (filePaths[i].startsWith("content:")) {
                            ContentResolver resolver = TcApplication.instance.getContentResolver();
                            try {
                                ParcelFileDescriptor pfd = resolver
                                        .openFileDescriptor(Uri.parse(filePaths[i]), "r");
                                if (pfd != null) {
                                    sizeBytes = pfd.getStatSize();
                                    try {
                                        pfd.close();
                                    } catch (Throwable t) {
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                            inputStream = resolver.openInputStream(Uri.parse(filePaths[i]));
                        } else {
                            sizeBytes = new File(filePaths[i]).length();
                            inputStream = new FileInputStream(filePaths[i]);
                        }

                        outputStream = DocumentsHelper.openSessionStreamSized(session, name, sizeBytes);
                        while (true) {
                            int read = inputStream.read(buffer);
                            // Cancellation is checked before writing each chunk of up to 64 KiB. A
                            // partly copied file is left as is, and the session is abandoned
                            // below.
                            if (read == -1 || app.cancelRequested) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        // fsync flushes the written bytes into the session before the stream is
                        // closed.
                        session.fsync(outputStream);
                        outputStream.close();
                        outputStream = null;
                        inputStream.close();
                        inputStream = null;
                    }
                    // A cancel during or between files abandons the whole session, so no part of
                    // the package is committed.
                    if (app.cancelRequested) {
                        if (session != null) {
                            session.abandon();
                            session.close();
                        }
                    } else {
                        InstallState.splitSelected = false;
                        Intent resultIntent = new Intent(
                                context != null ? context : TcApplication.instance.getApplicationContext(),
                                MainActivity.class);

                        installId = new Random().nextInt();
                        resultIntent.setAction("Package_Installed" + installId);
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context != null ? context : TcApplication.instance.getApplicationContext(),
                                0, resultIntent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

                        InstallState.session = session;
                        session.commit(pendingIntent.getIntentSender());
                        session.close();
                    }
                    return;
                } catch (Throwable t) {
                    // toString gives the exception class and message, so the text is never null.
                    // It is shown as a message and also posted through app.handler to the status
                    // view.
                    String errorMsg = t.toString();
                    AppUtils.showMessage(activity, errorMsg);
                    app.handler.post(new StatusUpdater(activity, errorMsg));
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (session != null) {
                        try {
                            session.abandon();
                            session.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the package's meta-data marks splits as required, 2 when no package info
     * could be read but the file exists, is non-empty and opens, and 0 otherwise. The result is
     * also 0 below Lollipop, for a null name, or after any exception.
     */
    public static int checkSplitRequirement(String fileName) {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fileName == null) {
                return 0;
            }
            ParcelFileDescriptor pfd = null;
            try {
                TcApplication app = TcApplication.instance;
                android.content.pm.PackageManager pm = app.getPackageManager();
                String tempFilePath = null;
                int fd = 0;

                if (fileName.startsWith("content:")) {
                    // A content: URI is read through the /proc/self/fd path of its open
                    // descriptor, because getPackageArchiveInfo takes a path. pfd stays open until
                    // the finally block so that path stays valid.
                    pfd = app.getContentResolver().openFileDescriptor(Uri.parse(fileName), "r");
                    fd = pfd.getFd();
                    tempFilePath = "/proc/self/fd/" + fd;
                } else {
                    tempFilePath = fileName;
                }

                android.content.pm.PackageInfo packageInfo = null;
                android.content.pm.PackageInfo tempInfo = null;

                if ((tempInfo = pm.getPackageArchiveInfo(tempFilePath,
                        android.content.pm.PackageManager.GET_META_DATA)) != null) {
                    packageInfo = tempInfo;
                } else {
                    // Fallback: first an archive holding only the manifest is tried. An archive
                    // that also holds resources.arsc is built and tried only if the first one was
                    // built but still gave no info.
                    tempFilePath = extractManifest(fileName, false);
                    if (tempFilePath != null && (packageInfo = pm.getPackageArchiveInfo(tempFilePath,
                            android.content.pm.PackageManager.GET_META_DATA)) == null) {
                        tempFilePath = extractManifest(fileName, true);
                        if (tempFilePath != null) {
                            packageInfo = pm.getPackageArchiveInfo(tempFilePath,
                                    android.content.pm.PackageManager.GET_META_DATA);
                        }
                    }
                }

                // tempFilePath may by now point to the extracted archive or be null, so the
                // original file is checked.
                if (packageInfo == null && (fileName.startsWith("/") || fd != 0)) {
                    File file = new File(fd != 0 ? "/proc/self/fd/" + fd : fileName);
                    if (file.exists() && file.length() > 0) {
                        // The open serves as a readability test. If it throws, the catch below
                        // keeps result at 0 instead of 2.
                        new FileInputStream(file).close();
                        result = 2;
                    }
                }

                if (packageInfo != null) {
                    android.os.Bundle metaData = packageInfo.applicationInfo.metaData;
                    // Either meta-data key is enough for result 1: the boolean flag set to true,
                    // or the integer set to any nonzero value.
                    if (metaData.getBoolean("com.android.vending.splits.required", false)
                            || metaData.getInt("com.android.vending.splits", 0) != 0) {
                        result = 1;
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each progress report returns the shared cancel flag, so the archive code sees a cancel at
     * its next report. showFromTo never requests a cancel, and cancel does nothing.
     */
    public static final SessionCallbacks abortCallback = new SessionCallbacks() {
        @Override
        public boolean isCancelled() {
            return TcApplication.instance.cancelRequested;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean setTotalProgress(int percent) {
            return TcApplication.instance.cancelRequested;
        }

        @Override
        public boolean showFromTo(String from, String to) {
            return false;
        }

        @Override
        public boolean setFileProgress(int percent) {
            return TcApplication.instance.cancelRequested;
        }
    };

    /**
     * Holds the value appended to "Package_Installed" in the most recent commit's action.
     */
    public static int installId = 0;

    /**
     * With useShizuku the file goes through Shizuku on API 30 and up when it is available;
     * otherwise only content: and file: names are installed, on a background thread.
     */
    public final void startInstall(String fileName, boolean useShizuku) {
        if (useShizuku) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ShizukuHelper.checkShizukuAvailable(activity)) {
                    // The Shizuku path runs GrantUriTask on its own thread, and return skips the
                    // regular installer path below.
                    new Thread(new GrantUriTask(this, fileName)).start();
                    return;
                }
            }
        }
        if (fileName.startsWith("content:") || fileName.startsWith("file:")) {
            // Any other scheme starts no thread and does nothing.
            new Thread(new InstallIntentTask(this, fileName), "InstallApk").start();
        }
    }

}
