/*
 * Drives the app-update path from start to finish under Robolectric. Each test writes a
 * mobile.json offer into a temporary site tree that WebServer serves, tells the shadow package
 * manager what it will read from the downloaded APK, launches LauncherActivity, and then checks
 * button texts, files in cache/apk, logged requests and started intents. setUp resets static flags
 * that outlive a test in the same JVM and marks code 89's notes as already seen, so each test
 * starts from the same place. offer and device must run before the launch or click that reads
 * them.
 */
package net.welrifen.teste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.WebServer;
import unnamed.DownloadUtils;
import unnamed.GameUpdater;
import unnamed.Localizer;

/** The app update, from mobile.json's offer to the installer, and the changelog once per version. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class AppUpdateTest {
    /**
     * Must equal the package name in the archive info; device("com.outro.app", ...) shows that any
     * other name is refused as "outro pacote", and the settings URI is built from it.
     */
    static final String PKG = "net.welrifen.teste";
    /**
     * Kept as a path under the site root whose first segment is the host; substring(11) drops the
     * 11 characters of "github.com/" to rebuild the path that WebServer logs after the host and a
     * space.
     */
    static final String RELEASES = "github.com/example-user/welrifen-client/releases/download/mobile/";
    static final String ASSET = "welrifen-0.9.77.apk";
    /**
     * Serves as the signing certificate of the installed app and of the offered APK; offer puts
     * its SHA-256 into mobile.json as cert_sha256.
     */
    static final byte[] OFFICIAL = "certificado oficial".getBytes(StandardCharsets.UTF_8);
    /**
     * Each repetition is 24 bytes, because \3 and \4 are one char each, so the payload is 48,000
     * bytes and a 1000-byte ".parte" file is a strict prefix of it.
     */
    static final byte[] APK = "PK\3\4 bytes do app 0.9.77".repeat(2000).getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private WebServer web;
    private ShadowPackageManager pm;
    private File apkDir;

    @Before
    public void setUp() throws Exception {
        File site = tmp.getRoot();
        Harness.copySite(site);
        Files.write(new File(site, RELEASES + ASSET).toPath(), APK);
        // These statics survive between tests, so they are reset before every launch.
        DownloadUtils.integrityOk = null;
        Localizer.language = 0;
        MainActivity.libraryLoaded = false;
        Harness.roomyStorage();
        pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed app's own signer; the APK's signer is compared against it and, separately,
        // against the channel's cert_sha256.
        pm.getInternalMutablePackageInfo(PKG).signingInfo = signedBy(OFFICIAL);
        // The downloads live here, and ProvedorApk serves files only from directly inside it.
        apkDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apk");
        // This install has already shown 89's notes (and cleared cache/apk then).
        prefs().edit().putInt("codigo_visto", 89).commit();
        // Started last, so the site is complete before the first request.
        web = WebServer.start(site);
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /** An optional update: JOGAR with "Atualizar o app" beside it; its tap downloads, checks, and INSTALAR hands the provider URI to the installer. */
    @Test
    public void optionalUpdateDownloadsAndOpensTheInstallerThroughTheProvider() throws Exception {
        // minimo 0 makes the update optional: JOGAR stays the main button and the offer moves to
        // retryButton.
        offer(90, 0, 1, GameUpdater.sha256Hex(APK));
        // The archive reads as the same package at code 90, signed like the installed app, so
        // every check passes.
        device(PKG, 90, OFFICIAL);
        LauncherActivity a = launch();
        assertEquals("JOGAR", a.playButton.getText().toString());
        assertEquals(View.VISIBLE, a.retryButton.getVisibility());
        assertEquals("Atualizar o app (0.9.77)", a.retryButton.getText().toString());

        a.retryButton.performClick();
        Harness.settle(a, 0);
        assertEquals("Versão nova do app (0.9.77) pronta. Toque em INSTALAR.", a.updateText.getText().toString());
        assertEquals("INSTALAR", a.playButton.getText().toString());
        assertArrayEquals(APK, Files.readAllBytes(new File(apkDir, ASSET).toPath()));

        // With install permission granted, INSTALAR starts the installer at once instead of the
        // permission dialog tested below.
        pm.setCanRequestPackageInstalls(true);
        a.playButton.performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://net.welrifen.teste.apk/" + ASSET), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider has to be registered under its authority before the resolver can open the
        // URI the intent carries.
        Robolectric.setupContentProvider(ProvedorApk.class, "net.welrifen.teste.apk");
        assertArrayEquals(APK, read(a.getContentResolver().openFileDescriptor(install.getData(), "r")));
    }

    /** A forced update stops the file check: ATUALIZAR O APP downloads (resuming a part), ABRIR O SITE when there is no APK. */
    @Test
    public void forcedUpdateStopsTheCheckWithItsButton() throws Exception {
        // minimo equals codigo, so the update is forced and the game-file check never starts.
        offer(90, 90, 1, GameUpdater.sha256Hex(APK));
        device(PKG, 90, OFFICIAL);
        apkDir.mkdirs();
        // The 1000-byte partial file must be resumed rather than fetched again: the request below
        // carries bytes=1000-, and the joined file equals APK.
        Files.write(new File(apkDir, ASSET + ".parte").toPath(), Arrays.copyOf(APK, 1000));
        LauncherActivity a = launch();
        assertEquals("Versão nova do app (0.9.77). Toque para atualizar.", a.updateText.getText().toString());
        assertEquals("ATUALIZAR O APP", a.playButton.getText().toString());
        assertEquals(View.GONE, a.retryButton.getVisibility());
        assertFalse("no game file is touched", new File(a.getFilesDir(), "Data").exists());

        a.playButton.performClick();
        Harness.settle(a, 0);
        assertTrue(web.requests.contains("github.com /" + RELEASES.substring(11) + ASSET + " bytes=1000-"));
        assertEquals("INSTALAR", a.playButton.getText().toString());
        assertArrayEquals(APK, Files.readAllBytes(new File(apkDir, ASSET).toPath()));

        // formato 2 with no apk entry: the launcher has nothing to download and points to the site
        // instead.
        offer(89, 0, 2, null);
        LauncherActivity b = launch();
        assertEquals("Este app está desatualizado. Baixe a versão nova pelo site welrifen.net.", b.updateText.getText().toString());
        assertEquals("ABRIR O SITE", b.playButton.getText().toString());
        b.playButton.performClick();
        assertEquals(Uri.parse("https://jogo.example/"), shadowOf(b).getNextStartedActivity().getData());
    }

    /** An APK already in cache/apk is checked again without a download; without install permission INSTALAR asks for it. */
    @Test
    public void installWithoutPermissionLeadsToTheSystemSetting() throws Exception {
        offer(90, 0, 1, GameUpdater.sha256Hex(APK));
        device(PKG, 90, OFFICIAL);
        apkDir.mkdirs();
        // An APK already present whose hash matches is reused, so no request for the asset is
        // made.
        Files.write(new File(apkDir, ASSET).toPath(), APK);
        LauncherActivity a = launch();
        a.retryButton.performClick();
        Harness.settle(a, 0);
        assertEquals("INSTALAR", a.playButton.getText().toString());
        assertFalse(web.requests.stream().anyMatch(r -> r.endsWith(ASSET)));

        pm.setCanRequestPackageInstalls(false);
        a.playButton.performClick();
        // Without permission no activity starts; the dialog is shown first and the settings intent
        // only comes after "Permitir".
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(Harness.find(root, "Para atualizar, permita que o WelriFen instale atualizações. Depois volte aqui e toque em INSTALAR."));
        Harness.find(root, "Permitir").performClick();
        assertFalse(dialog.isShowing());
        Intent setting = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals(Uri.parse("package:" + PKG), setting.getData());
    }

    /** ProvedorApk serves name, size and a read-only file of a .apk directly under cache/apk, and nothing else. */
    @Test
    public void providerServesOnlyApksUnderCacheApkReadOnly() throws Exception {
        // Called directly, not through the resolver, so every refusal below shows up as
        // FileNotFoundException or a null cursor.
        ProvedorApk provider = Robolectric.setupContentProvider(ProvedorApk.class, "net.welrifen.teste.apk");
        apkDir.mkdirs();
        Files.write(new File(apkDir, ASSET).toPath(), APK);
        // Same bytes but not .apk: the name rule refuses it despite identical content.
        Files.write(new File(apkDir, "notas.txt").toPath(), APK);
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fora.apk");
        Files.write(outside.toPath(), APK);
        // An .apk symlink inside cache/apk that points outside it is refused even though the name
        // fits.
        Files.createSymbolicLink(new File(apkDir, "link.apk").toPath(), outside.toPath());
        Uri uri = Uri.parse("content://net.welrifen.teste.apk/" + ASSET);

        try (Cursor c = provider.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ASSET, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(APK.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(APK, read(provider.openFile(uri, "r")));
        for (String mode : new String[]{"w", "rw", "wt"}) refused(provider, uri, mode);
        // Refused in turn: another authority, the symlink, an encoded parent-directory path, a
        // nested path and a non-.apk name.
        for (String bad : new String[]{"content://outro.provedor/" + ASSET,
                "content://net.welrifen.teste.apk/link.apk",
                "content://net.welrifen.teste.apk/..%2Ffiles%2Ffora.apk",
                "content://net.welrifen.teste.apk/apk/" + ASSET,
                "content://net.welrifen.teste.apk/notas.txt"}) {
            refused(provider, Uri.parse(bad), "r");
            assertNull(bad, provider.query(Uri.parse(bad), null, null, null, null));
        }
    }

    /** A download whose SHA-256 differs from mobile.json's is tried three times, then refused and deleted. */
    @Test
    public void wrongHashIsRefusedAndDeleted() throws Exception {
        // The hash of other bytes, so no download can ever match it.
        offer(90, 0, 1, GameUpdater.sha256Hex("outro app".getBytes(StandardCharsets.UTF_8)));
        device(PKG, 90, OFFICIAL);
        LauncherActivity a = launch();
        a.retryButton.performClick();
        Harness.settle(a, 0);
        assertEquals("O app novo veio errado. Toque para baixar de novo.", a.updateText.getText().toString());
        assertEquals("TENTAR DE NOVO", a.playButton.getText().toString());
        // Three requests mean three full attempts before giving up, and the empty directory shows
        // nothing is kept afterwards.
        assertEquals(3, web.requests.stream().filter(r -> r.endsWith(ASSET)).count());
        assertEquals(0, apkDir.list().length);
    }

    /** An APK of another package, version or signer is deleted and said; TENTAR DE NOVO fetches it again. */
    @Test
    public void apkOfAnotherPackageVersionOrSignerIsRefusedAndDeleted() throws Exception {
        offer(90, 0, 1, GameUpdater.sha256Hex(APK));
        device("com.outro.app", 90, OFFICIAL);
        LauncherActivity a = launch();
        a.retryButton.performClick();
        Harness.settle(a, 0);
        assertEquals("O app baixado não é o oficial do WelriFen e foi apagado (outro pacote).", a.updateText.getText().toString());
        assertEquals("TENTAR DE NOVO", a.playButton.getText().toString());
        assertEquals(0, apkDir.list().length);

        // Each case changes one field of the archive info: a version code other than the offered
        // 90, or a signer other than the installed app's.
        Object[][] cases = {
                {91, OFFICIAL, "versão 91"},
                {90, "outra chave".getBytes(StandardCharsets.UTF_8), "chave diferente da do app instalado"}};
        for (Object[] c : cases) {
            device(PKG, (Integer) c[0], (byte[]) c[1]);
            a.playButton.performClick();
            Harness.settle(a, 0);
            assertEquals("O app baixado não é o oficial do WelriFen e foi apagado (" + c[2] + ").", a.updateText.getText().toString());
            assertEquals(0, apkDir.list().length);
        }
        // The installed signer becomes "outra chave" too, matching the APK left by the last case,
        // so only the channel's cert_sha256 still differs.
        pm.getInternalMutablePackageInfo(PKG).signingInfo = signedBy("outra chave".getBytes(StandardCharsets.UTF_8));
        a.playButton.performClick();
        Harness.settle(a, 0);
        assertEquals("O app baixado não é o oficial do WelriFen e foi apagado (chave diferente da do canal).", a.updateText.getText().toString());
        assertEquals(0, apkDir.list().length);
        // One request for the first tap, one for each of the two cases, and one for the
        // channel-key check: 4.
        assertEquals(4, web.requests.stream().filter(r -> r.endsWith(ASSET)).count());
    }

    /** The notes of a new version code show once at its first JOGAR, clearing cache/apk; never on a first install. */
    @Test
    public void changelogShowsOnceAfterAnUpdateAndNotOnAFirstInstall() throws Exception {
        // An empty preference file looks like a first install: no notes are shown, and the current
        // code 89 is just recorded.
        prefs().edit().clear().commit();
        LauncherActivity first = launch();
        assertEquals("JOGAR", first.playButton.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(89, first.prefs.getInt("codigo_visto", 0));

        // A seen code below 89 looks like an update from an older build, so the notes show and
        // cache/apk gets cleared.
        first.prefs.edit().putInt("codigo_visto", 88).commit();
        apkDir.mkdirs();
        Files.write(new File(apkDir, ASSET).toPath(), APK);
        LauncherActivity updated = launch();
        Dialog notes = ShadowDialog.getLatestDialog();
        View root = notes.getWindow().getDecorView();
        assertNotNull(Harness.find(root, "Novidades da versão 0.9.76"));
        assertNotNull(Harness.find(root, "•  Eventos ao vivo no launcher\n•  Chat mais rápido"));
        assertEquals(89, updated.prefs.getInt("codigo_visto", 0));
        // Polls for up to ten seconds, because the directory is still being cleared after launch
        // returns.
        for (long end = System.currentTimeMillis() + 10_000; apkDir.list().length > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(0, apkDir.list().length);

        launch();
        // The latest dialog is still the earlier one, so the third launch showed no notes.
        assertEquals(notes, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    private static android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name must match the file the launcher reads codigo_visto
        // from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("welrifen-launcher", 0);
    }

    private LauncherActivity launch() throws InterruptedException {
        return Harness.launch().get();
    }

    /** Writes mobile.json advertising app code codigo (name 0.9.77) with minimo and formato; sha256 null: no APK. */
    private void offer(int codigo, int minimo, int formato, String sha256) throws Exception {
        // With sha256 null the apk key is left out entirely, not written as null.
        String apk = sha256 == null ? "" : ", \"apk\": {\"asset\": \"" + ASSET + "\", \"sha256\": \"" + sha256
                + "\", \"cert_sha256\": \"" + GameUpdater.sha256Hex(OFFICIAL) + "\", \"size\": " + APK.length + "}";
        String json = "{\"canal\": \"mobile\", \"formato\": " + formato + ", \"algo\": \"sha256\", \"arquivos\": [],"
                + " \"android\": {\"codigo\": " + codigo + ", \"minimo\": " + minimo + ", \"nome\": \"0.9.77\","
                + " \"novidades\": [\"Mais rápido\"]" + apk + "}}";
        Files.write(new File(tmp.getRoot(), RELEASES + "mobile.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** What the device's package manager reads from the downloaded APK in cache/apk. */
    private void device(String packageName, int code, byte[] cert) {
        // Only the file at exactly cache/apk/ASSET gets this info, since setPackageArchiveInfo is
        // keyed by path.
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.setLongVersionCode(code);
        pi.signingInfo = signedBy(cert);
        pm.setPackageArchiveInfo(new File(apkDir, ASSET).getPath(), pi);
    }

    private static SigningInfo signedBy(byte[] cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(cert)});
        return info;
    }

    private static void refused(ProvedorApk provider, Uri uri, String mode) {
        try {
            read(provider.openFile(uri, mode));
            // Reached only if the open succeeded, which counts as a failure.
            fail(uri + " " + mode);
        } catch (FileNotFoundException expected) {
        } catch (Exception e) {
            // Any other exception fails the test but keeps its cause.
            throw new AssertionError(e);
        }
    }

    /** Reads through the descriptor's stream: closing a ParcelFileDescriptor needs java.io opened to Robolectric. */
    private static byte[] read(ParcelFileDescriptor fd) throws java.io.IOException {
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }
}
