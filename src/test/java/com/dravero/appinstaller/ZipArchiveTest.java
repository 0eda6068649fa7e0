package com.dravero.appinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.install.ZipArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ZipArchive's rules for reading and writing archives, in folders and behind content URIs. */
@RunWith(RobolectricTestRunner.class)
public class ZipArchiveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final TcApplication app = TcApplication.instance;
    private File dir;

    @Before
    public void provider() throws Exception {
        dir = tmp.newFolder("served");
        Robolectric.setupContentProvider(Served.class, "zt").dir = dir;
    }

    @After
    public void reset() {
        // Static, so the prefix set in offsetStreamsReachEveryEntry would otherwise leak into
        // later tests.
        TcApplication.providerPrefix = "false";
    }

    /** Serves the files of dir as content://zt/NAME; "?offset=N" starts the stream at N. */
    public static class Served extends ContentProvider {
        File dir;

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // The file name is the URI's last path segment. An "offset" query parameter, when
            // present, moves the stream's start.
            File file = new File(dir, uri.getLastPathSegment());
            String offset = uri.getQueryParameter("offset");
            if (mode.equals("w") || mode.contains("t")) {
                file.delete(); // "w" may truncate, as it did on Android 9 and does on many providers
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            // With no offset, the descriptor covers the whole file from 0 with unknown length.
            // With offset N, it starts at N and spans the rest. For example, a 10000-byte file
            // with offset=4000 gives length 6000.
            return offset == null ? new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
                    : new AssetFileDescriptor(pfd, Long.parseLong(offset), file.length() - Long.parseLong(offset));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            // Only the size column is returned, with the file's current length.
            cursor.addRow(new Object[] {new File(dir, uri.getLastPathSegment()).length()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static byte[] bytes(int seed) {
        // Length 5000 plus seed, so each seed differs in both size and content; bytes(1) is 5001
        // bytes. A fixed seed makes a second call return identical bytes for comparison.
        byte[] b = new byte[5000 + seed];
        new Random(seed).nextBytes(b);
        return b;
    }

    private File zipOfTwo(String name) throws Exception {
        // Insertion order is kept, so one.bin is written first. The tests rely on this when they
        // expect the first extracted entry to match bytes(1).
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("one.bin", bytes(1));
        entries.put("two.bin", bytes(2));
        return TestHost.zip(new File(dir, name), entries);
    }

    private ZipArchive archive(String path) {
        return new ZipArchive(path, null, app, app.getLocaleIndex());
    }

    @Test
    public void entryExtractedToADocumentKeepsItsData() throws Exception {
        ZipArchive zip = archive(zipOfTwo("doc.zip").getPath());
        assertEquals(0, zip.openArchive());
        new File(dir, "out.bin").createNewFile();
        // Extracts the current entry, the first one, into a content URI, so the write goes through
        // Served.openAssetFile.
        assertEquals(0, zip.extractEntry("content://zt/out.bin", null));
        zip.releaseInput();
        assertArrayEquals(bytes(1), Files.readAllBytes(new File(dir, "out.bin").toPath()));
    }

    /** Streams of the ShizukuProvider are opened at an offset; later entries are reached by skipping. */
    @Test
    public void offsetStreamsReachEveryEntry() throws Exception {
        zipOfTwo("offset.zip");
        TcApplication.providerPrefix = "content://zt";
        ZipArchive zip = archive("content://zt/offset.zip");
        assertEquals(0, zip.openArchive());
        for (int i = 1; i <= 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The entry name is the failure message, so a failed extraction names its entry.
            assertEquals(zip.entryName, 0, zip.extractEntry(null, out));
            assertArrayEquals(bytes(i), out.toByteArray());
            // Expected to return 0 after the first entry and 1 after the second, which is the last
            // of the two.
            assertEquals(i == 1 ? 0 : 1, zip.readCurrentEntry());
        }
        zip.releaseInput();
    }

    @Test
    public void foldersAndDocumentsArePackedWhole() throws Exception {
        File src = tmp.newFolder("src");
        assertTrue(new File(src, "folder").mkdir());
        Files.write(new File(src, "folder/inner.bin").toPath(), bytes(3));
        Files.write(new File(dir, "doc.bin").toPath(), bytes(4));
        File out = new File(tmp.getRoot(), "packed.zip");
        ZipArchive zip = archive(out.getPath());
        // a document of unknown size, stored without compression
        zip.compressionLevel = 0;
        // the base folder is given without a trailing slash
        assertEquals(0, zip.addFileList(src.getPath(), new ArrayList<>(Arrays.asList("folder"))));
        // An empty base folder with an item of the form URI, tab, then the name the entry takes in
        // the archive.
        assertEquals(0, zip.addFileList("", new ArrayList<>(Arrays.asList("content://zt/doc.bin\tdoc.bin"))));
        assertEquals(0, zip.writeArchive(out.getPath()));
        try (ZipFile packed = new ZipFile(out)) {
            // Reading back with java.util.zip shows the folder entry keeps its path relative to
            // the base folder.
            assertArrayEquals(bytes(3), packed.getInputStream(packed.getEntry("folder/inner.bin")).readAllBytes());
            assertArrayEquals(bytes(4), packed.getInputStream(packed.getEntry("doc.bin")).readAllBytes());
        }
    }
}
