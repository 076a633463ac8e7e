package net.welrifen.teste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.WebServer;
import unnamed.DownloadUtils;
import unnamed.FileEntry;
import unnamed.FileResultHandler;
import unnamed.GameUpdater;
import unnamed.IndexData;
import unnamed.IntegrityException;
import unnamed.PackGroup;
import unnamed.ProgressCounter;
import unnamed.Range;
import unnamed.UrlAllowlistFilter;

/** The game files check (GameUpdater) run from the launcher, told on its footer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class FileCheckTest {
    private static final String UPD = "launcher.example/updates/";
    private static final String REL = "github.com/example-user/welrifen-client/releases/download/mobile/";
    private static final String DONE = "Tudo em dia. Bom jogo!";

    /** A light APK: its assets come from a zip the test builds (assets/mu/_base.json with "leve"). */
    public static class LightApp extends Application {
        static File apk;
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            if (apk == null) return super.getAssets();
            if (assets == null) {
                assets = new AssetManager();
                assets.addAssetPath(apk.getPath());
            }
            return assets;
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File site;
    private WebServer web;

    @Before
    public void setUp() throws Exception {
        MainActivity.libraryLoaded = false;
        LightApp.apk = null;
        site = tmp.newFolder("site");
        Harness.roomyStorage();
    }

    @After
    public void tearDown() {
        if (web != null) web.stop();
    }

    // ---- the jobs, through the launcher ----

    @Test
    public void firstOpeningCopiesTheBundledFiles() throws Exception {
        manifests("", "");
        LauncherActivity a = open();
        assertFooter(a, DONE, "JOGAR");
        for (String p : new String[]{"Data/Local/MobileControles.ini", "Data/Local/Eng/Text_Eng.bmd", "Data/Local/Eng/MapInfo.txt"}) {
            assertArrayEquals(p, Files.readAllBytes(new File("src/main/assets/mu/" + p).toPath()), game(a, p));
        }
        assertTrue(pacote(a).getBoolean("completo"));
        assertEquals(3, new JSONObject(text(new File(a.getFilesDir(), ".md/estado.json"))).getJSONObject("arquivos").length());
        assertEquals(Arrays.asList("launcher.example /updates/update.json", "github.com /" + REL.substring(11) + "mobile.json"), fileRequests());
    }

    @Test
    public void updateJsonDownloadsEachContentOnceAndMobileJsonOverridesIt() throws Exception {
        byte[] same = bytes("conteudo igual"), pc = bytes("versao do pc"), mobile = bytes("versao do mobile");
        put(UPD + "Data/Custom/A.txt", same);
        put(UPD + "Data/Custom/B.txt", same);
        put(UPD + "Data/Custom/C.txt", pc);
        manifests(upd("Data/Custom/A.txt", same) + "," + upd("Data/Custom/B.txt", same) + "," + upd("Data/Custom/C.txt", pc),
                mob("Data/Custom/C.txt", mobile, "c-mobile.txt"));
        LauncherActivity a = open();
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(same, game(a, "Data/Custom/A.txt"));
        assertArrayEquals(same, game(a, "Data/Custom/B.txt"));
        assertArrayEquals(mobile, game(a, "Data/Custom/C.txt"));
        List<String> got = fileRequests();
        assertEquals(1, count(got, "/updates/Data/Custom/A.txt") + count(got, "/updates/Data/Custom/B.txt"));
        assertEquals(0, count(got, "/updates/Data/Custom/C.txt"));
        assertEquals(1, count(got, "/mobile/c-mobile.txt"));
        JSONObject estado = new JSONObject(text(new File(a.getFilesDir(), ".md/estado.json"))).getJSONObject("arquivos");
        assertEquals("pc", estado.getJSONArray("Data/Custom/B.txt").getString(3));
        assertEquals("mobile", estado.getJSONArray("Data/Custom/C.txt").getString(3));
    }

    @Test
    @Config(application = LightApp.class)
    public void lightApkTakesItsFilesFromPackRangesOfTheRemoteBase() throws Exception {
        byte[] ctl = bytes("[Controles]\nleve=1\n"), snd = bytes("som do jogo"), map = bytes("mapa um");
        byte[] pack = concat(ctl, snd, map);
        int o1 = ctl.length, o2 = o1 + snd.length;
        lightApk(ctl);
        String base = "{\"leve\": true, \"pacotes\": [{\"asset\": \"pacote-0.bin\", \"sha256\": \"" + GameUpdater.sha256Hex(pack)
                + "\", \"size\": " + pack.length + ", \"grupo\": \"jogo\"}], \"arquivos\": {"
                + "\"Data/Local/Controles.ini\": " + packed(ctl, 0) + ", \"Data/Som/a.wav\": " + packed(snd, o1)
                + ", \"Data/Som/b.wav\": " + packed(snd, o1) + ", \"Data/Mapa/m1.att\": " + packed(map, o2)
                + ", \"Data/Vazio.txt\": [\"" + GameUpdater.sha256Hex(new byte[0]) + "\", 0], \"../fora.att\": " + packed(map, o2) + "}}";
        put(REL + "base-remota.json", bytes(base));
        put(REL + "pacote-0.bin", pack);
        put(UPD + "update.json", bytes("{\"algo\": \"sha256\", \"files\": []}"));
        put(REL + "mobile.json", bytes("{\"canal\": \"mobile\", \"formato\": 1, \"base\": {\"asset\": \"base-remota.json\", \"sha256\": \""
                + GameUpdater.sha256Hex(bytes(base)) + "\", \"size\": " + base.length() + "}}"));
        web = WebServer.start(site);
        LauncherActivity a = open();
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(ctl, game(a, "Data/Local/Controles.ini"));
        assertArrayEquals(snd, game(a, "Data/Som/a.wav"));
        assertArrayEquals(snd, game(a, "Data/Som/b.wav"));
        assertArrayEquals(map, game(a, "Data/Mapa/m1.att"));
        assertEquals(0, game(a, "Data/Vazio.txt").length);
        assertFalse(new File(a.getFilesDir().getParentFile(), "fora.att").exists());
        // One request for the pack: the range after the bundled file, both sounds fetched once.
        List<String> packs = new ArrayList<>();
        for (String r : web.requests) if (r.contains("pacote-0.bin")) packs.add(r);
        assertEquals(Arrays.asList("github.com /" + REL.substring(11) + "pacote-0.bin bytes=" + o1 + "-" + (pack.length - 1)), packs);
    }

    @Test
    public void offlineWithACompleteInstallStillOffersPlay() throws Exception {
        manifests("", "");
        open();
        // A manifest against its own rules (one path twice) is refused like a missing one: the
        // last good copy stands and nothing it lists is fetched.
        byte[] extra = bytes("novo");
        put(UPD + "Data/Novo.txt", extra);
        put(UPD + "update.json", bytes("{\"files\": [" + upd("Data/Novo.txt", extra) + "," + upd("data/novo.txt", extra) + "]}"));
        LauncherActivity a = open();
        assertPlaysOffline(a);
        assertFalse(new File(a.getFilesDir(), "Data/Novo.txt").exists());
        web.stop();
        web = null;
        assertPlaysOffline(open());
    }

    private static void assertPlaysOffline(LauncherActivity a) {
        assertTrue(a.updateText.getText().toString().matches(
                "Sem conexão com o site\\. Jogando com os dados conferidos em \\d\\d/\\d\\d \\d\\d:\\d\\d\\."));
        assertEquals("JOGAR", a.playButton.getText().toString());
        assertEquals(1, a.progressBar.style);
    }

    @Test
    @Config(application = LightApp.class)
    public void firstOpeningWithoutInternetAsksToConnect() throws Exception {
        lightApk(bytes("x"));
        LauncherActivity a = open();
        assertFooter(a, "Sem internet. Na 1ª vez o jogo é baixado: conecte e toque em TENTAR DE NOVO.", "TENTAR DE NOVO");
        assertFalse(new File(a.getFilesDir(), "Data").exists());
    }

    @Test
    public void firstOpeningOfAFullApkWithoutInternetPlaysWithTheBundledFiles() throws Exception {
        LauncherActivity a = open();
        assertPlaysOffline(a);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/mu/Data/Local/Eng/MapInfo.txt").toPath()),
                game(a, "Data/Local/Eng/MapInfo.txt"));
        assertTrue(pacote(a).getBoolean("completo"));
    }

    @Test
    public void aWrongHashFromTheServerEndsInRetryAndATapRetries() throws Exception {
        byte[] right = bytes("conteudo certo"), wrong = bytes("conteudo ERRAD");
        put(UPD + "Data/Custom/A.txt", wrong);
        manifests(upd("Data/Custom/A.txt", right), "");
        LauncherActivity a = open(); // three tries, 1 + 3 + 9 s apart
        assertFooter(a, "Um arquivo veio errado; vamos baixar de novo. Toque em TENTAR DE NOVO.", "TENTAR DE NOVO");
        assertEquals(3, count(fileRequests(), "/updates/Data/Custom/A.txt"));
        assertFalse(new File(a.getFilesDir(), "Data/Custom/A.txt").exists());
        assertFalse(pacote(a).getBoolean("completo"));
        assertEquals(2, a.progressBar.style);
        assertEquals(100, a.progressBar.progress);
        put(UPD + "Data/Custom/A.txt", right);
        tap(a);
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(right, game(a, "Data/Custom/A.txt"));
    }

    @Test
    public void aDownloadOver20MbOnAMeteredNetworkAsksFirst() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        byte[] big = new byte[21 * 1024 * 1024];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31 >> 8);
        put(UPD + "Data/Big.bmd", big);
        manifests(upd("Data/Big.bmd", big), "");
        LauncherActivity a = open();
        assertFooter(a, "Atualização de 21,0 MB. Você está na rede móvel.", "BAIXAR 21 MB");
        assertEquals(0, count(fileRequests(), "Big.bmd"));
        a.playButton.performClick();
        String labels = labelsOfTheRun(a);
        assertTrue(labels, labels.matches("CONFERINDO(, BAIXANDO \\d+%)+, CONFERINDO, JOGAR"));
        int last = 0;
        for (String n : labels.replaceAll("[^0-9]+", " ").trim().split(" ")) {
            assertTrue(labels, Integer.parseInt(n) >= last);
            last = Integer.parseInt(n);
        }
        assertFooter(a, DONE, "JOGAR");
        assertEquals(GameUpdater.sha256Hex(big), GameUpdater.fileSha256(new File(a.getFilesDir(), "Data/Big.bmd")));
    }

    @Test
    public void tooLittleStorageSaysSoAndWritesNothing() throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 0, 0);
        manifests("", "");
        LauncherActivity a = open();
        assertFooter(a, "Pouco espaço: libere 0,1 GB.", "TENTAR DE NOVO");
        assertFalse(new File(a.getFilesDir(), "Data").exists());
        assertFalse(new File(a.getFilesDir(), ".md/pacote.json").exists());
    }

    @Test
    public void unsafePathsInTheManifestsAreRefused() throws Exception {
        File outside = tmp.newFolder("fora");
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        new File(filesDir, "Data").mkdirs();
        Files.createSymbolicLink(new File(filesDir, "Data/Atalho").toPath(), outside.toPath());
        byte[] evil = bytes("nao devia chegar");
        for (String p : new String[]{"Data/Custom/x.so", "Data/Atalho/y.txt"}) put(UPD + p, evil);
        put(REL + "evil.txt", evil);
        manifests(upd("Data/../../fora.txt", evil) + "," + upd("Data/Custom/x.so", evil) + "," + upd("Data/Atalho/y.txt", evil),
                mob("../fora2.txt", evil, "evil.txt"));
        LauncherActivity a = open();
        // The two unsafe names never enter the plan; the one behind a link leaving the game folder
        // passes the name check and is stopped before its download.
        assertFooter(a, "Um arquivo da atualização foi recusado. Toque para tentar de novo.", "TENTAR DE NOVO");
        assertEquals(Arrays.asList("launcher.example /updates/update.json", "github.com /" + REL.substring(11) + "mobile.json"), fileRequests());
        assertEquals(0, outside.list().length);
        assertFalse(new File(filesDir, "Data/Custom/x.so").exists());
        assertFalse(new File(filesDir.getParentFile(), "fora.txt").exists());
        assertFalse(new File(filesDir.getParentFile(), "fora2.txt").exists());
    }

    @Test
    public void anUnchangedPlanHashesNothingOnTheNextRun() throws Exception {
        byte[] data = bytes("arquivo baixado"), other = bytes("ARQUIVO BAIXADO");
        put(UPD + "Data/Custom/A.txt", data);
        manifests(upd("Data/Custom/A.txt", data), "");
        LauncherActivity a = open();
        File f = new File(a.getFilesDir(), "Data/Custom/A.txt");
        String pacote = text(new File(a.getFilesDir(), ".md/pacote.json"));
        long mtime = f.lastModified();
        Files.write(f.toPath(), other);
        f.setLastModified(mtime);
        web.requests.clear();
        a = open();
        // Size and time as recorded: the file is trusted as it is, and pacote.json stays as written.
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(other, game(a, "Data/Custom/A.txt"));
        assertEquals(pacote, text(new File(a.getFilesDir(), ".md/pacote.json")));
        assertEquals(0, count(fileRequests(), "A.txt"));
        // A new time makes the next run hash it, find it wrong and fetch it again.
        f.setLastModified(mtime - 60_000);
        a = open();
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(data, game(a, "Data/Custom/A.txt"));
    }

    // ---- the rules those jobs rest on ----

    @Test
    public void aMissingFileStopsAtOnceAndTheRetryFetchesOnlyWhatIsMissing() throws Exception {
        byte[] one = bytes("primeiro"), two = bytes("segundo");
        put(UPD + "Data/Custom/Um.txt", one);
        manifests(upd("Data/Custom/Um.txt", one) + "," + upd("Data/Custom/Dois.txt", two), "");
        long t0 = System.currentTimeMillis();
        LauncherActivity a = open();
        assertTrue("a 404 is not retried (1 + 3 + 9 s)", System.currentTimeMillis() - t0 < 12_000);
        assertFooter(a, "O servidor de atualização não entregou um arquivo. Toque para tentar de novo.", "TENTAR DE NOVO");
        assertArrayEquals(one, game(a, "Data/Custom/Um.txt"));
        put(UPD + "Data/Custom/Dois.txt", two);
        web.requests.clear();
        tap(a);
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(two, game(a, "Data/Custom/Dois.txt"));
        assertEquals(0, count(fileRequests(), "Um.txt"));
    }

    @Test
    public void anInterruptedDownloadResumesFromItsPartFile() throws Exception {
        byte[] data = bytes("0123456789abcdefghij");
        put(UPD + "Data/Custom/A.txt", data);
        manifests(upd("Data/Custom/A.txt", data), "");
        File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".md/tmp/" + GameUpdater.sha256Hex(data) + ".parte");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(data, 7));
        LauncherActivity a = open();
        assertFooter(a, DONE, "JOGAR");
        assertArrayEquals(data, game(a, "Data/Custom/A.txt"));
        assertEquals(Arrays.asList("launcher.example /updates/Data/Custom/A.txt bytes=7-"),
                filter(fileRequests(), "A.txt"));
    }

    @Test
    public void aPieceWithAWrongHashDiscardsItsRangeAndTakesItsProgressBack() throws Exception {
        byte[] good = bytes("peca boa"), bad = bytes("peca ruim");
        byte[] pack = concat(good, bad);
        put(REL + "p.bin", pack);
        manifests("", "");
        LauncherActivity a = open();
        Range range = new Range("https://" + REL + "p.bin", GameUpdater.sha256Hex(pack), 0, pack.length);
        HashMap<PackGroup, List<FileEntry>> entries = new HashMap<>();
        piece(range, entries, new PackGroup(GameUpdater.sha256Hex(good), 0, good.length), "Data/P/boa.txt");
        piece(range, entries, new PackGroup(GameUpdater.sha256Hex(bytes("outra")), good.length, bad.length), "Data/P/ruim.txt");
        AtomicLong done = new AtomicLong();
        HashMap state = new HashMap();
        ProgressCounter progress = new ProgressCounter(a.updater, done, new AtomicLong(), new long[3], "t", pack.length, 0);
        try {
            DownloadUtils.fetchRange(range, new UrlAllowlistFilter(a.updater.host), a.updater.tmpDir, progress,
                    new FileResultHandler(a.updater, entries, state, new long[3]));
            fail("a wrong piece must fail the range");
        } catch (IntegrityException expected) {
        }
        Harness.idle();
        assertEquals(0, done.get());
        assertFalse(DownloadUtils.tempRangeFile(a.updater.tmpDir, range).exists());
        assertArrayEquals(good, game(a, "Data/P/boa.txt"));
        assertEquals(Collections.singleton("Data/P/boa.txt"), state.keySet());
        assertFalse(new File(a.getFilesDir(), "Data/P/ruim.txt").exists());
    }

    private static void piece(Range range, HashMap<PackGroup, List<FileEntry>> entries, PackGroup group, String path) {
        FileEntry e = new FileEntry();
        e.path = path;
        e.hash = group.checksum;
        e.size = group.length;
        e.kind = "base";
        group.paths.add(path);
        range.parts.add(group);
        entries.put(group, Collections.singletonList(e));
    }

    @Test
    public void updateJsonRules() throws Exception {
        String h = GameUpdater.sha256Hex(bytes("x"));
        assertNull(GameUpdater.validateUpdate(new JSONObject("{\"files\": [{\"path\": \"Data/a\", \"hash\": \"" + h.toUpperCase() + "\", \"size\": 0}]}")));
        assertEquals("algo", GameUpdater.validateUpdate(new JSONObject("{\"algo\": \"md5\", \"files\": []}")));
        assertEquals("caminho repetido data/A", GameUpdater.validateUpdate(new JSONObject("{\"files\": [{\"path\": \"Data/a\", \"hash\": \""
                + h + "\", \"size\": 1}, {\"path\": \"data/A\", \"hash\": \"" + h + "\", \"size\": 1}]}")));
        assertEquals("hash Data/a", GameUpdater.validateUpdate(new JSONObject("{\"files\": [{\"path\": \"Data/a\", \"hash\": \"" + h.substring(1) + "\", \"size\": 1}]}")));
        assertEquals("tamanho Data/a", GameUpdater.validateUpdate(new JSONObject("{\"files\": [{\"path\": \"Data/a\", \"hash\": \"" + h + "\", \"size\": 314572801}]}")));
        assertTrue(GameUpdater.validateUpdate(new JSONObject("{}")).startsWith("json: "));
    }

    @Test
    public void remoteBaseRules() throws Exception {
        String h = GameUpdater.sha256Hex(bytes("x"));
        String pack = "\"pacotes\": [{\"asset\": \"p.bin\", \"sha256\": \"" + h + "\", \"size\": 100}]";
        IndexData ok = GameUpdater.parseBaseIndex(bytes("{" + pack + ", \"arquivos\": {\"Data/A\": [\"" + h.toUpperCase() + "\", 10, \"oficial\", 0, 90], "
                + "\"Data/x.so\": [\"" + h + "\", 1, \"oficial\", 0, 0]}}"), true);
        assertEquals(Collections.singleton("data/a"), ok.index.keySet());
        assertEquals(1, ok.packs.size());
        String[] refused = {
                "{" + pack + ", \"arquivos\": {\"Data/A\": [\"" + h + "\", 11, \"oficial\", 0, 90]}}",                          // past the pack's end
                "{" + pack + ", \"arquivos\": {\"Data/A\": [\"" + h + "\", 1, \"oficial\", 1, 0]}}",                           // no such pack
                "{" + pack + ", \"arquivos\": {\"Data/A\": [\"" + h + "\", 1, \"oficial\", 0, 0], \"data/a\": [\"" + h + "\", 1, \"oficial\", 0, 0]}}",
                "{\"pacotes\": [{\"asset\": \"../p.bin\", \"sha256\": \"" + h + "\", \"size\": 100}], \"arquivos\": {}}",
                "{\"pacotes\": [{\"asset\": \"p.bin\", \"sha256\": \"" + h + "\", \"size\": 0}], \"arquivos\": {}}"};
        for (String base : refused) {
            try {
                GameUpdater.parseBaseIndex(bytes(base), true);
                fail(base);
            } catch (IOException expected) {
            }
        }
        // The bundled base is read as it is: no packs, and no entry may be taken from one.
        IndexData bundled = GameUpdater.parseBaseIndex(bytes("{\"leve\": true, " + pack + ", \"arquivos\": {\"Data/A\": [\"" + h + "\", 10, \"oficial\", 0, 90]}}"), false);
        assertTrue(bundled.light);
        assertEquals(0, bundled.packs.size());
        assertEquals(-1, ((FileEntry) bundled.index.get("data/a")).packIndex);
    }

    @Test
    public void safePathRules() {
        for (String p : new String[]{"Data/Local/Eng/Text_Eng.bmd", "Data/My File (1).txt", "data/a+b-c.ozj"}) {
            assertTrue(p, GameUpdater.isSafePath(p));
        }
        for (String p : new String[]{"", "/Data/a", "Data//a", "Data/a/", "Data/../a", "./Data/a", "Data\\a", "C:x",
                ".md/estado.json", ".MD/x", "Data/x.SO", "Data/x.apk", "Data/a\u0000b", "Data/á.txt"}) {
            assertFalse(p, GameUpdater.isSafePath(p));
        }
    }

    @Test
    public void nearbyPiecesOfAPackShareOneRange() {
        ArrayList<PackGroup> parts = new ArrayList<>();
        parts.add(new PackGroup("c", 2_000_000, 100));
        parts.add(new PackGroup("a", 0, 1000));
        parts.add(new PackGroup("b", 1000 + 512 * 1024, 10));   // a hole of exactly 512 KiB: joined
        parts.add(new PackGroup("z", 5000, 0));                 // nothing to fetch: dropped
        parts.add(new PackGroup("d", 2_000_050, 100));          // overlaps c
        parts.add(new PackGroup("e", 2_000_150 + 40L * 1024 * 1024, 5)); // far away: its own range
        ArrayList<Range> ranges = DownloadUtils.groupChunks("u", "h", parts);
        assertEquals(3, ranges.size());
        assertEquals(0, ranges.get(0).start);
        assertEquals(1000 + 512 * 1024 + 10, ranges.get(0).end);
        assertEquals(2, ranges.get(0).parts.size());
        assertEquals(2_000_000, ranges.get(1).start);
        assertEquals(2_000_150, ranges.get(1).end);
        assertEquals(1, ranges.get(2).parts.size());
    }

    // ---- helpers ----

    private LauncherActivity open() throws InterruptedException {
        return Harness.launch().get();
    }

    /** Waits for the check without running its posts, then runs them one by one: the button's labels. */
    private static String labelsOfTheRun(LauncherActivity a) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 90_000; a.updater.downloading && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        List<String> labels = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String label = a.playButton.getText().toString();
            if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) labels.add(label);
        }
        return String.join(", ", labels);
    }

    private static void tap(LauncherActivity a) throws InterruptedException {
        a.playButton.performClick();
        Harness.settle(a, 0);
    }

    private static void assertFooter(LauncherActivity a, String text, String button) {
        assertEquals(text, a.updateText.getText().toString());
        assertEquals(button, a.playButton.getText().toString());
    }

    /** Writes both manifests (their entries joined by commas) and starts the server. */
    private void manifests(String updFiles, String mobileFiles) throws Exception {
        put(UPD + "update.json", bytes("{\"algo\": \"sha256\", \"files\": [" + updFiles + "]}"));
        put(REL + "mobile.json", bytes("{\"canal\": \"mobile\", \"formato\": 1, \"algo\": \"sha256\", \"arquivos\": [" + mobileFiles + "]}"));
        web = WebServer.start(site);
    }

    private static String upd(String path, byte[] data) {
        return "{\"path\": \"" + path + "\", \"hash\": \"" + GameUpdater.sha256Hex(data) + "\", \"size\": " + data.length + "}";
    }

    private String mob(String path, byte[] data, String asset) throws Exception {
        put(REL + asset, data);
        return "{\"path\": \"" + path + "\", \"sha256\": \"" + GameUpdater.sha256Hex(data) + "\", \"size\": " + data.length + ", \"asset\": \"" + asset + "\"}";
    }

    private static String packed(byte[] data, int offset) {
        return "[\"" + GameUpdater.sha256Hex(data) + "\", " + data.length + ", \"oficial\", 0, " + offset + "]";
    }

    /** Builds the light APK's assets: a _base.json with "leve": true listing one bundled file. */
    private void lightApk(byte[] bundled) throws Exception {
        File zip = new File(tmp.getRoot(), "leve.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/mu/_base.json"));
            out.write(bytes("{\"leve\": true, \"arquivos\": {\"Data/Local/Controles.ini\": [\"" + GameUpdater.sha256Hex(bundled) + "\", " + bundled.length + "]}}"));
            out.putNextEntry(new ZipEntry("assets/mu/Data/Local/Controles.ini"));
            out.write(bundled);
        }
        LightApp.apk = zip;
    }

    private void put(String path, byte[] data) throws Exception {
        File f = new File(site, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** The server's log without the feed's requests. */
    private List<String> fileRequests() {
        List<String> out = new ArrayList<>();
        for (String r : web.requests) if (!r.contains("/api/") && !r.contains("/server/")) out.add(r);
        return out;
    }

    private static List<String> filter(List<String> list, String part) {
        List<String> out = new ArrayList<>();
        for (String r : list) if (r.contains(part)) out.add(r);
        return out;
    }

    private static int count(List<String> list, String part) {
        return filter(list, part).size();
    }

    private static byte[] game(LauncherActivity a, String path) throws Exception {
        return Files.readAllBytes(new File(a.getFilesDir(), path).toPath());
    }

    private static JSONObject pacote(LauncherActivity a) throws Exception {
        return new JSONObject(text(new File(a.getFilesDir(), ".md/pacote.json")));
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }
}
