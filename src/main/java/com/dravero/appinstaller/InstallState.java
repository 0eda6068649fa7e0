/*
 * Static state and steps that run after a package-installer session reports back. onInstallStatus
 * turns the installer's result intent into a message; on success with an apkPath it starts a
 * worker thread that runs unpackObb to extract the archive's .obb entries onto a storage root.
 * When that extraction ends with status 3 on Lollipop or later, unpackObb fills obbFileName,
 * obbDir, dirName and volumeId and picks a document-based route by SDK level: a rebuilt provider
 * URI on API 30 to 32, copyObbViaTree below API 33, otherwise createObbFolder and
 * startSaveDocument through system dialogs. Those static fields carry data between the calls, so
 * they must be set before the later steps read them.
 */
package com.dravero.appinstaller;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.widget.TextView;

import app.install.DocumentDeleter;
import app.install.DocumentsHelper;
import app.install.TitleUpdater;
import app.install.ZipArchive;

import java.io.File;
import java.io.OutputStream;

/**
 * Holds only static members, so every caller shares one install flow at a time.
 */
public final class InstallState {
    /**
     * When true, the progress dialog is dismissed at the end of each path here: after unpacking,
     * on install failures, or when a document dialog can't be started.
     */
    public static boolean finishWhenDone;
    /**
     * Installer session in progress; it is abandoned when a confirmation is refused or fails, and
     * set to null once a result is handled, which the code uses as its used flag.
     */
    public static PackageInstaller.Session session;
    /**
     * Archive whose .obb entries are unpacked after a successful install; when null, success is
     * reported directly with no unpacking.
     */
    public static String apkPath;
    /**
     * Set by unpackObb from the destination path, e.g.
     * "/storage/ABCD-1234/Android/obb/com.x/main.obb" gives obbFileName "main.obb", obbDir
     * "/storage/ABCD-1234/Android/obb/com.x", dirName "com.x" and volumeId "ABCD-1234".
     */
    public static String obbFileName;
    public static String obbDir;
    public static String dirName;
    /**
     * Stays "primary" for paths under /storage/emulated/; otherwise it is the path segment right
     * after the first top-level folder.
     */
    public static String volumeId;
    /**
     * Document URI that createObbFolder builds and startSaveDocument uses as the initial location
     * of the save dialog.
     */
    public static String obbTreeUri;
    /**
     * When set, failure messages get a hint to select all split APK parts, and a failed
     * confirmation launch clears it.
     */
    public static boolean splitSelected;

    /**
     * Both paths are resolved canonically, so ".." segments and links are followed before the
     * prefix test; any IO error counts as outside. Used by unpackObb so an archive entry name
     * can't place an OBB file outside the first storage root.
     */
    private static boolean isInsideFolder(String folder, String name)
    {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(AppUtils.addSlash(base.getPath()));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until the dialog posted to the main handler
     * records a choice: -1 means still waiting, a cancel stores -2, and only item 0 counts as
     * confirmation. It must run on a worker thread, because on the handler's own thread the posted
     * dialog could never be shown while this loop sleeps.
     */
    public static boolean confirmDialog(final MainActivity main_activity, final String message_text)
    {
        // One-element array so the anonymous listeners can hand the answer back to this method.
        final int choice[]=new int[] { -1 };
        TcApplication.instance.handler.post(new Runnable() {
            public void run() {
                AppUtils.showDialog(main_activity, TcApplication.instance,
                        TcApplication.instance.getResourceString(R.string.title_unpacking), message_text,
                        1, null, null, null,
                        new AppUtils.DialogListener() {
                            @Override
                            public void onChoice(int chosenItem) {
                                choice[0]=chosenItem;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                choice[0]=-2;
                            }
                        });
            }
        });

        while (choice[0]==-1) {
            try {
                Thread.sleep(100);
            } catch (Throwable t2) {

            }
        }
        return choice[0]==0;
    }

    /**
     * Extracts every .obb entry of the archive, either to a file path (document_uri null) or into one
     * document stream (document_uri given). Runs on a worker thread because it waits on dialogs.
     */
    public static void unpackObb(final MainActivity main_activity, final String archive_path, final Uri document_uri)
    {
        int status=0;
        String destPath=null, obbName=null;
        OutputStream extract_storage = null;
        TcApplication app=TcApplication.instance;
        String roots[]=null;
        try {
            // An empty root list or an exception falls back to "/sdcard", so roots[0] always
            // exists in the code below.
            roots = app.getStorageRoots(true);
            if (roots != null && roots.length < 1)
                roots = null;
        } catch (Throwable t) {
        }
        if (roots==null)
            roots=new String[] { "/sdcard" };
        String unpackmsg=app.getResourceString(R.string.title_unpacking);
        main_activity.handler.post(new TitleUpdater(main_activity, unpackmsg));
        ZipArchive zip=new ZipArchive(archive_path, main_activity, app, app.getLocaleIndex());
        status=zip.openArchive();
        Handler handler=app.handler;
        while (status==0) {
            String zip_entry_name=AppUtils.getFileName(zip.entryName);
            // Only .obb entries whose path stays under the first root after canonical resolution
            // are extracted; other entries are skipped and the loop moves on to the next one.
            if (zip_entry_name.toLowerCase().endsWith(".obb") && isInsideFolder(roots[0], zip.entryName)) {
                obbName=zip.entryName;
                if (document_uri == null) {
                    long fileSize=zip.uncompressedSize;
                    // With one root the destination is fixed. With several, an existing copy on
                    // any volume wins, then the only volume that passes the checks, then the
                    // user's pick.
                    if (roots.length==1)
                        destPath=AppUtils.addSlash(roots[0]) +obbName;
                    else {
                        destPath=null;
                        // use an existing OBB file on any volume
                        for (int i=0; i<roots.length; i++) {
                            File existing_obb=new File(AppUtils.addSlash(roots[i])+obbName);
                            if (existing_obb.exists()) {
                                destPath=existing_obb.getPath();
                                break;
                            }
                        }
                        // select storage if OBB file does not exist yet
                        if (destPath==null) {
                            // check free space and OBB folder on each volume

                            int accepted_count=roots.length;
                            boolean accept[]=new boolean[roots.length];
                            // A volume is rejected when its free space is below the entry's
                            // uncompressed size (unless its total size reads as 0) or when it has
                            // no Android/obb folder. If StatFs or the checks throw, the volume
                            // stays accepted. E.g. three roots and a 500 MB entry with only 200 MB
                            // free on the second leaves accepted_count 2, so the user is asked.
                            for (int i=0; i<roots.length; i++) {
                                accept[i]=true;
                                try {
                                    StatFs stats=new StatFs(roots[i]);
                                    long free_space = AppUtils.getFreeBytes(stats);
                                    long total_space = AppUtils.getTotalBytes(stats);
                                    if (free_space < fileSize && total_space > 0) {
                                        accept[i] = false;
                                    } else {
                                        File obb_folder = new File(AppUtils.addSlash(roots[i]) + "Android/obb");
                                        if (!obb_folder.exists()) {
                                            accept[i] = false;
                                        }
                                    }
                                    if (!accept[i])
                                        accepted_count--;
                                } catch (Throwable t) {
                                }
                            }
                            if (accepted_count==0)
                                destPath=null;
                            else if (accepted_count==1) {
                                for (int i=0; i<roots.length; i++)
                                    if (accept[i]) {
                                        destPath=AppUtils.addSlash(roots[i]) + obbName;
                                        break;
                                    }
                            } else {
                                // ask user for volume, wait for an answer!
                                final int answer_holder[]=new int[] { -1 };
                                // Dialog mode is min(3, accepted_count), so 2 or 3 here;
                                // VolumeChooserTask runs on the main thread and writes the chosen
                                // root index or -2 into answer_holder, while this worker thread
                                // polls it. A cancel leaves destPath null, which ends unpacking
                                // with status 6.
                                handler.post(new VolumeChooserTask(roots, accept, main_activity, app, obbName, Math.min(3, accepted_count), answer_holder));
                                while (answer_holder[0]==-1) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable t) {
                                    }
                                }
                                if (answer_holder[0]>=0) {
                                    destPath=AppUtils.addSlash(roots[answer_holder[0]]) + obbName;
                                }
                            }
                        }
                    }
                    // No usable volume or a cancelled choice stops unpacking with status 6.
                    if (destPath==null) {
                        status=6;
                        break;
                    }
                    // A null stream makes extractEntry write to destPath itself.
                    extract_storage=null;
                } else {
                    // In document mode destPath stays null and each matching entry is written
                    // through a new stream opened on the same document_uri.
                    try {
                        extract_storage=main_activity.getContentResolver().openOutputStream(document_uri);
                    } catch (Throwable t) {
                        status=6;
                        break;
                    }
                }
                main_activity.showFromTo(AppUtils.getFileName(archive_path), destPath);
                status=zip.extractEntry(destPath, extract_storage);
                // The stream is closed after each entry, so the next entry opens a fresh one.
                if (extract_storage != null) {
                    try {
                        extract_storage.close();
                    } catch (Throwable t) {
                    }
                }
                // The loop stops with status 6 as soon as app.cancelRequested is set, even after a
                // successful extraction.
                if (app.cancelRequested) {
                    status=6;
                    break;
                }
                if (status!=0)
                    break;
            }
            // Advances to the next entry; status 1 marks the end of the archive and becomes
            // success, while any other nonzero value leaves the loop as an error.
            status=zip.readCurrentEntry();
            if (status==1) {
                status=0;
                break;
            }
        }
        zip.releaseInput();
        String message;
        if (status==0)
            message=app.getResourceString(R.string.function_succeeded);
        else
            message=app.getErrorMessage(status)+(destPath!=null?"\n"+destPath:"");

        // Status 3 from a file-path extraction switches to the document routes below instead of
        // showing the error. In document mode destPath is null, so a retry through a document URI
        // never re-enters this branch.
        if (status==3 && obbName!=null && destPath!=null && AppUtils.getSdkVersion()>=Build.VERSION_CODES.LOLLIPOP) {
            // The path is split at its last two separators into file name, OBB package folder and
            // that folder's last segment.
            int last_sep=destPath.lastIndexOf("/");
            if (last_sep>0) {
                obbFileName=destPath.substring(last_sep+1);
                obbDir=destPath.substring(0, last_sep);
                last_sep=obbDir.lastIndexOf("/");
                if (last_sep>0)
                    dirName=obbDir.substring(last_sep+1);
                else
                    dirName=obbDir;
                InstallState.volumeId="primary";
                boolean is_emulated=destPath.startsWith("/storage/emulated/");
                if (!is_emulated) {
                    // For "/storage/ABCD-1234/...", volume_start is 8 and the next separator is
                    // 18, so volumeId becomes "ABCD-1234".
                    int volume_start=destPath.indexOf('/', 1); // skip /
                    if (volume_start>0) {
                        last_sep=destPath.indexOf('/', volume_start+1); // skip volume ID
                        if (last_sep>0)
                            volumeId=destPath.substring(volume_start+1, last_sep);
                    }

                }
                // On API 30 to 32 the retry calls this method again with a built URI, then returns
                // without the final cleanup below.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
                    // Used only if the external storage directory can't be read.
                    String emuString="/storage/emulated/0/";
                    try {
                        emuString=AppUtils.addSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
                    } catch (Throwable t) {
                    }
                    String emuPrefix=emuString+"Android/obb/";
                    String destSAFpath=null;
                    if (destPath.startsWith(emuPrefix)) {
                        // For "/storage/emulated/0/Android/obb/com.x/main.obb",
                        // substring(emuPrefix.length()-1) keeps "/com.x/main.obb", which is
                        // encoded and appended to providerPrefix + "_Android_obb" with its slashes
                        // as %2F.
                        destSAFpath=TcApplication.providerPrefix+"_Android_obb"+AppUtils.encodeUriPath(destPath.substring(emuPrefix.length()-1)).replaceAll("/", "%2F");
                    } else if (destPath.startsWith("/storage/")) {
                        // Index 9 is the length of "/storage/", so the search starts after that
                        // prefix; the part after the volume's "/Android/obb" is kept.
                        last_sep=destPath.indexOf('/', 9); // skip /storage/
                        // For "/storage/ABCD-1234/Android/obb/com.x/main.obb", last_sep is 18, the
                        // volume part is "ABCD-1234", and the tail from index 30 is
                        // "/com.x/main.obb".
                        if (last_sep>0)
                            destSAFpath=TcApplication.providerPrefix+"_obb ("+destPath.substring(9, last_sep)+")"+AppUtils.encodeUriPath(destPath.substring(last_sep+"/Android/obb".length())).replaceAll("/", "%2F");
                    }
                    if (destSAFpath!=null)
                        unpackObb(main_activity, InstallState.apkPath, Uri.parse(destSAFpath));
                    return;
                } else if (AppUtils.getSdkVersion()<Build.VERSION_CODES.TIRAMISU) {
                    // Below API 33 the tree for <volumeId>:Android/obb is probed by querying its
                    // parent document URI; a null cursor or any exception counts as no access.
                    String treeUriString="content://com.android.externalstorage.documents/tree/" + InstallState.volumeId + "%3AAndroid%2Fobb";
                    ContentResolver cs=app.getContentResolver();
                    boolean is_valid=false;
                    Uri treeUri=Uri.parse(treeUriString);
                    try {
                        Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                                DocumentsContract.getTreeDocumentId(treeUri));
                        String fullId = docUri.toString();
                        Uri parentUri=Uri.parse(fullId.substring(0, fullId.lastIndexOf("/")));
                        Cursor cursor = cs.query(parentUri, new String[]{"document_id", "_display_name"},
                                "WHERE document_id == 0", null, null);
                        is_valid = cursor != null;
                        if (is_valid)
                            cursor.close();
                    } catch (Throwable t) {
                    }
                    // Without access, the tree URI is stored in app.contentUri and a warning is
                    // shown on the main thread, and unpacking stops here with the progress dialog
                    // left open.
                    if (!is_valid) {
                        app.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                app.contentUri = Uri.parse(treeUriString);
                                DocumentTreeHelper.showWriteProtectedWarning(app, main_activity, treeUriString);
                            }
                        });
                        return;
                    }
                    // On success copyObbViaTree re-runs unpackObb in document mode, which performs
                    // the final dismissal and session reset itself; on failure control falls
                    // through to those steps below.
                    if (InstallState.copyObbViaTree(main_activity))
                        return;
                } else {
                    // Returns true once a system document dialog was launched, in which case the
                    // progress dialog is left open here.
                    if (InstallState.createObbFolder(main_activity))
                        return;
                }
            }
        } else {
            // Reached for success and for errors other than status 3 on Lollipop and later; the
            // message is shown on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showMessage(main_activity, message);
                }
            });
        }
        if (finishWhenDone)
            main_activity.dismissProgressDialog();
        session = null; // session used flag;
    }

    /**
     * Shows the resulting text in the text view and a message box; text null means nothing is
     * shown. When EXTRA_STATUS is missing, status is -1 and the default branch handles it.
     */
    public static void onInstallStatus(final Intent intent, final MainActivity main_activity) {
        String text = "";
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Intent confirm_intent=null;
        TcApplication app=TcApplication.instance;
        // The progress dialog stays open while the user must confirm, and after a success that
        // still has OBB data to unpack.
        if (status!=PackageInstaller.STATUS_PENDING_USER_ACTION)
            if (finishWhenDone)
                if (apkPath==null || status!=PackageInstaller.STATUS_SUCCESS)
                    main_activity.dismissProgressDialog();
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                try {
                    confirm_intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // A confirmation activity whose package or class name starts with this app's
                    // own prefix, or an intent that carries URI grant flags, is not launched; the
                    // session is abandoned instead. When nothing resolves, the placeholder "none"
                    // component passes both checks and the intent is started. A missing extra
                    // makes resolveActivity throw, which leads to "No confirmation intent!".
                    ComponentName confirm_component = confirm_intent.resolveActivity(main_activity.getPackageManager());
                    confirm_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (confirm_component == null)
                        confirm_component = new ComponentName("none", "none");
                    if (confirm_component.getPackageName().startsWith("com.dravero") || confirm_component.getClassName().startsWith("com.dravero")) {
                        if (session!=null)
                            session.abandon();
                    } else {
                        int flags=confirm_intent.getFlags();
                        if ((flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))!=0) {
                            if (session!=null)
                                session.abandon();
                        } else {
                            // A failed start abandons the session and shows why, in the catch below.
                            main_activity.startActivity(confirm_intent);
                        }
                    }
                    // Nothing is shown while the system confirmation is pending.
                    text = null;
                } catch (Throwable t) {
                    if (session!=null)
                        session.abandon();
                    if (confirm_intent == null)
                        text="No confirmation intent!";
                    else
                        text=t.getMessage();
                    splitSelected=false;
                    if (finishWhenDone) {
                        MainActivity mainactivity=(MainActivity) MainActivity.getActivity();
                        if (mainactivity!=null)
                            mainactivity.dismissProgressDialog();
                    }
                }
                session=null; // session used flag;
                break;
            case PackageInstaller.STATUS_SUCCESS:
                // Unpacking runs on a new thread because unpackObb blocks while waiting on
                // dialogs; returning here shows no message and leaves session for unpackObb to
                // clear.
                if (InstallState.apkPath!=null) {
                    // decompress obb files and show message
                    Thread t=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            unpackObb(main_activity, InstallState.apkPath, null);
                        }
                    });
                    t.start();
                    return;
                } else
                    text = app.getResourceString(R.string.function_succeeded);
                session=null; // session used flag;
                app.shownFileType=0;
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                text = app.getResourceString(R.string.function_aborted);
                session=null; // session used flag;
                break;
            default:
                // Other statuses keep text empty, so the final message is just a newline plus the
                // installer's message, e.g. "\nINSTALL_FAILED_X". The manufacturer is read by
                // reflection, and on the one manufacturer the code tests for, a "denied" message
                // is replaced by a hint about split APKs.
                boolean is_miui = false;
                try {
                    String manufacturer = (String) Build.class.getField("MANUFACTURER").get(null);
                    is_miui = manufacturer.toLowerCase().contentEquals("xiaomi");
                } catch (Throwable t) {
                }
                if (is_miui) {
                    if (message != null && message.toLowerCase().contains("denied"))
                        text = "Unfortunately MIUI is preventing the installation of split apk files (apps with multiple apk).\n\nThe only way to install them is by disabling MIUI Optimizations in developer options.";
                }
                session = null; // session used flag
                break;
        }
        if (text!=null) {
            if (status != PackageInstaller.STATUS_SUCCESS) {
                if (message != null)
                    text = text + "\n" + message;
                // The split hint is added for any failure except an abort, or for an abort whose
                // text mentions "verification", but never when the text contains
                // "version_downgrade".
                if (splitSelected && (status != PackageInstaller.STATUS_FAILURE_ABORTED ||
                        text.toLowerCase().contains("verification")) &&
                        !text.toLowerCase().contains("version_downgrade"))
                    text += "\nPlease select all split APK parts!";
            }
            if (text!=null) {
                TextView info = main_activity.findViewById(R.id.text);
                if (info != null)
                    info.setText(text);
                AppUtils.showMessage(main_activity, text);
            }
        }
    }

    /**
     * Asks the user to confirm, then opens the system create-document dialog for the OBB file at
     * obbTreeUri with request code 21; returns true only when that dialog was launched. tree_url
     * must end with "%2F" plus dirName, i.e. point at the package folder. A mismatch, a refusal or
     * a failed launch dismisses the progress dialog when finishWhenDone is set and returns false.
     * Must run off the main thread because confirmDialog blocks.
     */
    public static boolean startSaveDocument(MainActivity main_activity, String tree_url)
    {
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;

            if (tree_url == null || !tree_url.endsWith("%2F" + InstallState.dirName)) {
                if (finishWhenDone)
                    main_activity.dismissProgressDialog();
                return false;
            }

            Intent intent_doc = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent_doc.addCategory(Intent.CATEGORY_OPENABLE);
            intent_doc.setType("application/octet-stream"); // normal OBB

            boolean file_exists=new File(AppUtils.addSlash(InstallState.obbDir)+InstallState.obbFileName).exists();
            String message="Please confirm saving of the file\n\n"+InstallState.obbFileName+"\n\nvia Android system dialog on the next page.";
            if (file_exists)
                message="Please confirm overwriting the file\n\n"+InstallState.obbFileName+"\n\nvia Android system dialog on the next page.";
            if (confirmDialog(main_activity, message)) {
                // When the file already exists, the title asks the user to click the existing
                // entry so it gets overwritten rather than saved under a new name.
                intent_doc.putExtra(Intent.EXTRA_TITLE, file_exists ? "(click on name!)" : InstallState.obbFileName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent_doc.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(InstallState.obbTreeUri));
                try {
                    main_activity.startActivityForResult(intent_doc, 21);
                    return true;
                } catch (Throwable t2) {
                }
            }
            if (finishWhenDone)
                main_activity.dismissProgressDialog();
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Deletes any existing OBB document under <volumeId>:Android/obb, creates a new one, and
     * re-runs unpackObb to write into it; returns true only when that run was started. E.g.
     * volumeId "primary", dirName "com.x" and obbFileName "main.obb" give obbDocument
     * ".../tree/primary%3AAndroid%2Fobb/document/primary%3AAndroid%2Fobb%2Fcom.x%2Fmain.obb". Only
     * spaces are escaped, as %20.
     */
    public static boolean copyObbViaTree(MainActivity main_activity)
    {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;

            TcApplication app=TcApplication.instance;
            ContentResolver cs=main_activity.getContentResolver();
            String tree_id = InstallState.volumeId + "%3AAndroid%2Fobb";
            String treeDocUri = "content://com.android.externalstorage.documents/tree/" + tree_id + "/document/" + tree_id;
            String obbDirUri = treeDocUri + "%2F" + InstallState.dirName.replaceAll(" ", "%20");
            String obbDocument = obbDirUri + "%2F" + InstallState.obbFileName.replaceAll(" ", "%20");
            Uri new_uri=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // A delete that fails, e.g. because no old file exists, is ignored.
                    DocumentDeleter.deleteDocument(cs, Uri.parse(obbDocument));
                } catch (Throwable t) {
                }
                try {
                    new_uri = DocumentsHelper.createFileDocument(cs, Uri.parse(obbDirUri), InstallState.obbFileName);
                } catch (Throwable t) {
                }
                // When creating the file gives no URI, the package folder is created first and the
                // file is tried again; exceptions from this second attempt reach the outer catch
                // and yield false.
                if (new_uri == null) {
                    DocumentsHelper.createDirectoryDocument(cs, Uri.parse(treeDocUri), InstallState.dirName);
                    new_uri = DocumentsHelper.createFileDocument(cs, Uri.parse(obbDirUri), InstallState.obbFileName);
                }
            }
            if (new_uri!=null) {
                InstallState.unpackObb(main_activity, InstallState.apkPath, new_uri);
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * When obbDir exists, obbTreeUri is pointed at the package folder and startSaveDocument runs
     * at once. Otherwise, after confirmation, a create-document dialog for a directory named
     * dirName opens at the Android/obb document with request code 20. The tree part of obbTreeUri
     * is the volume root ("primary%3A"), and its document part is Android/obb, e.g.
     * ".../tree/primary%3A/document/primary%3AAndroid%2Fobb".
     */
    public static boolean createObbFolder(MainActivity main_activity)
    {
        String apk_path = InstallState.obbDir;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;

            InstallState.obbTreeUri = "content://com.android.externalstorage.documents/tree/" + InstallState.volumeId + "%3A/document/" + InstallState.volumeId + "%3AAndroid%2Fobb";
            boolean obb_dir_exists=new File(apk_path).exists();
            if (obb_dir_exists)
                return startSaveDocument(main_activity, InstallState.obbTreeUri = InstallState.obbTreeUri + "%2F" + InstallState.dirName);
            else {
                String message="Please confirm the creation of the folder\nAndroid/obb/"+InstallState.dirName+"\nvia Android system dialog on the next page.";
                if (!InstallState.confirmDialog(main_activity, message))
                    return false;
                Intent intent_doc = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent_doc.addCategory(Intent.CATEGORY_OPENABLE);
                intent_doc.setType(DocumentsContract.Document.MIME_TYPE_DIR);
                intent_doc.putExtra(Intent.EXTRA_TITLE, InstallState.dirName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent_doc.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(InstallState.obbTreeUri));
                // Extended only after the dialog's initial URI was set, so the dialog opens in
                // Android/obb while the stored URI already names the folder being created.
                InstallState.obbTreeUri = InstallState.obbTreeUri + "%2F" + InstallState.dirName;
                try {
                    main_activity.startActivityForResult(intent_doc, 20);
                    return true;
                } catch (Throwable t2) {
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }
}
