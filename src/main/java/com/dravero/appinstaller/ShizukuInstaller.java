/*
 * Installs APK files through Shizuku's binder access to the system package installer, either from
 * entries of a zip archive or from a list of content URIs, and asks for the Shizuku permission
 * when needed. Both install methods follow the same sequence: create a session from reflectively
 * adjusted SessionParams, open it through a ShizukuBinderWrapper, stream each APK into it, then
 * commit with an IntentSender whose callback fills a one-element Intent array and counts down a
 * latch that the calling thread waits on. The archive method shares InstallState.apkPath with
 * PendingInstallRunnable and reads TcApplication.instance.cancelRequested, while the URI method
 * clears TcApplication.instance.shownFileType on success.
 */
package com.dravero.appinstaller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.install.ApkInstaller;
import app.install.DocumentsHelper;
import app.install.IntentCatcher;
import app.install.IntentWaiter;
import app.install.PackageInstallerFactory;
import app.install.PendingInstallRunnable;
import app.install.ShizukuPackageInstaller;
import app.install.ShizukuPermissionListener;
import app.install.StatusUpdater;
import app.install.ZipArchive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuBinderWrapper;

/**
 * Has no fields; its static methods share state only through InstallState and
 * TcApplication.instance.
 */
public final class ShizukuInstaller {

    /**
     * Installs the APK files contained in the archive at the given path via Shizuku (IPackageInstaller).
     * Returns the installer's status message, null when the archive also holds OBB files
     * that are handled afterwards, or an error message on failure.
     */
    public static String installApkFromPath(MainActivity activity, String path) {
        // Below Lollipop no session is created and the method falls through to its final return.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            TcApplication app = TcApplication.instance;
            activity.getContentResolver();
            // Reset so a path from an earlier run cannot make this archive look as if it holds OBB
            // files; the path is set again only when an .obb entry is seen.
            InstallState.apkPath = null;
            android.content.pm.PackageInstaller.Session session = null;
            ZipArchive zipArchive = null;
            try {
                zipArchive = new ZipArchive(path, ApkInstaller.abortCallback, app, app.getLocaleIndex());
                // A non-zero open result returns before any session exists, so nothing has to be
                // abandoned.
                int status = zipArchive.openArchive();
                if (status != 0)
                    return app.getResourceString(R.string.error_unzip);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // Allow access to all hidden API signatures
                    HiddenApiBypass.addHiddenApiExemptions("L");
                }

                // The hidden-API exemption above must come first, because this call and the
                // reflective field and constructor access below use non-SDK members.
                android.content.pm.IPackageInstaller iPackageInstaller = ShizukuPackageInstaller.getPackageInstaller();
                // Shizuku reports uid 0 when it runs as root, and then the session is attributed
                // to this app's package; any other uid gets the shell package name as the caller.
                boolean runsAsRoot = (Shizuku.getUid() == 0);
                String callingPackage = runsAsRoot
                        ? activity.getPackageName() : "com.android.shell";
                // Attribution tags exist only from API 31 (S), so older releases pass null.
                String attributionTag = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                        ? activity.getAttributionTag() : null;

                android.content.pm.PackageInstaller packageInstaller = PackageInstallerFactory.createPackageInstaller(
                        iPackageInstaller, callingPackage, attributionTag);

                android.content.pm.PackageInstaller.SessionParams installParams =
                        new android.content.pm.PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

                // The flags are read first so bits already set by the SessionParams constructor
                // are kept and only ORed with more; starting from 0, the result is 0x100086, or
                // 0x01100086 on API 34 and later.
                int installFlags = 0;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    java.lang.reflect.Field installFlagsField = android.content.pm.PackageInstaller.SessionParams.class.getDeclaredField("installFlags");
                    installFlags = installFlagsField.getInt(installParams);
                }
                installFlags |= 0x100086;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    installFlags |= 0x01000000;
                }
                // The inner Lollipop checks always hold here because the outer branch already
                // requires that level.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    java.lang.reflect.Field installFlagsField = android.content.pm.PackageInstaller.SessionParams.class.getDeclaredField("installFlags");
                    installFlagsField.set(installParams, installFlags);
                }

                int sessionId = packageInstaller.createSession(installParams);

                // Wrapping the session binder in ShizukuBinderWrapper routes every session call
                // through Shizuku's process rather than through this app.
                IPackageInstallerSession iSession = IPackageInstallerSession.Stub.asInterface(
                        new ShizukuBinderWrapper(iPackageInstaller.openSession(sessionId).asBinder()));

                // From here on each return path either abandons and closes the session or leaves
                // it to the finally block, which closes it while it is still non-null.
                session = PackageInstallerFactory.createSession(iSession);

                boolean didInstallApk = false;
                // Starts from the entry that openArchive positioned on and ends when a step
                // returns non-zero; an APK entry is streamed straight into the session under its
                // entry file name, using its uncompressed size, while other entries are skipped.
                while (status == 0) {
                    String entryName = AppUtils.getFileName(zipArchive.entryName);
                    // Lower-casing lets names such as "Base.APK" match too.
                    if (entryName.toLowerCase().endsWith(".apk")) {
                        status = zipArchive.extractEntry(null,
                                DocumentsHelper.openSessionStreamSized(session, entryName, zipArchive.uncompressedSize));
                        // Since a failed extraction breaks out with an error, this flag is true at
                        // loop end only if at least one APK was written.
                        didInstallApk = (status == 0);
                        // Cancellation is checked only after an APK entry, so skipped entries
                        // never stop the loop.
                        if (app.cancelRequested) {
                            // status 5 reports an abort
                            status = 5;
                            break;
                        }
                        if (status != 0) {
                            break;
                        }
                    } else if (entryName.toLowerCase().endsWith(".obb")) {
                        InstallState.apkPath = path;
                    }
                    // A result of 1 ends the loop as a normal finish and is reset to 0; any other
                    // non-zero value leaves the loop carrying that error.
                    status = zipArchive.readCurrentEntry();
                    if (status == 1) {
                        status = 0;
                        break;
                    }
                }
                // Releasing the archive before committing keeps it from being held while the
                // thread waits for the install result.
                zipArchive.releaseInput();

                if (status != 0) {
                    if (session != null) {
                        // Abandon discards the APKs staged so far; the field is nulled so the
                        // finally block does not close the session again.
                        session.abandon();
                        session.close();
                        session = null;
                    }
                    // Status 5 maps to the aborted text; other codes are looked up, with the
                    // unknown-zip text as the fallback when no message exists.
                    String errorMessage = status == 5 ? app.getString(R.string.function_aborted)
                            : app.getErrorMessage(status);
                    return errorMessage == null ? app.getString(R.string.error_unknownzip) : errorMessage;
                }
                // The archive read cleanly but held no APK entry, so there is nothing to commit.
                if (!didInstallApk) {
                    if (session != null) {
                        session.abandon();
                        session.close();
                        session = null;
                    }
                    return app.getResourceString(R.string.error_unzip);
                }

                Intent[] resultHolder = new Intent[1];
                resultHolder[0] = null;

                CountDownLatch countDownLatch = new CountDownLatch(1);
                // The result is read from resultHolder[0] only after await returns, so this relies
                // on IntentWaiter storing the result intent before it counts the latch down.
                IntentWaiter intentWaiter = new IntentWaiter(resultHolder, countDownLatch);

                // IntentSender has no public constructor taking an IIntentSender, so it is reached
                // by reflection to wrap the local callback.
                IntentSender intentSender = IntentSender.class.getConstructor(IIntentSender.class).newInstance(intentWaiter);
                session.commit(intentSender);

                // Blocks with no timeout until the commit result arrives.
                countDownLatch.await();
                Intent resultIntent = resultHolder[0];
                // A missing status extra defaults to failure, so it never reads as success.
                int installStatus = resultIntent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = resultIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

                // On success with OBB files present, the OBB work moves to a new thread and null
                // is returned, dropping the installer message.
                if (installStatus == PackageInstaller.STATUS_SUCCESS && InstallState.apkPath != null) {
                    new Thread(new PendingInstallRunnable()).start();
                    try {
                        session.close();
                    } catch (Throwable ignored) {
                    }
                    session = null;
                    return null;
                }
                // Only messages starting with "INSTALL_SUCCEEDED" are replaced by the localized
                // success text; any other message is returned as the installer gave it.
                if (message != null && message.startsWith("INSTALL_SUCCEEDED"))
                    message = app.getResourceString(R.string.function_succeeded);
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
                session = null;
                return message;
            } catch (final Throwable throwable) {
                throwable.printStackTrace();
                // null would read as an install that goes on, so a failure without a message
                // gives the exception's name
                String error = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
                // The error is shown in a dialog titled "Installer" as well as returned; the
                // finally block still closes the session and releases the archive.
                AppUtils.showDialog(activity, TcApplication.instance, "Installer",
                        error, 0, null);
                return error;
            } finally {
                if (session != null) {
                    try {
                        session.close();
                    } catch (Throwable ignored) {
                    }
                }
                // the archive input is released also when the loop above threw
                if (zipArchive != null) {
                    zipArchive.releaseInput();
                }
            }
        }
        // Reached only below Lollipop.
        return "";
    }

    /**
     * Installs the APKs behind the given URIs in one session via Shizuku
     * and shows the result on the UI thread.
     */
    public static void installApksFromUris(Activity activity, ArrayList<Uri> uris) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ContentResolver resolver = activity.getContentResolver();
            // Stays null unless the commit result or an exception sets it, and is posted to the UI
            // in either case.
            String resultMessage = null;
            android.content.pm.PackageInstaller.Session session = null;
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // Allow access to all hidden API signatures
                    HiddenApiBypass.addHiddenApiExemptions("L");
                }

                android.content.pm.IPackageInstaller iPackageInstaller = ShizukuPackageInstaller.getPackageInstaller();
                boolean runsAsRoot = (Shizuku.getUid() == 0);
                String callingPackage = runsAsRoot
                        ? activity.getPackageName() : "com.android.shell";
                String attributionTag = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                        ? activity.getAttributionTag() : null;

                android.content.pm.PackageInstaller packageInstaller = PackageInstallerFactory.createPackageInstaller(
                        iPackageInstaller, callingPackage, attributionTag);

                android.content.pm.PackageInstaller.SessionParams installParams =
                        new android.content.pm.PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

                int installFlags = 0;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    java.lang.reflect.Field installFlagsField = android.content.pm.PackageInstaller.SessionParams.class.getDeclaredField("installFlags");
                    installFlags = installFlagsField.getInt(installParams);
                }
                installFlags |= 0x100086;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    installFlags |= 0x01000000;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    java.lang.reflect.Field installFlagsField = android.content.pm.PackageInstaller.SessionParams.class.getDeclaredField("installFlags");
                    installFlagsField.set(installParams, installFlags);
                }

                int sessionId = packageInstaller.createSession(installParams);

                IPackageInstallerSession iSession = IPackageInstallerSession.Stub.asInterface(
                        new ShizukuBinderWrapper(iPackageInstaller.openSession(sessionId).asBinder()));

                session = PackageInstallerFactory.createSession(iSession);

                int i = 0;
                for (Uri uri : uris) {
                    // File names come from the URI's position, "0.apk", "1.apk" and so on, so two
                    // URIs never share a name inside the session.
                    String fileName = String.valueOf(i) + ".apk";
                    InputStream inputStream = resolver.openInputStream(uri);
                    OutputStream sessionStream;
                    try {
                        // If the session stream cannot be opened, the input stream is closed
                        // before rethrowing so it is not left open.
                        sessionStream = DocumentsHelper.openSessionStream(session, fileName);
                    } catch (Throwable e) {
                        inputStream.close();
                        throw e;
                    }
                    try {
                        // Copies in 8 KiB chunks; each chunk is flushed and fsynced into the
                        // session before the next read, and the loop ends when read returns -1 or
                        // 0.
                        byte[] buffer = new byte[8192];
                        int readBytes;
                        while ((readBytes = inputStream.read(buffer)) > 0) {
                            sessionStream.write(buffer, 0, readBytes);
                            sessionStream.flush();
                            session.fsync(sessionStream);
                        }
                    } finally {
                        // Each stream is closed separately so a failing close on one still closes
                        // the other; these IOExceptions are printed, not rethrown.
                        try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
                        try { sessionStream.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    i++;
                    // Sleeps one second after each file, so three URIs add three seconds before
                    // the commit.
                    Thread.sleep(1000);
                }

                Intent[] resultHolder = new Intent[1];
                resultHolder[0] = null;

                CountDownLatch countDownLatch = new CountDownLatch(1);
                // IntentCatcher takes the same array and latch as IntentWaiter above, and the
                // array is read only after await returns.
                IntentCatcher intentCatcher = new IntentCatcher(resultHolder, countDownLatch);

                IntentSender intentSender = IntentSender.class.getConstructor(IIntentSender.class).newInstance(intentCatcher);
                session.commit(intentSender);

                countDownLatch.await();
                Intent resultIntent = resultHolder[0];
                // A missing status extra defaults to failure, so only an explicit success counts.
                int installStatus = resultIntent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = resultIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if (message != null && message.startsWith("INSTALL_SUCCEEDED")) {
                    message = TcApplication.instance.getResourceString(R.string.function_succeeded);
                }
                resultMessage = message;
                if (installStatus == PackageInstaller.STATUS_SUCCESS) {
                    // The shown file is cleared only on a successful install.
                    TcApplication.instance.shownFileType = 0;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Falls back to the exception's toString when it has no message, so a failure
                // still yields text for the UI.
                resultMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
            } finally {
                // The session is only closed here, on success and failure alike; this method never
                // abandons it.
                if (session != null) {
                    try {
                        session.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Runs after the finally block, so the result is shown on the UI thread through
            // StatusUpdater whether the install succeeded or failed.
            activity.runOnUiThread(new StatusUpdater(activity, resultMessage));
        }
    }

    /**
     * Checks the Shizuku permission status and requests it if needed.
     * Returns true if permission is already granted and Shizuku is recent enough.
     * If permission has to be requested, returns false and the listener receives the result.
     */
    public static boolean requestShizukuPermission(android.app.Activity activity,
                                                    ShizukuPermissionListener listener) {
        try {
            // Both conditions must hold: with permission granted but a Shizuku version below 10,
            // the code goes on to the rationale check and may request again.
            if (rikka.shizuku.Shizuku.checkSelfPermission()
                    == PackageManager.PERMISSION_GRANTED
                    && rikka.shizuku.Shizuku.getVersion() >= 10) {
                return true;
            }
            // When the rationale should be shown, no request is made and no listener is added, so
            // the listener never gets a result for this call.
            if (rikka.shizuku.Shizuku.shouldShowRequestPermissionRationale()) {
                return false;
            }
            // The listener is registered before the request so the result cannot arrive before it
            // is attached; the request code is 0.
            rikka.shizuku.Shizuku.addRequestPermissionResultListener(listener);
            rikka.shizuku.Shizuku.requestPermission(0);
            return false;
        } catch (IllegalStateException e) {
            // Shizuku not available - open the Shizuku app
            if (activity != null) {
                try {
                    android.content.pm.PackageManager pm = activity.getPackageManager();
                    // Prefers the Shizuku app's launcher intent; failing that, it lists that
                    // package's ACTION_MAIN activities sorted by display name and starts the first
                    // one as a new task. With an empty list, the plain ACTION_MAIN intent limited
                    // to that package is still tried.
                    android.content.Intent intent = pm.getLaunchIntentForPackage("moe.shizuku.privileged.api");
                    if (intent == null) {
                        intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
                        intent.setPackage("moe.shizuku.privileged.api");
                        java.util.List<android.content.pm.ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                        java.util.Collections.sort(list, new android.content.pm.ResolveInfo.DisplayNameComparator(pm));
                        if (list.size() > 0) {
                            android.content.pm.ActivityInfo activityInfo = list.get(0).activityInfo;
                            android.content.ComponentName component = new android.content.ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                            intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
                            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.setComponent(component);
                        }
                    }
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    // ignore
                }
                // Every path through this branch returns false, and a failure to open the app is
                // swallowed.
                return false;
            }
            // With a null activity nothing can be opened; Shizuku is still not usable.
            return false;
        } catch (Throwable e) {
            // Any other failure also reports no permission, and no listener is registered.
            return false;
        }
    }

}
