/*
 * Installs .xapk archives that carry OBB files and checks where the OBB data ends up after a
 * successful install. The cases are the only storage volume, a volume picked in a chooser dialog,
 * the storage root despite ".." segments in entry names, and the document provider when a direct
 * write fails. xapk() builds the archive; install() opens it, taps Install and answers success;
 * each test then answers the app's dialogs with TestHost.answerDialog. InstallState and
 * TcApplication.providerPrefix are static, so reset() clears them before each test. Docs plays the
 * external storage documents provider and logs its calls, and Volumes replaces
 * getExternalFilesDirs to present several volumes.
 */
package com.dravero.appinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/** OBB data of an installed archive: unpacked to Android/obb of the storage volume. */
@RunWith(RobolectricTestRunner.class)
public class ObbTest {
    /**
     * Authority of the external storage documents provider; Docs is registered under it and the
     * test URIs use it.
     */
    static final String DOCS = "com.android.externalstorage.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
        InstallState.finishWhenDone = false;
        InstallState.session = null;
        InstallState.apkPath = InstallState.obbFileName = InstallState.obbDir = InstallState.dirName = null;
        InstallState.volumeId = null;
        TcApplication.providerPrefix = "false";
    }

    @Test
    public void unpacksObbToTheOnlyVolume() throws Exception {
        byte[] obb = obbBytes(1);
        String name = "Android/obb/com.ex.one/main.7.com.ex.one.obb";
        install(xapk("one.xapk", "com.ex.one", name, obb));
        // answerDialog(0) answers the dialog that follows the install, and the text it returns
        // must be the success string.
        assertEquals(success(), TestHost.answerDialog(0));
        assertArrayEquals(obb, TestHost.read(new File(root(), name)));
    }

    @Test
    public void entriesClimbingOutOfTheRootStayInside() throws Exception {
        // Canonical paths resolve the ".." segments, giving where a plain join of root and entry
        // name would land. Leftovers at those spots are deleted so that the exists() checks below
        // are meaningful.
        File root = new File(root()).getCanonicalFile();
        File out1 = new File(root, "../../evil.obb").getCanonicalFile();
        File out2 = new File(root, "Android/obb/../../../../x.obb").getCanonicalFile();
        out1.delete();
        out2.delete();
        byte[] obb = obbBytes(2);
        // Both entries carry the same bytes, so either target file can be compared with obb.
        install(xapk("climb.xapk", "com.ex.two", "../../evil.obb", obb, "Android/obb/../../../../x.obb", obb));
        assertEquals(success(), TestHost.answerDialog(0));
        assertFalse(out1.exists());
        assertFalse(out2.exists());
        // ZipArchive drops the "." and ".." segments, so both land inside the root.
        assertArrayEquals(obb, TestHost.read(new File(root, "evil.obb")));
        assertArrayEquals(obb, TestHost.read(new File(root, "Android/obb/x.obb")));
    }

    @Test
    @Config(shadows = Volumes.class)
    public void chosenVolumeAmongAcceptedOnesGetsTheObb() throws Exception {
        // The loop below creates Android/obb on volA and volB but not on volR (the i == 0 case
        // skips that mkdirs).
        File[] vols = {ShadowEnvironment.addExternalDir("volR"), ShadowEnvironment.addExternalDir("volA"),
                ShadowEnvironment.addExternalDir("volB")};
        Volumes.dirs = new File[vols.length];
        for (int i = 0; i < vols.length; i++) {
            // Each entry is the app's Android/data/<package> dir on that volume, the shape
            // getExternalFilesDirs returns.
            Volumes.dirs[i] = new File(vols[i], "Android/data/com.dravero.appinstaller");
            assertTrue(Volumes.dirs[i].mkdirs() && (i == 0 || new File(vols[i], "Android/obb").mkdirs()));
        }
        // getStorageRoots(true) lists all three volumes, but only the two with Android/obb are
        // offered in the chooser.
        assertEquals(3, TcApplication.instance.getStorageRoots(true).length);
        byte[] obb = obbBytes(3);
        String name = "Android/obb/com.ex.three/main.3.com.ex.three.obb";
        install(xapk("three.xapk", "com.ex.three", name, obb));
        TestHost.waitFor("the volume chooser", () -> TestHost.dialogMessage() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        String first = chooser.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
        String second = chooser.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString();
        // The positive button names vols[1] and the negative one vols[2]. answerDialog(1) picks
        // the second, so the OBB must land on vols[2] only.
        assertTrue(first, first.contains(vols[1].getPath()));
        assertTrue(second, second.contains(vols[2].getPath()));
        TestHost.answerDialog(1);
        assertEquals(success(), TestHost.answerDialog(0));
        assertArrayEquals(obb, TestHost.read(new File(vols[2], name)));
        assertFalse(new File(vols[1], name).exists());
        assertFalse(new File(vols[0], name).exists());
    }

    @Test
    public void writeErrorGoesThroughTheSavePickerOrTheGrantedDocumentTree() throws Exception {
        String pkg = "com.ex.four", obbName = "main.4.com.ex.four.obb";
        // A plain file at Android/obb/<pkg> prevents creating the package folder, so the app's
        // direct write of the OBB fails.
        File root = new File(root());
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(root.getPath()));
        File blocker = new File(root, "Android/obb/" + pkg);
        assertTrue(blocker.getParentFile().mkdirs() && blocker.createNewFile());
        // Docs is registered under DOCS and writes every opened document to docs.out, so the OBB
        // bytes can be read back from that file.
        Docs docs = Robolectric.setupContentProvider(Docs.class, DOCS);
        docs.out = tmp.newFile("written.obb");
        byte[] obb = obbBytes(4);
        MainActivity a = install(xapk("four.xapk", pkg, "Android/obb/" + pkg + "/" + obbName, obb)).get();
        // The write fails; from API 33 the file is saved through the system's save picker.
        assertTrue(TestHost.answerDialog(0).startsWith("Please confirm saving of the file\n\n" + obbName));
        // The save picker request uses code 21 and ACTION_CREATE_DOCUMENT, and is titled with the
        // OBB file name.
        ShadowActivity.IntentForResult save = request(a, 21);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(obbName, save.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The returned document URI encodes primary:Android/obb/<pkg>/<name>, with %3A for ':' and
        // %2F for '/'.
        Uri doc = Uri.parse("content://" + DOCS + "/document/primary%3AAndroid%2Fobb%2F" + pkg + "%2F" + obbName);
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(success(), TestHost.answerDialog(0));
        assertArrayEquals(obb, TestHost.read(docs.out));
        // The blocking file is left in place, because the data went through the provider instead.
        assertTrue(blocker.isFile());

        // In the second round the log and the out file are emptied and contentUri is set to a tree
        // over Android/obb. A cancelled result for request 25 then leads to the write-protected
        // dialog and a new ACTION_OPEN_DOCUMENT_TREE request that starts at that tree.
        docs.log.clear();
        Files.write(docs.out.toPath(), new byte[0]);
        Uri tree = Uri.parse("content://" + DOCS + "/tree/primary%3AAndroid%2Fobb");
        TcApplication.instance.contentUri = tree;
        a.onActivityResult(25, Activity.RESULT_CANCELED, null);
        assertTrue(TestHost.answerDialog(0).contains("primary:Android/obb\nis write protected"));
        ShadowActivity.IntentForResult req = request(a, 25);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.getAction());
        assertEquals(tree, req.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // With the tree granted for reading and writing, the app goes through the provider, as the
        // log checks below show.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(success(), TestHost.answerDialog(0));
        assertArrayEquals(obb, TestHost.read(docs.out));
        String end = "%2F" + pkg + "%2F" + obbName;
        // The first provider call deletes the existing OBB document, a folder named after the
        // package is created, and the last call opens the OBB document in a write mode.
        assertTrue(docs.log.toString(), docs.log.get(0).startsWith("android:deleteDocument") && docs.log.get(0).endsWith(end));
        assertTrue(docs.log.toString(), docs.log.contains("android:createDocument " + DocumentsContract.Document.MIME_TYPE_DIR + " " + pkg));
        assertTrue(docs.log.toString(), docs.log.get(docs.log.size() - 1).startsWith("open w") && docs.log.get(docs.log.size() - 1).endsWith(end));
    }

    /** Waits for the activity the app starts for a result with the request code. */
    private static ShadowActivity.IntentForResult request(MainActivity a, int requestCode) {
        // Pops started-for-result entries, discarding those with other request codes, until one
        // with the wanted code appears; waitFor retries while none does.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        TestHost.waitFor("request " + requestCode, () -> {
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            while (next != null && next.requestCode != requestCode) {
                next = shadowOf(a).getNextStartedActivityForResult();
            }
            return (found[0] = next) != null;
        });
        return found[0];
    }

    /** Android with several storage volumes: one external files dir on each. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Volumes extends ShadowContextImpl {
        /**
         * Set by the test before installing. Each call returns a fresh copy of the array.
         */
        static File[] dirs;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            return dirs.clone();
        }
    }

    /** The external storage documents provider: creates documents in folders it made, writes to out. */
    public static class Docs extends ContentProvider {
        /**
         * log records every call and open in order. folders holds the URIs of folders created
         * through call(), and files are only created inside them.
         */
        final List<String> log = new ArrayList<>();
        final Set<String> folders = new HashSet<>();
        File out;

        /**
         * Logs the method with mime type and name, or with the parent URI when no mime type is
         * given. For android:createDocument the child URI is parent + "%2F" + name. A folder is
         * remembered; a file outside a remembered folder gets an empty Bundle with no uri.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable("uri");
            String mime = extras.getString("mime_type"), name = extras.getString("_display_name");
            log.add(method + (mime != null ? " " + mime + " " + name : " " + parent));
            Bundle result = new Bundle();
            if (method.equals("android:createDocument")) {
                String child = parent + "%2F" + name;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    folders.add(child);
                } else if (!folders.contains(parent.toString())) {
                    return result;
                }
                result.putParcelable("uri", Uri.parse(child));
            }
            return result;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            log.add("open " + mode + " " + uri);
            // Every document opens the same out file whatever its URI, in the mode parsed from the
            // mode string.
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The first storage root, where the OBB goes when only one volume exists.
     */
    private static String root() {
        return TcApplication.instance.getStorageRoots(true)[0];
    }

    private static String success() {
        return TcApplication.instance.getResourceString(R.string.function_succeeded);
    }

    /** A few KB, half text (compresses), half random. */
    private static byte[] obbBytes(int seed) {
        // The length is 6000 + seed, so each seed gives a different size. For a one-digit seed the
        // first half cycles through the 11 characters of "OBB data N ", and the second half stays
        // random.
        byte[] b = new byte[6000 + seed];
        new Random(seed).nextBytes(b);
        for (int i = 0; i < b.length / 2; i++) {
            b[i] = (byte) ("OBB data " + seed + " ").charAt(i % 11);
        }
        return b;
    }

    /** An .xapk with a base APK of pkg and the given entries (name, bytes, ...). */
    private File xapk(String name, String pkg, Object... entries) throws Exception {
        File dir = tmp.newFolder();
        Map<String, byte[]> zip = new LinkedHashMap<>();
        // The base APK has version code 7, name 7.0, SDK 21 to 34 and label Obb. The given entries
        // follow in their order.
        zip.put("base.apk", Files.readAllBytes(TestHost.buildApk(dir, name + ".apk", pkg, 7, "7.0", 21, 34, "Obb").toPath()));
        for (int i = 0; i < entries.length; i += 2) {
            // entries must alternate a String name and a byte[] content.
            zip.put((String) entries[i], (byte[]) entries[i + 1]);
        }
        return TestHost.zip(new File(dir, name), zip);
    }

    /** Opens the archive as a file manager does, taps Install and answers with success. */
    private static ActivityController<MainActivity> install(File archive) {
        ActivityController<MainActivity> c = TestHost.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)));
        TestHost.settle(c.get());
        // Granting the install permission first keeps the unknown-apps settings screen out of the
        // way, so the tap leads straight to a committed session.
        shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(true);
        c.get().findViewById(R.id.button_install).performClick();
        TestHost.answerInstall(c, TestHost.committedSession(), PackageInstaller.STATUS_SUCCESS, null);
        return c;
    }
}
