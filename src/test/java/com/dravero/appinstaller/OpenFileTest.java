/*
 * Checks the text MainActivity shows in R.id.info for opened APKs and split archives (.xapk,
 * .apkm, .apks). It also tests the helpers behind that text: manifest repacking, SDK versions from
 * the binary manifest, and ZIP entry names decoded by code page. view() opens each file through
 * one shared controller, starting the activity on the first call and delivering newIntent
 * afterwards. archive() writes JSON in which single quotes become double quotes, and install()
 * registers a fake installed package with the shadow PackageManager. notInstalled() and
 * installed() build the expected text from the app's own strings.
 */
package com.dravero.appinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import app.install.ApkInstaller;
import app.install.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Opening an APK or a split archive and showing what it holds in R.id.info. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created by the first view() call and reused by later calls in the same test. JUnit makes a
     * new instance for each test, so it starts null every time.
     */
    private ActivityController<MainActivity> controller;

    private static String s(int id) {
        return TcApplication.instance.getString(id);
    }

    /** Opens the file as another app does (ACTION_VIEW with a file: URI) and returns the info text. */
    private String view(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        if (controller == null) {
            controller = TestHost.start(intent);
        } else {
            // A second file in the same test goes to the running activity and replaces the first.
            controller.newIntent(intent);
        }
        TestHost.settle(controller.get());
        return TestHost.text(controller.get(), R.id.info);
    }

    private File archive(String name, Object... nameAndContent) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Object c = nameAndContent[i + 1];
            // Strings are stored as UTF-8 with ' replaced by ", so JSON can be written without
            // escaping; byte arrays are stored as they are.
            entries.put((String) nameAndContent[i],
                    c instanceof byte[] ? (byte[]) c : ((String) c).replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        return TestHost.zip(new File(tmp.getRoot(), name), entries);
    }

    private File apk(String name, String pkg, int code, String version) throws Exception {
        // The label is "Demo " plus the version code, which the expected texts repeat; the SDK
        // range is fixed at 21 to 34.
        return TestHost.buildApk(tmp.getRoot(), name, pkg, code, version, 21, 34, "Demo " + code);
    }

    private static void install(String pkg, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Once the shadow PackageManager knows the package, the info text reports it as installed
        // with this version name and code.
        shadowOf(TcApplication.instance.getPackageManager()).installPackage(info);
    }

    private static String notInstalled(String file, String label, String pkg, String version, int code, String sdk) {
        // Layout: file name, a blank line, the not-installed line, a blank line, the label line,
        // the quoted package, the file version with its code in parentheses, then the SDK range
        // with no trailing newline. Tests for plain APKs append one.
        return file + "\n\n" + s(R.string.packageNotYetInstalled) + "\n\n" + s(R.string.packageName) + " " + label
                + "\n\"" + pkg + "\"\n" + s(R.string.fileVersion) + " " + version + " (" + code + ")\n" + sdk;
    }

    private static String installed(String file, String label, String pkg, String installed, int installedCode,
                                    String version, int code, String sdk) {
        // Same layout, with the installed version before the file version and a newline after the
        // SDK range.
        return file + "\n\n" + s(R.string.packageAlreadyInstalled) + "\n\n" + s(R.string.packageName) + " " + label
                + "\n\"" + pkg + "\"\n" + s(R.string.installedVersion) + " " + installed + " (" + installedCode + ")\n"
                + s(R.string.fileVersion) + " " + version + " (" + code + ")\n" + sdk + "\n";
    }

    // ---- the ways in

    @Test
    public void openButtonPicksADocumentAndShowsTheApk() throws Exception {
        File apk = apk("picked.apk", "com.example.picked", 3, "1.3");
        MainActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.button_open).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        // Open starts ACTION_OPEN_DOCUMENT for openable files of any type with request code 22.
        // The returned URI is then shown like a viewed file.
        assertEquals(22, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
        TestHost.settle(activity);
        // For an APK the SDK part is ">=min-target=target", here ">=21-target=34", followed by a
        // newline.
        assertEquals(notInstalled("picked.apk", "Demo 3", "com.example.picked", "1.3", 3, ">=21-target=34") + "\n",
                TestHost.text(activity, R.id.info));
        assertTrue(activity.findViewById(R.id.button_open).isEnabled());
        assertTrue(activity.findViewById(R.id.button_install).isEnabled());
    }

    @Test
    public void viewIntentOnAnInstalledApkShowsBothVersions() throws Exception {
        File apk = apk("viewed.apk", "com.example.viewed", 7, "2.0");
        install("com.example.viewed", "1.5", 5);
        assertEquals(installed("viewed.apk", "Demo 7", "com.example.viewed", "1.5", 5, "2.0", 7, ">=21-target=34"),
                view(apk));
    }

    // ---- the archive kinds

    @Test
    public void xapkShowsManifestJsonAndObb() throws Exception {
        File xapk = archive("game.xapk",
                "manifest.json", "{'package_name':'com.example.game','name':'Game','version_code':'12',"
                        + "'version_name':'1.2','min_sdk_version':'23','target_sdk_version':'33'}",
                "com.example.game.apk", new byte[] {1}, "config.arm64_v8a.apk", new byte[] {2},
                "Android/obb/com.example.game/main.12.com.example.game.obb", new byte[] {3});
        // An entry under Android/obb adds "(+obb)" to the label. version_code is a JSON string and
        // is still read as 12.
        assertEquals(notInstalled("game.xapk", "Game(+obb)", "com.example.game", "1.2", 12, ">=23-target=33"),
                view(xapk));
    }

    @Test
    public void apkmShowsInfoJsonOfAnInstalledPackage() throws Exception {
        install("com.example.mirror", "4.0", 40);
        File apkm = archive("mirror.apkm",
                "info.json", "{'pname':'com.example.mirror','release_version':'4.1','versioncode':41,"
                        + "'app_name':'Mirror','min_api':26}",
                "base.apk", new byte[] {1});
        // no target in info.json: the SDK range has no "-target=" part
        assertEquals(installed("mirror.apkm", "Mirror", "com.example.mirror", "4.0", 40, "4.1", 41, ">=26"),
                view(apkm));
    }

    @Test
    public void apksShowsTopLevelJson() throws Exception {
        // meta.json at the top level supplies the fields, while toc.pb and the split entry are
        // only single bytes.
        File apks = archive("bundle.apks",
                "toc.pb", new byte[] {0},
                "meta.json", "{'appPkgName':'com.example.bundle','appName':'Bundle','versionName':'3.0',"
                        + "'versionCode':30,'minSdk':24,'targetSdk':35}",
                "splits/base-master.apk", new byte[] {1});
        assertEquals(notInstalled("bundle.apks", "Bundle", "com.example.bundle", "3.0", 30, ">=24-target=35"),
                view(apks));
    }

    @Test
    public void archiveThatIsAnApkIsShownAsApk() throws Exception {
        // A file named .xapk that is really an APK gets the plain-APK text, trailing newline
        // included.
        File apk = apk("plain.xapk", "com.example.plain", 9, "0.9");
        assertEquals(notInstalled("plain.xapk", "Demo 9", "com.example.plain", "0.9", 9, ">=21-target=34") + "\n",
                view(apk));
    }

    // ---- the rules

    @Test
    public void firstKeyOfEachGroupWins() throws Exception {
        // All spellings are present, and the winners are pname, app_name, release_version,
        // versioncode, min_api and targetSdk. That gives One, p.one, R, 7 and ">=23-target=30",
        // even though target_sdk_version is 31.
        File first = archive("keys1.apks", "info.json",
                "{'version_name':'N','versionName':'V','release_version':'R','version_code':'9','versionCode':8,"
                        + "'versioncode':7,'package_name':'p.three','appPkgName':'p.two','pname':'p.one',"
                        + "'name':'Three','appName':'Two','app_name':'One','min_sdk_version':'25','minSdk':24,"
                        + "'min_api':23,'target_sdk_version':'31','targetSdk':30}");
        assertEquals(notInstalled("keys1.apks", "One", "p.one", "R", 7, ">=23-target=30"), view(first));
        File second = archive("keys2.apks", "info.json",
                "{'version_name':'N','versionName':'V','version_code':'9','versionCode':8,'package_name':'p.three',"
                        + "'appPkgName':'p.two','name':'Three','appName':'Two','min_sdk_version':'25','minSdk':24,"
                        + "'target_sdk_version':'31'}");
        // Without the first spellings the next ones win: appPkgName, appName, versionName,
        // versionCode and minSdk. With targetSdk gone, target_sdk_version gives target 31.
        assertEquals(notInstalled("keys2.apks", "Two", "p.two", "V", 8, ">=24-target=31"), view(second));
    }

    @Test
    public void unreadableFilesShowTheAccessError() throws Exception {
        File notZip = tmp.newFile("broken.xapk");
        Files.write(notZip.toPath(), "not a zip archive".getBytes(StandardCharsets.UTF_8));
        // Text that is not a ZIP and a file that does not exist both show the file name and the
        // error_accessing string.
        assertEquals("broken.xapk\n\n" + s(R.string.error_accessing), view(notZip));
        assertEquals("missing.apk\n\n" + s(R.string.error_accessing),
                view(new File(tmp.getRoot(), "missing.apk")));
    }

    @Test
    public void zipWithABadManifestIsASplitOrBadApk() throws Exception {
        File bad = archive("bad.apk", "AndroidManifest.xml", "this is no binary manifest");
        // A ZIP whose AndroidManifest.xml is plain text gives the fixed "Split or bad apk!" text
        // rather than error_accessing.
        assertEquals("bad.apk\n\nSplit or bad apk!", view(bad));
        // no manifest can be taken out of a file that is no archive
        File junk = tmp.newFile("junk.apk");
        Files.write(junk.toPath(), "not a zip archive".getBytes(StandardCharsets.UTF_8));
        assertEquals("junk.apk\n\nSplit or bad apk!", view(junk));
    }

    @Test
    public void extractManifestRepacksAReadableManifestArchive() throws Exception {
        File apk = apk("repack.apk", "com.example.repack", 11, "1.1");
        // extractManifest returns the path of a new ZIP that holds only AndroidManifest.xml, byte
        // for byte equal to the original. The PackageManager can still read package name and
        // version from that ZIP.
        String out = ApkInstaller.extractManifest(apk.getPath(), false);
        assertNotNull(out);
        try (ZipFile zip = new ZipFile(out); ZipFile original = new ZipFile(apk)) {
            assertEquals(Collections.singletonList("AndroidManifest.xml"),
                    Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList());
            assertTrue(java.util.Arrays.equals(
                    original.getInputStream(original.getEntry("AndroidManifest.xml")).readAllBytes(),
                    zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()));
        }
        PackageInfo info = TcApplication.instance.getPackageManager().getPackageArchiveInfo(out, 0);
        assertNotNull(info);
        assertEquals("com.example.repack", info.packageName);
        assertEquals(11, info.versionCode);
        assertEquals("1.1", info.versionName);
    }

    /** Below API 24 the SDK range comes from the binary manifest itself. */
    @Test
    public void sdkVersionsAreReadFromTheBinaryManifest() throws Exception {
        File apk = TestHost.buildApk(tmp.getRoot(), "old.apk", "com.example.old", 1, "1", 19, 28, "Old");
        // readSdkVersions returns the min SDK as a string and stores the target SDK in target[0],
        // here "19" and "28".
        String[] target = {""};
        assertEquals("19", AppUtils.readSdkVersions(apk.getPath(), target));
        assertEquals("28", target[0]);
    }

    /** A ZIP of one entry whose name is encoded with the charset, without the UTF-8 flag. */
    private File codePageZip(String name, String charset, int host) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The entry name "Mü.txt" is encoded with the given charset; the loop below then patches
        // every central directory header.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), Charset.forName(charset))) {
            out.putNextEntry(new ZipEntry("Mü.txt"));
            out.write(1);
            out.closeEntry();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // "PK" followed by bytes 1 and 2 starts a central directory header. Byte 9 is the high
        // byte of the general purpose flags, where 0x08 is bit 11, the UTF-8 flag. Byte 5 is the
        // high byte of "version made by", the host system.
        for (int i = 0; i + 4 < bytes.length; i++) {
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 1 && bytes[i + 3] == 2) {
                assertEquals("no UTF-8 flag", 0, bytes[i + 9] & 0x08);
                bytes[i + 5] = (byte) host; // "version made by" host system
            }
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String firstEntryName(File zip) {
        TcApplication app = TcApplication.instance;
        ZipArchive archive = new ZipArchive(zip.getPath(), null, app, app.getLocaleIndex());
        // openArchive must return 0; the first entry's name is then read from entryName.
        assertEquals(0, archive.openArchive());
        archive.releaseInput();
        return archive.entryName;
    }

    @Test
    public void namesWithoutUtf8FlagAreDecodedByCodePage() throws Exception {
        // The cases below depend on the test environment having locale index 1.
        assertEquals(1, TcApplication.instance.getLocaleIndex());
        // byte 0x81 is 'ü' in IBM437, the DOS code page of locale group 1
        assertEquals("Mü.txt", firstEntryName(codePageZip("dos.zip", "IBM437", 0)));
        // NTFS host with a byte in 0x80..0x9F: still the code page
        assertEquals("Mü.txt", firstEntryName(codePageZip("ntfs-c1.zip", "IBM437", 11)));
        // NTFS host without such bytes: the Windows code page (0xFC is 'ü' in windows-1252)
        assertEquals("Mü.txt", firstEntryName(codePageZip("ntfs-ansi.zip", "windows-1252", 11)));
    }
}
