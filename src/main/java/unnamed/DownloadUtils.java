/*
 * Downloads byte ranges of data packs, splits them into checksummed pieces, checks the app's
 * signing certificate once per process, and builds rounded drawables for launcher screens.
 * groupChunks turns PackGroup entries into Range objects. fetchRange downloads each Range to a
 * temp file and calls writeAndVerifyChunk for each of its pieces, which places verified bytes at
 * each path through copyFile and moveFile. verifySignature keeps its verdict in the shared
 * integrityOk field, so only the first call queries PackageManager. The drawable helpers size
 * corners and strokes through dpToPx.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;

import androidx.annotation.ColorInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import net.welrifen.teste.LauncherActivity;

/**
 * Baixa faixas (Range) dos pacotes de dados, verifica cada fragmento (PackGroup) por SHA-256,
 * confere a assinatura do APK e monta drawables da interface.
 */
public abstract class DownloadUtils {

    /** Move um arquivo, criando a pasta de destino se preciso. */
    public static void moveFile(File from, File to) throws IOException {
        // Only a missing parent is created, and the mkdirs result is not checked, so a parent that
        // cannot be made shows up as the rename failure below.
        File parentDir = to.getParentFile();
        if (parentDir != null && !parentDir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            parentDir.mkdirs();
        }
        // renameTo reports failure by returning false; that becomes an IOException carrying only
        // the target name.
        if (!from.renameTo(to)) throw new IOException("rename " + to.getName());
    }

    /** Copia um arquivo e sincroniza o destino no disco. */
    public static void copyFile(File from, File to) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            out.flush();
            // flush only empties Java buffers, while sync forces the bytes to storage before
            // writeAndVerifyChunk moves the copy to its final path.
            out.getFD().sync();
        }
    }

    /** Arquivo temporário onde a faixa inteira é baixada. */
    public static File tempRangeFile(File target, Range range) {
        // The name joins the first 16 characters of packageHash with both byte bounds, so
        // different ranges of one pack get different temp files, e.g. r-<16
        // chars>-0-1048576.parte; a packageHash shorter than 16 characters makes substring throw.
        return new File(target, "r-" + range.packageHash.substring(0, 16) + "-" + range.start + "-" + range.end + ".parte");
    }

    /**
     * Baixa uma faixa do pacote e separa, verifica e instala cada fragmento (PackGroup) dela.
     */
    public static void fetchRange(Range range, UrlAllowlistFilter urlFilter, File target, ProgressCounter task, FileResultHandler response) throws IOException {
        File temp = tempRangeFile(target, range);
        // The expected size is end minus start, e.g. a range 1000 to 3000 must yield exactly 2000
        // bytes.
        long total = range.end - range.start;
        // A negative start or an empty or inverted range is rejected with code -1 before any
        // download starts.
        if (range.start < 0L || range.end <= range.start)
            throw new ErrorCodeException("faixa invalida " + range.start + "-" + range.end, -1);
        HttpDownloader.downloadToFile(range.url, urlFilter, temp, range.start, range.end, false, task);
        // A short download is caught before any piece is extracted; on this path the temp file is
        // not deleted.
        if (temp.length() != total)
            throw new IOException("faixa incompleta (" + temp.length() + " de " + total + ")");
        try (RandomAccessFile in = new RandomAccessFile(temp, "r")) {
            // Pieces run in range.parts order, which groupChunks sorts by offset; each one seeks
            // on its own, so the order only decides when onFileReady fires.
            for (PackGroup group : range.parts) writeAndVerifyChunk(in, range, group, target, response);
        } catch (IntegrityException verifyFail) {
            // falha de verificação: descarta a faixa e desconta o progresso dela
            temp.delete();
            task.onProgress(-total);
            throw verifyFail;
        }
        // Errors other than IntegrityException propagate without deleting the temp file or calling
        // onProgress.
        temp.delete();
    }

    /**
     * Extrai um fragmento (PackGroup) da faixa baixada, confere o SHA-256 e o move para cada caminho de destino.
     */
    public static void writeAndVerifyChunk(RandomAccessFile in, Range range, PackGroup group, File target, FileResultHandler response) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        for (String path : group.paths) {
            // All destinations are resolved first, so one refused path aborts the piece before any
            // byte is written.
            File file = response.downloader.resolveInFilesDir(path);
            if (file == null) throw new IOException("caminho recusado: " + path);
            files.add(file);
        }
        // A group with no paths is skipped without reading or hashing.
        if (files.isEmpty()) return;
        String digest = group.checksum;
        File local = new File(target, "x-" + digest + ".parte");
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (Exception exception) {
            throw new IOException(exception);
        }
        // PackGroup offsets are absolute within the pack while the temp file begins at
        // range.start, e.g. offset 5000 in a range starting at 4096 is read from position 904.
        in.seek(group.offset - range.start);
        long remaining = group.length;
        byte[] buffer = new byte[64 * 1024];
        try (FileOutputStream out = new FileOutputStream(local)) {
            while (remaining > 0) {
                int read;
                // Each read is capped to the bytes still owed, so bytes of the next piece are
                // never written or hashed.
                read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // A read of zero or less means the temp file ended before the piece did.
                if (read <= 0) throw new IOException("faixa curta");
                out.write(buffer, 0, read);
                sha256.update(buffer, 0, read);
                remaining -= read;
            }
            out.flush();
            out.getFD().sync();
        }
        // toHex yields lowercase digits and equals is case-sensitive, so group.checksum must be
        // lowercase hex to match.
        String resolved = toHex(sha256.digest());
        if (!resolved.equals(digest)) {
            local.delete();
            // The message names only the first path, the pack hash cut to 8 characters and the
            // absolute offset.
            throw new IntegrityException("SHA-256 errado em " + group.paths.get(0) + " (pacote " + range.packageHash.substring(0, 8) + ", posicao " + group.offset + ")");
        }
        // caminhos extras recebem cópias; o primeiro recebe o arquivo original
        for (int i = 1; i < files.size(); i++) {
            // Each extra copy gets its own staging name with its index, e.g. x-<checksum>-1.parte,
            // so copies of one piece never share a file.
            File extra = new File(target, "x-" + digest + "-" + i + ".parte");
            copyFile(local, extra);
            moveFile(extra, files.get(i));
            response.onFileReady(group.paths.get(i), group, files.get(i));
        }
        // The original is moved last because it is the source of every copy made above.
        moveFile(local, files.get(0));
        response.onFileReady(group.paths.get(0), group, files.get(0));
    }

    /** Maior buraco entre fragmentos que ainda junta os dois na mesma faixa. */
    private static final long HOLE_BRIDGE = 512 * 1024;
    /** Tamanho máximo de uma faixa agrupada. */
    private static final long MAX_GROUP = 32 * 1024 * 1024;

    /** Agrupa fragmentos próximos em faixas (Range), para baixar vários com uma só requisição. */
    public static ArrayList<Range> groupChunks(String url, String packageHash, ArrayList<PackGroup> list) {
        ArrayList<PackGroup> positive = new ArrayList<>();
        // Pieces with zero or negative length need no bytes and are dropped.
        for (PackGroup part : list) if (part.length > 0) positive.add(part);
        // Sorting a filtered copy by offset lets one pass merge neighbours without reordering the
        // caller's list.
        positive.sort(Comparator.comparingLong(part -> part.offset));
        ArrayList<Range> groupList = new ArrayList<>();
        ArrayList<PackGroup> current = new ArrayList<>();
        long groupStart = 0, groupEnd = 0;
        for (PackGroup group : positive) {
            long start = group.offset;
            long end = start + group.length;
            // fecha a faixa atual se o buraco ou o tamanho total passarem dos limites
            if (current.isEmpty() || (start >= groupEnd && (start - groupEnd > HOLE_BRIDGE || (end - groupStart) > MAX_GROUP))) {
                if (!current.isEmpty()) {
                    Range range = new Range(url, packageHash, groupStart, groupEnd);
                    range.parts.addAll(current);
                    groupList.add(range);
                }
                current = new ArrayList<>();
                groupStart = start;
                groupEnd = end;
            } else groupEnd = Math.max(groupEnd, end);
            current.add(group);
        }
        // The last open group is flushed after the loop; empty input gives an empty list.
        if (!current.isEmpty()) {
            Range range = new Range(url, packageHash, groupStart, groupEnd);
            range.parts.addAll(current);
            groupList.add(range);
        }
        return groupList;
    }

    public static String toHex(byte[] binary) {
        StringBuilder hex = new StringBuilder(binary.length * 2);
        for (byte b : binary) {
            // Masking with 0xf drops sign extension, so byte -1 becomes ff, high nibble first.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** SHA-256 do certificado oficial de assinatura. */
    private static final String[] SIGN_HASHES = {
            "859c1cfd5e42d5ffb17367d97284d8e7e7238067396fbe3447a724a9a97a2528",
    };
    /** Resultado guardado da verificação de assinatura; null enquanto não verificado. */
    public static volatile Boolean integrityOk;

    /**
     * Confere se o APK está assinado pela chave oficial. Se o pacote ou o SHA-256 não puderem ser lidos, deixa jogar.
     */
    public static boolean verifySignature(Context ctx) {
        // A non-null cached value skips the lookup; concurrent first calls may each run the lookup
        // and write the field.
        Boolean cached = integrityOk;
        if (cached != null) return cached;
        Signature[] current;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            // From API 28 certificates come from SigningInfo; older versions use the signatures
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo sign = info.signingInfo;
                if (sign == null) current = null;
                else if (sign.hasMultipleSigners()) current = sign.getApkContentsSigners();
                else {
                    Signature[] history = sign.getSigningCertificateHistory();
                    // o certificado atual é o último do histórico de rotação
                    if (history != null && history.length != 0)
                        current = new Signature[]{history[history.length - 1]};
                    else current = null;
                }
            } else {
                current = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (Throwable error) {
            // A failure reading package info is cached as a pass, so later calls return true
            // without retrying.
            Log.w("welrifen", "integridade: nao leu o pacote (" + error.getClass().getSimpleName() + "), deixa jogar");
            integrityOk = true;
            return true;
        }
        String problem = null; // null = assinatura oficial, senão o motivo
        // Exactly one signer is required; zero or several becomes a mismatch reason.
        if (current == null || current.length == 0) problem = "sem assinatura";
        else if (current.length != 1) problem = current.length + " assinantes";
        else {
            String digest = null;
            try {
                // The hash covers the encoded certificate bytes and is formatted as lowercase hex,
                // two digits per byte.
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(current[0].toByteArray());
                StringBuilder builder = new StringBuilder(hash.length * 2);
                for (byte b : hash) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                digest = builder.toString();
            } catch (Throwable ignored) {
            }
            // A hashing failure also passes and caches true, like the package-read failure above.
            if (digest == null) {
                Log.w("welrifen", "integridade: SHA-256 indisponivel, deixa jogar");
                integrityOk = true;
                return true;
            }
            // Only the first entry of SIGN_HASHES is compared, ignoring case.
            if (!SIGN_HASHES[0].equalsIgnoreCase(digest)) problem = "chave diferente da oficial";
        }
        if (problem == null) Log.i("welrifen", "integridade: assinatura oficial");
        else
            Log.w("welrifen", "integridade: assinatura diferente da oficial (" + problem + ")");
        boolean ok = problem == null;
        integrityOk = ok;
        return ok;
    }

    /**
     * Draws a vertical gradient through colors with corners given in dp; strokeColor 0 means no
     * border, otherwise 1 dp rounded and raised to at least 1 px, e.g. density 0.4 rounds to 0 and
     * becomes 1.
     */
    public static GradientDrawable createGradientDrawable(LauncherActivity activity, int[] colors, @ColorInt int strokeColor, float cornerDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setCornerRadius(dpToPx(activity, cornerDp));
        if (strokeColor != 0)
            drawable.setStroke(Math.max(1, Math.round(dpToPx(activity, 1))), strokeColor);
        return drawable;
    }

    /**
     * Same as the gradient helper but with one fill color; a strokeColor of 0 again leaves the
     * border off.
     */
    public static GradientDrawable createRoundedDrawable(LauncherActivity activity, @ColorInt int color, @ColorInt int strokeColor, float cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(activity, cornerDp));
        if (strokeColor != 0)
            drawable.setStroke(Math.max(1, Math.round(dpToPx(activity, 1))), strokeColor);
        return drawable;
    }

    public static float dpToPx(Context context, float dp) {
        // Multiplies by display density without rounding, e.g. 8 dp at density 2.75 gives 22 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
