/*
 * Keeps the game files under filesDir in step with a target list of files. runUpdate reads the
 * base index bundled in the APK and fetches two validated JSON manifests, falling back to cached
 * copies. For a light APK it also fetches a remote base index. It merges these sources into one
 * map keyed by lowercased path, then sorts every file into one of four lists: copy from assets,
 * create empty, read a byte range from a pack, or download by URL. Per-file hash, size, mtime and
 * kind are kept in estado.json, and the plan hash and completion flag in pacote.json, both written
 * atomically so later runs can skip rehashing. Worker tasks share the state map and a three-slot
 * clock array with recordFile and reportProgress, and status reaches the activity only through
 * postStatus.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StatFs;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.welrifen.teste.LauncherActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The volatile fields below are written on the updater thread and read from other threads. The
 * file fields are fixed at construction, so every method resolves paths against the same roots.
 */
public final class GameUpdater {

    private static final String TAG = "welrifen-launcher";
    /**
     * Prefix for every release asset: mobile.json, the remote base, pack files, mobile files and
     * the APK are all built by appending a bare asset name to it.
     */
    static final String RELEASES_URL = "https://github.com/example-user/welrifen-client/releases/download/mobile/";

    /**
     * Allows letters, digits, space, underscore, dot, parentheses, plus, hyphen and slash, so
     * backslashes, colons and NUL bytes can never match, even apart from the explicit checks in
     * isSafePath.
     */
    public static final Pattern SAFE_PATH = Pattern.compile("^[A-Za-z0-9 _.()+\\-/]+$");
    /**
     * Accepts only lowercase hex of exactly 64 characters. validateUpdate and parseBaseIndex
     * lowercase file hashes before matching, but pack hashes and every hash checked in
     * validateMobile are matched as given.
     */
    public static final Pattern HASH_PATTERN = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * A single name of 1 to 200 characters with no slash, so an asset value appended to
     * RELEASES_URL can only name a file directly under that prefix.
     */
    public static final Pattern ASSET_PATTERN = Pattern.compile("^[A-Za-z0-9._\\-]{1,200}$");

    /**
     * isSafePath compares these against the lowercased path, so "Data/X.SO" is blocked just like
     * "data/x.so".
     */
    public static final String[] BLOCKED_EXTENSIONS = {".so", ".dex", ".apk", ".jar", ".exe", ".dll", ".dylib", ".sh", ".py", ".bak"};

    /**
     * Hex SHA-256 of a whole byte array, returning an empty string instead of throwing if the
     * digest cannot be created.
     */
    public static String sha256Hex(byte[] data) {
        try {
            return DownloadUtils.toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when update.json is acceptable, otherwise a short reason. A missing "algo"
     * counts as sha256. A missing "files" array or a missing or mistyped path, hash or size throws
     * a JSON exception, which is caught and reported as "json: " plus its message.
     */
    public static String validateUpdate(JSONObject json) {
        try {
            if (!"sha256".equalsIgnoreCase(json.optString("algo", "sha256"))) return "algo";
            JSONArray files = json.getJSONArray("files");
            // Caps the entry count so a huge manifest is rejected before its entries are checked
            // one by one.
            if (files.length() > 20000) return "arquivos demais";
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.getJSONObject(i);
                String p = o.getString("path");
                // Duplicates are found case-insensitively because runUpdate keys every file by its
                // lowercased path. For example, "Data/A.bmd" and "data/a.bmd" would collide there,
                // so the second one fails here.
                if (!seen.add(p.toLowerCase(Locale.ROOT))) return "caminho repetido " + p;
                // The hash is lowercased before matching, so uppercase hex is accepted here and
                // lowercased again when runUpdate builds its FileEntry.
                if (!HASH_PATTERN.matcher(o.getString("hash").toLowerCase(Locale.ROOT)).matches()) return "hash " + p;
                long sz = o.getLong("size");
                // Sizes must lie between 0 and 300 MiB inclusive; a zero-length file is allowed.
                if (sz < 0 || sz > 300L * 1024 * 1024) return "tamanho " + p;
            }
            return null;
        } catch (Exception e) {
            return "json: " + e.getMessage();
        }
    }

    /**
     * Accepts only a relative path of at most 200 characters that uses forward slashes. Every
     * segment must be non-empty and be neither "." nor "..", the path must not lie in the .md
     * directory, and it must not end in a blocked extension. For example, "data/../x" fails the
     * segment check, and "data/a//b" fails the double-slash test before that.
     */
    public static boolean isSafePath(String p) {
        if (p == null || p.isEmpty() || p.length() > 200) return false;
        if (p.indexOf('\0') >= 0 || p.indexOf('\\') >= 0 || p.indexOf(':') >= 0) return false;
        // A leading slash would make the path absolute when joined to filesDir. A double or
        // trailing slash would create an empty segment.
        if (p.contains("//") || p.startsWith("/") || p.endsWith("/")) return false;
        if (!SAFE_PATH.matcher(p).matches()) return false;
        // The segment loop is what rejects "." and ".." components, because SAFE_PATH itself
        // allows dots anywhere.
        for (String part : p.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        String lower = p.toLowerCase(Locale.ROOT);
        // .md is the name of dataDir, which holds estado.json, pacote.json, tmp and cache, so no
        // manifest entry can overwrite the updater's own files. The check is case-insensitive, so
        // ".MD/x" is refused as well.
        if (lower.startsWith(".md/") || lower.equals(".md")) return false;
        for (String ext : BLOCKED_EXTENSIONS) {
            if (lower.endsWith(ext)) return false;
        }
        return true;
    }

    /**
     * Returns the hex SHA-256 of exactly one signing certificate, or null. On API 28 and later,
     * when there is a single signer, the last entry of the certificate history is used; with
     * several signers all APK signers are taken, and the length check below then yields null. It
     * falls back to the legacy signatures array when signingInfo gives nothing.
     */
    public static String signatureHash(PackageInfo pi) {
        if (pi == null) return null;
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
            signatures = pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
            // For a single signer only the newest certificate in the rotation history is kept, so
            // the comparison uses the key currently signing the package.
            if (signatures != null && signatures.length > 0 && !pi.signingInfo.hasMultipleSigners()) {
                signatures = new Signature[]{signatures[signatures.length - 1]};
            }
        }
        if (signatures == null || signatures.length == 0) signatures = pi.signatures;
        // Both zero and more than one certificate give null, which validateApk reports as "no
        // certificate".
        if (signatures == null || signatures.length != 1) return null;
        try {
            return DownloadUtils.toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text for the time of the last completed update. It prefers "ultimo_completo"; otherwise it
     * uses "em" only when "completo" is true. The stored form has a numeric zone offset and is
     * shown as day/month hour:minute in the default time zone. It returns null when nothing is
     * stored or parsing fails.
     */
    public static String formatLastUpdate(JSONObject pacote) {
        if (pacote == null) return null;
        String em = pacote.optString("ultimo_completo", pacote.optBoolean("completo", false) ? pacote.optString("em", "") : "");
        if (em.isEmpty()) return null;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(em);
            return new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(d);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Its value holds the LauncherActivity that postStatus casts and posts to.
     */
    public final UrlAllowlistFilter bridge;
    public final Context context;
    public final HostWhitelist host;
    public final int versionCode;
    public final File filesDir;
    public final File dataDir;
    public final File tmpDir;
    public final File cacheDir;

    /**
     * Shown in the offline message. It is refreshed from pacote.json at the start of runUpdate and
     * again after each completed plan.
     */
    public volatile String lastUpdated;
    /**
     * Short change notes for the version that is running. readMobileInfo sets it only when the
     * manifest's code equals versionCode.
     */
    public volatile ArrayList changelog;
    /**
     * Copied from the bundled base's "leve" flag. When true, the target list comes from the remote
     * base instead of the bundled one.
     */
    public volatile boolean lightInstall;

    /**
     * Digest of every source of the current plan. It is stored in pacote.json as "alvo" and
     * compared on the next run to tell whether anything changed.
     */
    public volatile String planHash;
    /**
     * Set by readMobileInfo when the manifest advertises a newer or required app version.
     * Its asset (the APK asset name) stays null when there is no APK to download.
     */
    public volatile DownloadInfo pendingApp;
    public volatile File pendingFile;
    /**
     * Set before the APK thread starts, so a second call to startPackageUpdate returns without
     * starting another download.
     */
    public volatile boolean downloading;

    /**
     * Reads a whole file only when it is a regular file no longer than max bytes. It returns null
     * otherwise or on any I/O error, so an oversized cache file is never loaded into memory.
     */
    public static byte[] readLimited(File file, int max) {
        try {
            if (file.isFile() && file.length() <= max) {
                return Files.readAllBytes(file.toPath());
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** Lê o _base.json do APK ou a base remota; só a remota traz os pacotes e é conferida. */
    public static IndexData parseBaseIndex(byte[] data, boolean remote) throws IOException {
        // Streams the JSON with JsonReader. "leve" sets the light flag, "pacotes" is read only for
        // a remote base, and "arquivos" maps each path to [hash, size, origin?, packIndex?,
        // offset?]; other keys are skipped. The index is keyed by lowercased path and keeps file
        // order. Packs are stored as four-slot string arrays: asset, sha256, size and group.
        IndexData base = new IndexData();
        base.data = data;
        LinkedHashMap index = new LinkedHashMap(12000);
        ArrayList packs = new ArrayList();
        int skipped = 0;
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("leve".equals(name)) {
                    base.light = reader.nextBoolean();
                    continue;
                }
                if ("pacotes".equals(name) && remote) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String[] pack = new String[4];
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            if ("asset".equals(key)) pack[0] = reader.nextString();
                            else if ("sha256".equals(key)) pack[1] = reader.nextString();
                            else if ("size".equals(key)) pack[2] = Long.toString(reader.nextLong());
                            else if ("grupo".equals(key)) pack[3] = reader.nextString();
                            else reader.skipValue();
                        }
                        reader.endObject();
                        // One malformed pack rejects the whole remote base, because file entries
                        // refer to packs by position and a gap would shift every index after it.
                        if (pack[0] == null || !ASSET_PATTERN.matcher(pack[0]).matches()
                                || pack[1] == null || !HASH_PATTERN.matcher(pack[1]).matches() || pack[2] == null) {
                            throw new IOException("base remota: pacote " + packs.size() + " invalido");
                        }
                        long size = Long.parseLong(pack[2]);
                        // A pack must be between 1 byte and 2 GiB; the size is kept as a string
                        // and parsed again wherever it is needed.
                        if (size <= 0L || size > 2147483648L) {
                            throw new IOException("base remota: tamanho do pacote " + pack[0]);
                        }
                        packs.add(pack);
                    }
                    reader.endArray();
                    continue;
                }
                if (!"arquivos".equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    FileEntry e = new FileEntry();
                    String path = reader.nextName();
                    e.path = path;
                    e.sourceName = path;
                    e.assetName = path;
                    reader.beginArray();
                    // Hashes are lowercased so they compare equal to the lowercased hashes from
                    // update.json. The origin defaults to "oficial" when the array has only hash
                    // and size.
                    e.hash = reader.nextString().toLowerCase(Locale.ROOT);
                    e.size = reader.nextLong();
                    e.origin = reader.hasNext() ? reader.nextString() : "oficial";
                    if (reader.hasNext()) e.packIndex = reader.nextInt();
                    if (reader.hasNext()) e.offset = reader.nextLong();
                    while (reader.hasNext()) reader.skipValue();
                    reader.endArray();
                    e.kind = "base";
                    // Remote entries that fail the path, hash or size checks are skipped rather
                    // than failing the base, with at most 20 logged one by one. Entries from the
                    // bundled base are not checked and get packIndex -1, so they can never be used
                    // as a pack source.
                    if (remote) {
                        if (!isSafePath(e.path) || !HASH_PATTERN.matcher(e.hash).matches()
                                || e.size < 0L || e.size > 300L * 1024 * 1024) {
                            if (++skipped <= 20) {
                                Log.w(TAG, "base remota: caminho/arquivo recusado, pulado: " + e.path);
                            }
                            continue;
                        }
                    } else {
                        e.packIndex = -1;
                    }
                    // A repeated path, compared case-insensitively, is fatal only in a remote
                    // base. In the bundled base the later entry silently replaces the earlier one.
                    if (index.put(e.path.toLowerCase(Locale.ROOT), e) != null && remote) {
                        throw new IOException("base remota: caminho repetido " + e.path);
                    }
                }
                reader.endObject();
            }
            reader.endObject();
        }
        // Every non-empty remote file must name an existing pack and fit inside it. For example,
        // offset 900 with size 200 in a pack of 1000 bytes gives 1100, which is more than 1000, so
        // it throws. Zero-size files are skipped because runUpdate creates them locally.
        if (remote) {
            for (FileEntry e : (Collection<FileEntry>) index.values()) {
                if (e.size == 0L) continue;
                if (e.packIndex < 0 || e.packIndex >= packs.size()) {
                    throw new IOException("base remota: " + e.path + " sem pacote");
                }
                long packSize = Long.parseLong(((String[]) packs.get(e.packIndex))[2]);
                if (e.offset < 0L || e.offset + e.size > packSize) {
                    throw new IOException("base remota: " + e.path + " fora do pacote");
                }
            }
            if (skipped > 0) {
                Log.w(TAG, "base remota: " + skipped + " caminhos pulados");
            }
        }
        // The raw bytes stay in base.data so runUpdate can include them in the plan hash.
        base.index = index;
        base.packs = packs;
        return base;
    }

    /**
     * Mebibytes with one decimal, using the locale's decimal separator. For example, 1572864 bytes
     * gives "1.5", or "1,5" in a comma locale.
     */
    public static String formatMegabytes(long bytes) {
        return String.format(Localizer.currentLocale(), "%.1f", bytes / 1048576.0);
    }

    /**
     * Below 1 MiB in total it shows whole KB, with the total shown as at least 1. Speed and time
     * left appear only after 1.5 s and once some bytes have been transferred. For example, 10 MiB
     * in 5000 ms is 2.0 MB/s, and 100 MiB remaining gives 104857600 / 2097152 = 50 s, while 150 s
     * would read "2 min 30 s".
     */
    public static String formatProgress(long done, long total, long transferred, long elapsed) {
        StringBuilder sb = new StringBuilder();
        if (total < 1024L * 1024) {
            sb.append(Math.max(0L, done) / 1024L)
                    .append(Localizer.translate(" de "))
                    .append(Math.max(1L, total / 1024L))
                    .append(" KB");
        } else {
            sb.append(formatMegabytes(done))
                    .append(Localizer.translate(" de "))
                    .append(formatMegabytes(total))
                    .append(" MB");
        }
        if (elapsed > 1500L && transferred > 0L) {
            // Speed comes from network bytes only, while the time left divides all remaining
            // bytes, including asset copies, by that network speed.
            double speed = transferred * 1000.0 / elapsed;
            sb.append(" \u00b7 ")
                    .append(String.format(Localizer.currentLocale(), "%.1f", speed / 1048576.0))
                    .append(" MB/s");
            long left = (long) ((total - done) / Math.max(1.0, speed));
            sb.append(Localizer.translate(" \u00b7 falta "));
            sb.append(left < 60L ? left + " s" : left / 60L + " min " + left % 60L + " s");
        }
        return sb.toString();
    }

    /**
     * Static check on any root directory: reads dir/.md/pacote.json, up to 64 KiB, and returns its
     * "completo" flag. It returns false if the file is missing, too big or unparsable.
     */
    public static boolean isCompleteInstall(File dir) {
        byte[] raw = readLimited(new File(new File(dir, ".md"), "pacote.json"), 64 * 1024);
        if (raw == null) return false;
        try { return new JSONObject(new String(raw, "UTF-8")).optBoolean("completo", false); }
        catch (Exception e) { return false; }
    }

    /**
     * The directories are only computed here; runUpdate creates them with mkdirs before anything
     * is written.
     */
    public GameUpdater(LauncherActivity act, HostWhitelist host, int versionCode, UrlAllowlistFilter bridge) {
        this.context = act.getApplicationContext();
        this.host = host;
        this.versionCode = versionCode;
        this.bridge = bridge;
        this.filesDir = act.getFilesDir();
        this.dataDir = new File(filesDir, ".md");
        this.tmpDir = new File(dataDir, "tmp");
        this.cacheDir = new File(dataDir, "cache");
    }

    /**
     * The status object is posted through the activity's handler so the UI handles it on that
     * handler's thread. The phases used in this class are 1 checking, 2 progress, 3 metered
     * confirmation, 4 up to date, 5 offline with verified data, 6 app update needed and 8 error.
     * Every throwable is swallowed, so a failed post never aborts the update.
     */
    public final void postStatus(int phase, String text, String detail, int percent, long confirmBytes) {
        try {
            StatusInfo status = new StatusInfo(phase, text, detail, percent, confirmBytes);
            LauncherActivity activity = (LauncherActivity) bridge.source;
            activity.mainHandler.post(new LauncherTask(activity, status, 2));
        } catch (Throwable ignored) {}
    }

    /**
     * Needs a pending version that has an APK asset name, and no download already running. The
     * flag is set before the thread starts, so a quick second tap does nothing.
     */
    public final void startPackageUpdate() {
        DownloadInfo a = pendingApp;
        if (a == null || a.asset == null || downloading) return;
        downloading = true;
        new Thread(new LauncherTask(this, a, 0), "md-apk").start();
    }

    /**
     * Loads the remote base named by the "base" object of mobile.json. A cached copy whose SHA-256
     * matches the expected value avoids the network entirely. Otherwise it tries up to three
     * downloads capped at 16 MiB, pausing 1 s and then 3 s, and returns null if interrupted. Only
     * bytes whose hash matches are cached and parsed.
     */
    public final IndexData fetchRemoteBase(ResponseHolder upd) {
        if (upd == null) return null;
        JSONObject pacote = upd.json.optJSONObject("base");
        if (pacote == null) return null;
        String asset = pacote.optString("asset", "");
        String esperado = pacote.optString("sha256", "");
        File cache = new File(cacheDir, "base-remota.json");
        byte[] data = readLimited(cache, 16 * 1024 * 1024);
        // A cache file with the wrong hash is dropped, because the expected hash changes whenever
        // mobile.json points at a new base.
        if (data == null || !sha256Hex(data).equals(esperado)) {
            data = null;
            for (int tentativa = 0; tentativa < 3 && data == null; tentativa++) {
                try {
                    byte[] baixado = HttpDownloader.fetchBytes(RELEASES_URL + asset, new UrlAllowlistFilter(host), 16 * 1024 * 1024, false, 30000, 3);
                    if (sha256Hex(baixado).equals(esperado)) data = baixado;
                    else Log.w(TAG, "base remota: SHA-256 diferente do mobile.json (tentativa " + (tentativa + 1) + ")");
                } catch (Exception e) {
                    Log.w(TAG, "base remota: " + e + " (tentativa " + (tentativa + 1) + ")");
                }
                if (data == null) {
                    try { Thread.sleep(tentativa == 0 ? 1000 : 3000); }
                    catch (InterruptedException e) { return null; }
                }
            }
            if (data == null) return null;
            // A failed cache write is only logged, since the verified bytes are already in memory.
            try { writeAtomic(cache, data); } catch (Exception e) { Log.w(TAG, "base remota: cache " + e); }
        }
        try {
            IndexData base = parseBaseIndex(data, true);
            Log.i(TAG, "base remota " + asset + ": " + base.index.size()
                    + " arquivos em " + base.packs.size() + " pacotes");
            return base;
        } catch (Exception e) {
            Log.w(TAG, "base remota recusada: " + e);
            // Bytes that pass the hash check but fail parseBaseIndex are deleted from the cache,
            // so the next run downloads again instead of reusing them.
            cache.delete();
            return null;
        }
    }

    /**
     * Network first: the download is parsed and validated, and its raw bytes are cached only after
     * validation passes. Any failure, including a failed cache write, falls back to the cached
     * copy, which is validated again before use. fromCache tells the caller which source was
     * used, and tamanho caps both the download and the cache read.
     */
    public final ResponseHolder fetchManifest(String url, String cacheName, int tamanho, boolean mobile) {
        File cache = new File(cacheDir, cacheName);
        try {
            byte[] data = HttpDownloader.fetchBytes(url, new UrlAllowlistFilter(host), tamanho, true, 15000, 3);
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            String erro = mobile ? validateMobile(json) : validateUpdate(json);
            if (erro != null) throw new Exception("manifesto recusado: " + erro);
            writeAtomic(cache, data);
            ResponseHolder m = new ResponseHolder();
            m.bytes = data; m.json = json; m.fromCache = false;
            Log.i(TAG, cacheName + ": da rede, " + data.length + " bytes, sha256 " + sha256Hex(data).substring(0, 16));
            return m;
        } catch (Exception e) {
            Log.w(TAG, cacheName + ": nao veio (" + e.getMessage() + ")");
            byte[] data = readLimited(cache, tamanho);
            if (data != null) {
                try {
                    JSONObject json = new JSONObject(new String(data, "UTF-8"));
                    String erro = mobile ? validateMobile(json) : validateUpdate(json);
                    if (erro == null) {
                        ResponseHolder m = new ResponseHolder();
                        m.bytes = data; m.json = json; m.fromCache = true;
                        Log.i(TAG, cacheName + ": o ultimo bom (cache)");
                        return m;
                    }
                } catch (Exception ignored) { }
            }
            return null;
        }
    }

    private static final long MAX_JSON_MOBILE = 1L * 1024 * 1024; 
    private static final long MAX_APK_BYTES = 1_536L * 1024 * 1024;

    /**
     * Returns null when mobile.json is acceptable, otherwise a short reason. "canal" must be
     * "mobile", "formato" must be at least 1, and "arquivos" may be missing. Entries with unsafe
     * paths are skipped here and skipped again when runUpdate builds its plan. Every other entry
     * needs a unique path, a lowercase sha256, a size up to 300 MiB and a bare asset name.
     */
    public final String validateMobile(JSONObject json) {
        try {
            if (!"mobile".equals(json.optString("canal"))) return "canal";
            if (!"sha256".equalsIgnoreCase(json.optString("algo", "sha256"))) return "algo";
            if (json.optInt("formato", 0) < 1) return "formato";
            JSONArray files = json.optJSONArray("arquivos");
            if (files == null) files = new JSONArray();
            if (files.length() > 20000) return "arquivos demais";
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.getJSONObject(i);
                String p = o.getString("path");
                if (!isSafePath(p)) continue;
                if (!seen.add(p.toLowerCase(Locale.ROOT))) return "caminho repetido " + p;
                if (!HASH_PATTERN.matcher(o.getString("sha256")).matches()) return "sha256 " + p;
                long sz = o.getLong("size");
                if (sz < 0 || sz > 300L * 1024 * 1024) return "tamanho " + p;
                if (!ASSET_PATTERN.matcher(o.getString("asset")).matches()) return "asset " + p;
            }
            JSONArray ign = json.optJSONArray("pc_ignorar");
            if (ign != null) {
                for (int i = 0; i < ign.length(); i++) {
                    if (ign.getString(i).length() > 200) return "pc_ignorar";
                }
            }
            JSONObject go = json.optJSONObject("base");
            if (go != null) {
                String asset = go.getString("asset");
                // The base asset must be a .json file no larger than 16 MiB, the same limit
                // fetchRemoteBase uses for the cache read and the download.
                if (!ASSET_PATTERN.matcher(asset).matches() || !asset.toLowerCase(Locale.ROOT).endsWith(".json")) return "base.asset";
                if (!HASH_PATTERN.matcher(go.getString("sha256")).matches()) return "base.sha256";
                long gsz = go.getLong("size");
                if (gsz <= 0 || gsz > 16L * 1024 * 1024) return "base.size";
            }
            JSONObject android = json.optJSONObject("android");
            if (android != null) {
                JSONObject apk = android.optJSONObject("apk");
                if (apk != null) {
                    String asset = apk.getString("asset");
                    if (!ASSET_PATTERN.matcher(asset).matches() || !asset.toLowerCase(Locale.ROOT).endsWith(".apk")) return "apk.asset";
                    if (!HASH_PATTERN.matcher(apk.getString("sha256")).matches()) return "apk.sha256";
                    if (!HASH_PATTERN.matcher(apk.getString("cert_sha256")).matches()) return "apk.cert_sha256";
                    long asz = apk.getLong("size");
                    if (asz <= 0 || asz > MAX_APK_BYTES) return "apk.size";
                    String apkUrl = apk.optString("url", "");
                    // An explicit APK URL is accepted only when it equals RELEASES_URL plus the
                    // asset. readMobileInfo never reads "url"; only the asset name is kept.
                    if (!apkUrl.isEmpty()
                            && !apkUrl.equals(RELEASES_URL + asset)) return "apk.url diferente do montado";
                }
            }
            return null;
        } catch (Exception e) {
            return "json: " + e.getMessage();
        }
    }

    /**
     * Both outputs are cleared first, so a missing or broken manifest never leaves values from an
     * earlier run. "formato" above 1 marks the running app as outdated whatever its code. For
     * example, with versionCode 5, codigo 6 and minimo 0 this gives an optional update with an
     * APK, while minimo 6 makes it forced.
     */
    public final void readMobileInfo(ResponseHolder mobile) {
        this.pendingApp = null;
        this.changelog = null;
        if (mobile == null) return;
        JSONObject android = mobile.json.optJSONObject("android");
        if (android == null) return;
        try {
            int codigo = android.optInt("codigo", 0);
            int minimo = android.optInt("minimo", 0);
            boolean formatoNovo = mobile.json.optInt("formato", 1) > 1;
            JSONArray news = android.optJSONArray("novidades");
            if (news != null) {
                ArrayList<String> changes = new ArrayList<>();
                // At most ten notes are kept, each reduced to short text of 140 characters, and
                // empty results are dropped.
                for (int i = 0; i < news.length() && i < 10; i++) {
                    String item = ChannelInfo.htmlToShortText(news.optString(i, ""), 140);
                    if (!item.isEmpty()) changes.add(item);
                }

                if (codigo == versionCode) this.changelog = changes;
            }
            JSONObject apk = android.optJSONObject("apk");

            if (codigo > versionCode || minimo > versionCode || formatoNovo) {
                DownloadInfo a = new DownloadInfo();
                a.code = codigo;
                a.name = ChannelInfo.htmlToShortText(android.optString("nome", "0." + codigo), 20);

                // Forced when the minimum version is above the installed one or the format is
                // newer; runUpdate then stops before touching any game file.
                a.forced = minimo > versionCode || formatoNovo;

                // Download details are filled only for a strictly newer code. A forced update with
                // no newer APK keeps asset null, so the user is sent to the website instead.
                if (apk != null && codigo > versionCode) {
                    a.asset = apk.getString("asset");
                    a.checksum = apk.getString("sha256");
                    a.certSha256 = apk.getString("cert_sha256");
                    a.size = apk.getLong("size");
                }
                this.pendingApp = a;
            }
        } catch (Exception e) {
            Log.w(TAG, "android do mobile.json: " + e);
        }
    }

    /**
     * Checks a downloaded APK before it is offered. It must be parseable and have the same package
     * name, and its version code must equal the advertised code and be above the installed one.
     * Its single signer must match both the installed app's signer and the channel's cert_sha256.
     * It returns a translated reason, or null when every check passes.
     */
    public final String validateApk(File file, DownloadInfo v) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = Build.VERSION.SDK_INT >= 28
                ? pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES)
                : pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (pi == null) return Localizer.translate("arquivo ileg\u00edvel");
        if (!context.getPackageName().equals(pi.packageName)) return Localizer.translate("outro pacote");
        long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        // For example, with 5 installed and an APK whose code is also 5, the result is "versão 5"
        // even if that code was the one advertised.
        if (code != v.code || code <= versionCode) return Localizer.translate("vers\u00e3o ") + code;
        String assinatura = signatureHash(pi);
        String emUso = null;
        try {
            emUso = signatureHash(context.getPackageManager().getPackageInfo(context.getPackageName(),
                    Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES));
        } catch (Exception ignored) { }
        if (assinatura == null || emUso == null) return Localizer.translate("sem certificado");
        if (!assinatura.equals(emUso)) return Localizer.translate("chave diferente da do app instalado");
        if (!assinatura.equals(v.certSha256)) return Localizer.translate("chave diferente da do canal");
        return null;
    }

    /** O arquivo dentro de filesDir, ou null se o caminho sair dele. */
    public final File resolveInFilesDir(String path) {
        // Both sides are made canonical, so ".." and symbolic links are resolved before the prefix
        // test. Adding the separator stops a sibling such as "files2" from passing, and filesDir
        // itself also gives null.
        File base = filesDir;
        try {
            File file = new File(base, path).getCanonicalFile();
            return file.getPath().startsWith(base.getCanonicalPath() + File.separator) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Grava o estado.json a cada 5 s, ou a cada 50 arquivos passados 2 s. */
    public final void recordFile(HashMap files, FileEntry e, File file, long[] clock) {
        // Entries are stored under e.path in its original spelling, which is the key runUpdate
        // uses for state lookups. The clock slots are [0] last progress post, [1] last state save
        // and [2] files since that save. For example, the 50th file 2.5 s after a save triggers a
        // save, and so does the 10th file after 6 s.
        CacheEntry ce = new CacheEntry();
        ce.hash = e.hash;
        ce.size = e.size;
        ce.lastModified = file.lastModified();
        ce.kind = e.kind;
        synchronized (files) {
            files.put(e.path, ce);
        }

        boolean save;
        // The save decision and the counter reset happen under one lock, so only one of several
        // worker threads writes for each window.
        synchronized (clock) {
            clock[2]++;
            long now = System.currentTimeMillis();
            save = now - clock[1] > 5000 || clock[2] >= 50 && now - clock[1] > 2000;
            if (save) {
                clock[1] = now;
                clock[2] = 0;
            }
        }
        if (save) {
            HashMap copy;
            // A snapshot taken under the map's lock lets saveState iterate while other workers
            // keep adding entries.
            synchronized (files) {
                copy = new HashMap(files);
            }
            saveState(copy);
        }
    }

    /**
     * Synchronized on the instance because every caller writes the same estado.json through the
     * same ".novo" temporary file. The JSON is built by hand in the layout loadState reads: path
     * -> [hash, size, mtime, kind]. Keys are escaped with JSONObject.quote, and hash and kind are
     * written unescaped. Failures are only logged.
     */
    public final synchronized void saveState(HashMap files) {
        try {
            StringBuilder sb = new StringBuilder(files.size() * 120 + 64);
            sb.append("{\"formato\":1,\"arquivos\":{");
            boolean first = true;
            Iterator it = files.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                if (!first) sb.append(',');
                CacheEntry ce = (CacheEntry) item.getValue();
                sb.append(JSONObject.quote((String) item.getKey()))
                        .append(":[\"").append(ce.hash).append("\",")
                        .append(ce.size).append(',')
                        .append(ce.lastModified).append(",\"").append(ce.kind).append("\"]");
                first = false;
            }
            sb.append("}}");
            writeAtomic(new File(dataDir, "estado.json"), sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "nao gravou estado.json: " + e);
        }
    }

    /**
     * Parsed pacote.json from dataDir, up to 64 KiB, or null when it is missing, too large or
     * unreadable.
     */
    public final JSONObject readPackageInfo() {
        byte[] data = readLimited(new File(dataDir, "pacote.json"), 64 * 1024);
        if (data == null) return null;
        try {
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes leftover ".parte" and ".copia" files from tmpDir. runUpdate calls it only after a
     * plan has finished, so files from a failed run remain until then.
     */
    public final void deleteStaleParts() {
        File[] files = tmpDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".parte") || name.endsWith(".copia")) {
                f.delete();
            }
        }
    }

    /**
     * Posts at most once every 150 ms across all threads, with clock[0] guarded by the array's
     * lock. The percentage is clamped to 0–100 and the divisor to at least 1; for example, 50 MiB
     * done of 200 MiB gives 25.
     */
    public final void reportProgress(long[] clock, String text, long done, long total, long transferred, long started) {
        long now = System.currentTimeMillis();
        synchronized (clock) {
            if (now - clock[0] < 150) return;
            clock[0] = now;
        }
        String detail = formatProgress(done, total, transferred, now - started);
        postStatus(2, text, detail, (int) Math.max(0, Math.min(100, done * 100 / Math.max(1, total))), 0);
    }

    /**
     * usandoCache means update.json was missing or came from the cache, so the message points to
     * the last verified time instead of saying everything is current.
     */
    public final void reportFinished(boolean usandoCache) {
        if (usandoCache) {
            postStatus(5, Localizer.translate("Sem conex\u00e3o com o site. Jogando com os dados conferidos em ") + (lastUpdated != null ? lastUpdated : "?") + ".", null, 100, 0);
        } else {
            postStatus(4, Localizer.translate("Tudo em dia. Bom jogo!"), null, 100, 0);
        }
    }

    /**
     * deep hashes every target file regardless of recorded state. confirmado skips the
     * metered-network question, which is only asked when perguntarRedeMovel is true. Every stop
     * condition posts a status and returns, leaving pacote.json either as it was or marked incomplete, so a
     * later call can resume.
     */
    public final void runUpdate(boolean deep, boolean confirmado, boolean perguntarRedeMovel) throws IOException, NoSuchAlgorithmException, JSONException {
        long t0 = System.currentTimeMillis();
        postStatus(1, Localizer.translate("Conferindo os arquivos do jogo"), null, -1, 0);
        dataDir.mkdirs();
        tmpDir.mkdirs();
        cacheDir.mkdirs();

        byte[] baseBytes;
        // The bundled base is read fully into memory because parseBaseIndex works on bytes and the
        // plan hash digests them.
        try (InputStream in = context.getAssets().open("mu/_base.json"); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            baseBytes = out.toByteArray();
        }
        // A local base is parsed unchecked and without packs; its "leve" flag is what marks a
        // light APK.
        IndexData base = parseBaseIndex(baseBytes, false);
        lightInstall = base.light;
        Log.i(TAG, "base do APK: " + base.index.size() + " arquivos (_base.json"
                + (lightInstall ? ", APK LEVE" : "") + ") em " + (System.currentTimeMillis() - t0) + " ms");

        ResponseHolder upd = fetchManifest("https://launcher.example/updates/update.json", "update.json", 4 * 1024 * 1024, false);
        ResponseHolder mobile = fetchManifest(RELEASES_URL + "mobile.json", "mobile.json", (int) MAX_JSON_MOBILE, true);

        // Treated as offline when update.json is missing or came from the cache, even if
        // mobile.json was downloaded.
        boolean usandoCache = upd == null || upd.fromCache;
        JSONObject pacoteAnterior = readPackageInfo();
        lastUpdated = formatLastUpdate(pacoteAnterior);
        boolean instalacaoCompleta = pacoteAnterior != null && pacoteAnterior.optBoolean("completo", false);
        // A first opening means no complete install has ever been recorded: pacote.json is missing
        // or has no "ultimo_completo".
        boolean primeiraAbertura = !instalacaoCompleta
                && (pacoteAnterior == null || pacoteAnterior.optString("ultimo_completo", "").isEmpty());

        // Must run before the forced check below, which reads pendingApp.
        readMobileInfo(mobile);

        // A forced app update stops the run before any game file is planned or written.
        if (pendingApp != null && pendingApp.forced) {
            if (pendingApp.asset != null) {
                postStatus(6, Localizer.translate("Vers\u00e3o nova do app (") + pendingApp.name + Localizer.translate("). Toque para atualizar."), null, -1, 0);
            } else {
                postStatus(6, Localizer.translate("Este app est\u00e1 desatualizado. Baixe a vers\u00e3o nova pelo site welrifen.net."), null, -1, 0);
            }
            return;
        }

        // No APK leve o alvo é a base remota; a do APK ainda serve para copiar o que ele traz.
        IndexData alvo = base;
        // Without a remote base, a light APK cannot form a plan. A complete earlier install with
        // both manifests missing plays offline. Otherwise an error is shown, worded for a first
        // opening when mobile.json is also missing.
        if (lightInstall) {
            alvo = fetchRemoteBase(mobile);
            if (alvo == null) {
                if (instalacaoCompleta && upd == null && mobile == null) {
                    postStatus(5, Localizer.translate("Sem conex\u00e3o com o site. Jogando com os dados conferidos em ") + (lastUpdated != null ? lastUpdated : "?") + ".", null, 100, 0);
                } else {
                    if (mobile == null && primeiraAbertura) {
                        postStatus(8, usandoCache
                                ? Localizer.translate("Sem internet. Na 1\u00aa vez o jogo \u00e9 baixado: conecte e toque em TENTAR DE NOVO.")
                                : Localizer.translate("O download do jogo ainda n\u00e3o est\u00e1 dispon\u00edvel. Tente mais tarde."), null, -1, 0);
                    } else {
                        postStatus(8, Localizer.translate("N\u00e3o deu para baixar a lista de arquivos do jogo. Toque para tentar de novo."), null, -1, 0);
                    }
                }
                return;
            }
        }

        // From here the target index is the remote base on a light APK and the bundled one
        // otherwise. The variable base is still used to find files the APK can supply.
        LinkedHashMap baseIndex = alvo.index;

        // A missing or unreadable estado.json counts as no state. semEstado then changes which
        // files are hashed in the loop below.
        HashMap state = loadState();
        boolean semEstado = state == null;
        if (state == null) state = new HashMap();

        // With neither manifest available and a complete install recorded, the files are used as
        // they stand without checking.
        if (upd == null && mobile == null && instalacaoCompleta) {
            postStatus(5, Localizer.translate("Sem conex\u00e3o com o site. Jogando com os dados conferidos em ") + (lastUpdated != null ? lastUpdated : "?") + ".", null, 100, 0);
            return;
        }

        // With neither manifest and no complete install, any recorded file of a non-base kind
        // shows that an update was interrupted, and continuing with the base alone could not
        // finish it. If every state entry is "base", the run continues with the base list only.
        if (upd == null && mobile == null) {
            for (CacheEntry ce : (Collection<CacheEntry>) state.values()) {
                if (!"base".equals(ce.kind)) {
                    postStatus(8, Localizer.translate("Sem internet. A \u00faltima atualiza\u00e7\u00e3o n\u00e3o terminou: conecte e toque para tentar de novo."), null, -1, 0);
                    return;
                }
            }
        }

        // The plan starts as the target base. Later puts with the same lowercased key replace base
        // entries, first from update.json and then from mobile.json.
        LinkedHashMap needed = new LinkedHashMap(baseIndex.size() + 64);
        needed.putAll(baseIndex);
        // Path prefixes from mobile.json whose update.json files are left out of the plan.
        ArrayList ignore = new ArrayList();
        if (mobile != null) {
            JSONArray declarados = mobile.json.optJSONArray("pc_ignorar");
            if (declarados != null) {
                for (int i = 0; i < declarados.length(); i++) ignore.add(declarados.getString(i));
            }
        }
        int daRede = 0;
        if (upd != null) {
            JSONArray files = upd.json.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.getJSONObject(i);
                String p = o.getString("path");
                // Only safe paths under "data/" are taken from update.json. Unsafe paths under
                // "data/" are logged, and everything else is skipped without a log.
                if (!isSafePath(p)
                        || !p.toLowerCase(Locale.ROOT).startsWith("data/")) {
                    if (p.toLowerCase(Locale.ROOT).startsWith("data/") && !isSafePath(p)) {
                        Log.w(TAG, "update.json: caminho recusado: " + p);
                    }
                    continue;
                }
                if (p.toLowerCase(Locale.ROOT).startsWith("data/logs/")) continue;

                boolean gerado = false;
                for (int j = 0; j < ignore.size(); j++) {
                    String prefixo = (String) ignore.get(j);
                    // The match ignores case, and empty prefixes are ignored because they would
                    // match every path.
                    if (!prefixo.isEmpty() && p.toLowerCase(Locale.ROOT).startsWith(prefixo.toLowerCase(Locale.ROOT))) {
                        gerado = true;
                        break;
                    }
                }
                if (gerado) continue;
                String k = p.toLowerCase(Locale.ROOT);
                FileEntry fromBase = (FileEntry) baseIndex.get(k);

                // When the base lists the path with an origin other than "oficial", the base
                // version is kept and the update.json entry is dropped.
                if (fromBase != null && !"oficial".equals(fromBase.origin)) continue;

                FileEntry e = new FileEntry();
                // The base's spelling of the path is kept, so the file lands on the same name the
                // base uses.
                e.path = fromBase != null ? fromBase.path : p;
                e.hash = o.getString("hash").toLowerCase(Locale.ROOT);
                e.size = o.getLong("size");
                e.sourceName = fromBase != null ? fromBase.sourceName : null;
                // A hash equal to the base's marks the entry "base", so it is not counted as a
                // network file and is found again by the copy checks below.
                e.kind = fromBase != null && fromBase.hash.equals(e.hash) ? "base" : "pc";
                StringBuilder url = new StringBuilder("https://launcher.example/updates/");
                boolean primeiro = true;
                // Each segment is encoded on its own so slashes survive. The "+" that URLEncoder
                // uses for spaces is changed to %20; for example, "data/My File.bmd" becomes
                // "data/My%20File.bmd".
                for (String segmento : p.split("/")) {
                    if (!primeiro) url.append('/');
                    url.append(URLEncoder.encode(segmento, "UTF-8").replace("+", "%20"));
                    primeiro = false;
                }
                e.url = url.toString();
                needed.put(k, e);
                if (!"base".equals(e.kind)) {
                    daRede++;
                }
            }
        }
        int doMobile = 0;
        if (mobile != null) {
            JSONArray fa = mobile.json.optJSONArray("arquivos");
            // mobile.json entries override both base and update.json entries for the same
            // lowercased key. They take the path spelling already in the plan, which may come from
            // either source.
            for (int i = 0; fa != null && i < fa.length(); i++) {
                JSONObject o = fa.getJSONObject(i);
                String p = o.getString("path");
                if (!isSafePath(p)) {
                    Log.w(TAG, "mobile.json: caminho recusado, pulado: " + p);
                    continue;
                }
                String k = p.toLowerCase(Locale.ROOT);
                FileEntry fromBase = (FileEntry) baseIndex.get(k);

                FileEntry jaDoPc = (FileEntry) needed.get(k);
                FileEntry e = new FileEntry();
                e.path = jaDoPc != null ? jaDoPc.path : p;
                // Unlike update.json, this hash is not lowercased; validateMobile already required
                // lowercase hex.
                e.hash = o.getString("sha256");
                e.size = o.getLong("size");
                e.sourceName = fromBase != null ? fromBase.sourceName : null;

                e.kind = fromBase != null && fromBase.hash.equals(e.hash) ? "base" : "mobile";
                e.url = RELEASES_URL + o.getString("asset");
                needed.put(k, e);
                if (!"base".equals(e.kind)) {
                    doMobile++;
                }
            }
        }

        // The plan hash digests the hex digests of the target base bytes, update.json and
        // mobile.json, with "-" for a missing manifest, plus versionCode and a light-install
        // marker. Any change in any source gives a new hash, which is compared with the "alvo"
        // stored in pacote.json.
        StringBuilder idsOrigens = new StringBuilder();
        idsOrigens.append(sha256Hex(alvo.data))
                .append(upd != null ? sha256Hex(upd.bytes) : "-")
                .append(mobile != null ? sha256Hex(mobile.bytes) : "-")
                .append(versionCode);

        if (lightInstall) idsOrigens.append("|leve|som=1");
        planHash = sha256Hex(idsOrigens.toString().getBytes("UTF-8"));
        Log.i(TAG, "alvo " + planHash.substring(0, 16) + ": " + needed.size()
                + " arquivos (do PC " + daRede + ", do mobile " + doMobile + ")"
                + (upd == null ? "; sem update.json" : !upd.fromCache ? "; update.json da rede" : "; update.json do cache")
                + (mobile == null ? "; sem mobile.json" : !mobile.fromCache ? "; mobile.json da rede" : "; mobile.json do cache")
                + (semEstado ? "; 1a abertura" : "")
                + (lightInstall ? "; leve, o jogo completo (com som e musica)" : ""));

        // Files the APK assets can supply, copied and hashed on this thread.
        ArrayList toCopy = new ArrayList();

        // Whole files fetched by URL; they are grouped by content below.
        ArrayList toDownload = new ArrayList();

        // Files read as byte ranges from remote base packs (light APK only).
        ArrayList doPack = new ArrayList();

        // Zero-length files on a light APK, created locally instead of being fetched.
        ArrayList zerado = new ArrayList();

        int total = needed.size();
        int idx = 0;
        long lastUi = 0;
        for (FileEntry e : (Collection<FileEntry>) needed.values()) {
            idx++;
            // In a deep check, progress is posted at most every 250 ms, since every file may be
            // hashed.
            if (deep) {
                long now = System.currentTimeMillis();
                if (now - lastUi > 250) {
                    postStatus(1, Localizer.translate("Conferindo todos os arquivos (") + idx + Localizer.translate(" de ") + total + ")",
                            null, idx * 100 / Math.max(1, total), 0);
                    lastUi = now;
                }
            }
            File f = new File(filesDir, e.path);
            CacheEntry ce = (CacheEntry) state.get(e.path);
            // Fast path: when state records the target hash and the file still has the recorded
            // size and mtime, it is not hashed again.
            if (!deep && ce != null && ce.hash.equals(e.hash)
                    && f.isFile() && f.length() == ce.size && f.lastModified() == ce.lastModified) {
                continue;
            }
            // A file of the right size is hashed in three cases: in a deep check; when state
            // exists and the entry is not base kind; or when there is no state entry and either
            // state exists or the APK is light. So with no estado.json on a full APK, base-kind
            // files are never hashed and are copied again from assets.
            if (f.isFile() && f.length() == e.size
                    && (deep || !semEstado && !"base".equals(e.kind)
                    || ce == null && (!semEstado || lightInstall))
                    && fileSha256(f).equals(e.hash)) {
                CacheEntry nc = new CacheEntry();
                nc.hash = e.hash;
                nc.size = e.size;
                nc.lastModified = f.lastModified();
                nc.kind = e.kind;
                // A verified file is recorded so the next run takes the fast path; the map is
                // saved later.
                state.put(e.path, nc);
                continue;
            }
            // sourceName is set only for paths present in the target base, so only those can be
            // copied from assets or read from a pack.
            FileEntry fromBase = e.sourceName != null ? (FileEntry) baseIndex.get(e.sourceName.toLowerCase(Locale.ROOT)) : null;
            if (lightInstall) {
                // On a light APK the bundled asset is preferred when the APK's own base has the
                // path with the same hash. Next come empty files, then a pack range whose target
                // entry has the same hash, then a URL. A file with no source throws, aborting the
                // run before anything is written.
                FileEntry doApk = (FileEntry) base.index.get(e.path.toLowerCase(Locale.ROOT));
                if (doApk != null && doApk.hash.equals(e.hash)) {
                    e.assetName = doApk.path;
                    toCopy.add(e);
                } else if (e.size == 0) {
                    zerado.add(e);
                } else if (fromBase != null && fromBase.hash.equals(e.hash) && fromBase.packIndex >= 0) {
                    e.packIndex = fromBase.packIndex;
                    e.offset = fromBase.offset;
                    doPack.add(e);
                } else if (e.url == null) {
                    throw new IOException("sem origem para " + e.path);
                } else {
                    toDownload.add(e);
                }
            } else {
                // On a full APK, a base hash that matches means the asset copy is used, with the
                // base's asset name.
                if (fromBase != null && fromBase.hash.equals(e.hash)) {
                    e.assetName = fromBase.assetName;
                    toCopy.add(e);
                } else if (e.url == null) {
                    throw new IOException("sem origem para " + e.path);
                } else {
                    toDownload.add(e);
                }
            }
        }

        // Mesmo conteúdo em vários caminhos é baixado uma vez só.
        LinkedHashMap downloads = new LinkedHashMap();
        // Groups downloads by hash; the whole group goes to one task, so identical content is
        // fetched once for all its paths.
        for (int i = 0; i < toDownload.size(); i++) {
            FileEntry e = (FileEntry) toDownload.get(i);
            ArrayList grupo = (ArrayList) downloads.get(e.hash);
            if (grupo == null) downloads.put(e.hash, grupo = new ArrayList());
            grupo.add(e);
        }

        ArrayList packRanges = new ArrayList();
        HashMap packRangeEntries = new HashMap();
        if (!doPack.isEmpty()) {
            // Pack files are grouped first by pack index and then by hash. packRangeEntries maps
            // each group to all its FileEntries so a range task can write every path. The first
            // entry seen for a hash sets the group's offset and size.
            LinkedHashMap byPack = new LinkedHashMap();
            for (int i = 0; i < doPack.size(); i++) {
                FileEntry e = (FileEntry) doPack.get(i);
                LinkedHashMap packFiles = (LinkedHashMap) byPack.get(Integer.valueOf(e.packIndex));
                if (packFiles == null) byPack.put(Integer.valueOf(e.packIndex), packFiles = new LinkedHashMap());
                PackGroup group = (PackGroup) packFiles.get(e.hash);
                if (group == null) {
                    group = new PackGroup(e.hash, e.offset, e.size);
                    packFiles.put(e.hash, group);
                    packRangeEntries.put(group, new ArrayList());
                }
                group.paths.add(e.path);
                ((ArrayList) packRangeEntries.get(group)).add(e);
            }
            for (Map.Entry pf : (Set<Map.Entry>) byPack.entrySet()) {
                String[] pack = (String[]) alvo.packs.get(((Integer) pf.getKey()).intValue());
                // Each pack's URL and expected hash are passed with its groups to
                // DownloadUtils.groupChunks, which returns the Range list run below.
                packRanges.addAll(DownloadUtils.groupChunks(RELEASES_URL + pack[0], pack[1],
                        new ArrayList(((Map) pf.getValue()).values())));
            }
        }
        long bytesCopiar = 0;
        for (int i = 0; i < toCopy.size(); i++) bytesCopiar += ((FileEntry) toCopy.get(i)).size;
        long bytesBaixar = 0;
        // Downloads are counted once per content group, using the size of the group's first entry.
        for (Iterator<ArrayList> it = downloads.values().iterator(); it.hasNext(); ) {
            bytesBaixar += ((FileEntry) it.next().get(0)).size;
        }
        long bytesPacotes = 0;
        for (int i = 0; i < packRanges.size(); i++) {
            Range range = (Range) packRanges.get(i);
            // Pack bytes are measured by range span, end minus start.
            bytesPacotes += range.end - range.start;
        }
        String alvoAtual = pacoteAnterior != null ? pacoteAnterior.optString("alvo") : "";

        // The stored plan counts as current only when the last install was complete and its hash
        // equals this plan's.
        boolean mesmoAlvo = instalacaoCompleta && planHash.equals(alvoAtual);
        // Nothing to write. pacote.json is rewritten only when the plan changed or was never
        // completed, and a deep check also saves the hashes it just verified.
        if (toCopy.isEmpty() && downloads.isEmpty() && packRanges.isEmpty() && zerado.isEmpty()) {
            if (!mesmoAlvo) {
                saveState(state);
                savePackage(planHash, true);
                lastUpdated = formatLastUpdate(readPackageInfo());
            } else if (deep) {
                saveState(state);
            }
            deleteStaleParts();
            Log.i(TAG, "conferencia: tudo em dia (" + total + " arquivos, " + (System.currentTimeMillis() - t0) + " ms)");
            reportFinished(usandoCache);
            return;
        }

        long bytesRede = bytesBaixar + bytesPacotes;
        long bytesNoPC = bytesCopiar + bytesRede;
        Log.i(TAG, "plano em " + (System.currentTimeMillis() - t0) + " ms: copiar do APK "
                + toCopy.size() + " (" + formatMegabytes(bytesCopiar) + " MB), baixar "
                + toDownload.size() + " arquivos em " + downloads.size()
                + " conteudos (" + formatMegabytes(bytesBaixar) + " MB)"
                + (packRanges.isEmpty() ? "" : ", dos pacotes da base " + doPack.size()
                + " arquivos em " + packRanges.size() + " faixas (" + formatMegabytes(bytesPacotes) + " MB)"));
        StatFs fs = new StatFs(filesDir.getPath());
        long livre = fs.getAvailableBytes();
        // Needs all bytes to be written, plus 10%, plus 100 MiB free. For example, 1 GiB to write
        // needs 1073741824 + 107374182 + 104857600 = 1285973606 bytes. The shortfall is shown in
        // GB, never below 0.1.
        long necessario = bytesNoPC / 10 + bytesNoPC + 100L * 1024 * 1024;
        if (livre < necessario) {
            postStatus(8, Localizer.translate("Pouco espa\u00e7o: libere ")
                    + String.format(Localizer.currentLocale(), "%.1f GB", Math.max(0.1, (necessario - livre) / 1073741824.0)) + ".", null, -1, 0);
            return;
        }
        // Above 20 MiB over the network, a run that should ask and has not been confirmed asks
        // first on a metered connection. The network byte count goes to the UI as confirmBytes.
        if (bytesRede > 20L * 1024 * 1024 && perguntarRedeMovel && !confirmado) {
            boolean metered = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                metered = cm != null && cm.isActiveNetworkMetered();
            } catch (Throwable ignored) { }
            if (metered) {
                postStatus(3, Localizer.translate(lightInstall && primeiraAbertura ? "O jogo tem " : "Atualiza\u00e7\u00e3o de ") + formatMegabytes(bytesRede) + Localizer.translate(" MB. Voc\u00ea est\u00e1 na rede m\u00f3vel."), null, 0, bytesRede);
                return;
            }
        }
        // pacote.json is marked incomplete before any file is touched, so an interrupted run
        // cannot later pass for a complete install.
        savePackage(planHash, false);

        AtomicLong done = new AtomicLong();
        AtomicLong baixado = new AtomicLong();
        final long startedAt = System.currentTimeMillis();
        // clock[0] starts at 0 so the first progress post goes out at once; clock[1] starts now so
        // the first save waits for the recordFile intervals.
        final long[] clock = new long[]{0, System.currentTimeMillis(), 0};

        String texto = lightInstall && primeiraAbertura && bytesPacotes > 0 ? Localizer.translate("Baixando o jogo (1\u00aa vez)")
                : bytesRede == 0 ? Localizer.translate(semEstado ? "Preparando os dados do jogo (s\u00f3 na 1\u00aa vez)" : "Preparando os dados do jogo")
                : Localizer.translate("Baixando os dados do jogo");
        ProgressCounter progresso = new ProgressCounter(this, done, baixado, clock, texto, bytesNoPC, startedAt);

        AssetManager assets = context.getAssets();
        byte[] buf = new byte[64 * 1024];
        // Asset copies run one after another before any network task. Each goes to a temporary
        // file named by hash and is hashed while copying. It is moved into place only when both
        // hash and length match; otherwise the temporary file is deleted and the run aborts.
        for (int i = 0; i < toCopy.size(); i++) {
            FileEntry e = (FileEntry) toCopy.get(i);
            File destino = new File(filesDir, e.path);
            File parte = new File(tmpDir, "c-" + e.hash + ".parte");
            MessageDigest copiaSha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = assets.open("mu/" + e.assetName);
                 FileOutputStream out = new FileOutputStream(parte)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    copiaSha.update(buf, 0, n);
                    long agora = done.addAndGet(n);
                    reportProgress(clock, texto, agora, bytesNoPC, baixado.get(), startedAt);
                }
            }
            if (!DownloadUtils.toHex(copiaSha.digest()).equals(e.hash) || parte.length() != e.size) {

                parte.delete();
                throw new IOException("o APK tem " + e.path + " diferente do _base.json");
            }
            DownloadUtils.moveFile(parte, destino);
            recordFile(state, e, destino, clock);
        }
        for (int i = 0; i < zerado.size(); i++) {
            FileEntry e = (FileEntry) zerado.get(i);
            File destino = new File(filesDir, e.path);
            File parte = new File(tmpDir, "v-" + e.hash + ".parte");
            // Empty files are made in tmpDir and moved, the same way as copies, so the destination
            // is only ever created through DownloadUtils.moveFile.
            new FileOutputStream(parte).close();
            DownloadUtils.moveFile(parte, destino);
            recordFile(state, e, destino, clock);
        }

        // Content downloads and pack ranges share a two-thread pool. Each task returns null on
        // success or a message to show. All futures are awaited in order and the first message is
        // kept. A task that throws is reported with the generic no-connection message.
        if (!downloads.isEmpty() || !packRanges.isEmpty()) {
            ArrayList tarefas = new ArrayList();
            for (ArrayList grupo : (Collection<ArrayList>) downloads.values()) {
                tarefas.add(new FileCopyTask(this, grupo, progresso, state, clock));
            }
            for (int i = 0; i < packRanges.size(); i++) {
                tarefas.add(new RangeDownloadTask(this, (Range) packRanges.get(i), packRangeEntries, progresso, state, clock));
            }
            ExecutorService lanes = Executors.newFixedThreadPool(2);
            ArrayList futuros = new ArrayList();
            for (int i = 0; i < tarefas.size(); i++) futuros.add(lanes.submit((Callable) tarefas.get(i)));
            String falhou = null;
            for (int i = 0; i < futuros.size(); i++) {
                try {
                    String erro = (String) ((Future) futuros.get(i)).get();
                    if (erro != null && falhou == null) falhou = erro;
                } catch (Exception e) {
                    if (falhou == null) falhou = Localizer.translate("Sem internet. Toque para tentar de novo.");
                }
            }
            lanes.shutdownNow();
            // On failure the state is saved, so files that finished are skipped next time, and
            // pacote.json stays incomplete.
            if (falhou != null) {
                saveState(state);
                postStatus(8, falhou, null, -1, 0);
                return;
            }
        }
        saveState(state);
        postStatus(1, Localizer.translate("Conferindo os arquivos novos"), null, -1, 0);
        // Copies were hashed while copying, so copies, pack files and empty files are checked here
        // only for existence and size.
        ArrayList conferir = new ArrayList(toCopy);
        conferir.addAll(doPack);
        conferir.addAll(zerado);
        for (int i = 0; i < conferir.size(); i++) {
            FileEntry e = (FileEntry) conferir.get(i);
            File destino = new File(filesDir, e.path);
            if (!destino.isFile() || destino.length() != e.size) {
                // Dropping the state entry makes the next run check this path again instead of
                // trusting the record.
                state.remove(e.path);
                saveState(state);
                postStatus(8, Localizer.translate("Um arquivo não ficou certo; toque para tentar de novo."), null, -1, 0);
                return;
            }
        }
        for (int i = 0; i < toDownload.size(); i++) {
            FileEntry e = (FileEntry) toDownload.get(i);
            // Downloads are hashed again in full, through resolveInFilesDir, which rejects any
            // path that leaves filesDir.
            File conteudo = resolveInFilesDir(e.path);
            if (conteudo == null || !conteudo.isFile() || conteudo.length() != e.size || !fileSha256(conteudo).equals(e.hash)) {
                state.remove(e.path);
                saveState(state);
                postStatus(8, Localizer.translate("Um arquivo veio errado; vamos baixar de novo. Toque em TENTAR DE NOVO."), null, -1, 0);
                return;
            }
        }
        // Only now is the plan marked complete, which updates the last-complete time shown in the
        // offline message.
        savePackage(planHash, true);
        lastUpdated = formatLastUpdate(readPackageInfo());
        deleteStaleParts();
        Log.i(TAG, "conferencia: " + toCopy.size() + " copiados do APK, " + toDownload.size() + " baixados (" + formatMegabytes(bytesBaixar) + " MB)"
                + (doPack.isEmpty() ? "" : ", " + doPack.size() + " dos pacotes da base (" + formatMegabytes(bytesPacotes) + " MB)")
                + ", pacote completo em " + (System.currentTimeMillis() - t0) + " ms");
        reportFinished(usandoCache);
    }

    /**
     * Streams the file through SHA-256 in 64 KiB blocks and returns an empty string on any I/O or
     * digest error.
     */
    public static String fileSha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return DownloadUtils.toHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes to dest plus ".novo", syncs it to disk and then renames it over dest, so readers see
     * either the old file or the new one. A failed rename throws and leaves the ".novo" file
     * behind.
     */
    public static void writeAtomic(File dest, byte[] data) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        File tmp = new File(dest.getPath() + ".novo");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.flush();
            out.getFD().sync();
        }
        if (!tmp.renameTo(dest)) throw new IOException("rename " + tmp.getName());
    }

    /**
     * Records the plan hash, completion flag, current time and app code. "ultimo_completo" is the
     * current time when complete. Otherwise it is carried over from the previous file: its own
     * "ultimo_completo", or its "em" when that file was complete. It is omitted when there is
     * neither.
     */
    public final void savePackage(String hashDoAlvo, boolean completo) throws IOException, JSONException {
        JSONObject pkg = new JSONObject();
        pkg.put("formato", 1);
        pkg.put("alvo", hashDoAlvo);
        pkg.put("completo", completo);
        pkg.put("em", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(new Date()));
        pkg.put("app", versionCode);

        JSONObject previous = readPackageInfo();
        String lastComplete = completo ? pkg.getString("em") : previous == null ? "" : previous.optString("ultimo_completo", previous.optBoolean("completo") ? previous.optString("em") : "");
        if (!lastComplete.isEmpty()) pkg.put("ultimo_completo", lastComplete);
        writeAtomic(new File(dataDir, "pacote.json"), pkg.toString().getBytes("UTF-8"));
    }

    /**
     * Reads estado.json up to 32 MiB into a map of path to CacheEntry. Each array is [hash, size,
     * mtime, kind], where kind defaults to "base" and extra items are skipped; unknown top-level
     * keys are skipped too. Any parse error gives null, which runUpdate treats as having no state.
     */
    public final HashMap loadState() {
        byte[] data = readLimited(new File(dataDir, "estado.json"), 32 * 1024 * 1024);
        if (data == null) return null;
        try (JsonReader r = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"))) {
            HashMap files = new HashMap(12000);
            r.beginObject();
            while (r.hasNext()) {
                if (!"arquivos".equals(r.nextName())) {
                    r.skipValue();
                    continue;
                }
                r.beginObject();
                while (r.hasNext()) {
                    String path = r.nextName();
                    r.beginArray();
                    CacheEntry ce = new CacheEntry();
                    ce.hash = r.nextString();
                    ce.size = r.nextLong();
                    ce.lastModified = r.nextLong();
                    ce.kind = r.hasNext() ? r.nextString() : "base";
                    while (r.hasNext()) r.skipValue();
                    r.endArray();
                    files.put(path, ce);
                }
                r.endObject();
            }
            r.endObject();
            return files;
        } catch (Exception e) {
            Log.w(TAG, "estado.json ilegivel: " + e);
            return null;
        }
    }
}
