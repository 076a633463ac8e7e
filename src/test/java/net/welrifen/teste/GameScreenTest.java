/*
 * Runs MainActivity end to end under Robolectric with native graphics and checks what reaches the
 * native engine by reading, then emptying, the log file named by WELRIFEN_ENGINE_LOG through
 * engine(). setUp resets the static state that MainActivity, Localizer, Fonte and DownloadUtils
 * keep between tests, marks the install complete and its integrity check passed, and empties the
 * log. Most tests call start() to set up the activity and idle the main looper. They then drive
 * one entry point: touches, keys, the static native callbacks, renderer callbacks or music calls.
 * After idling again they compare engine calls, log lines, views or window attributes. Helpers at
 * the end build the events, insets, display modes and EGL configs those checks need.
 */
package net.welrifen.teste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.AndroidKeyStoreStub;
import unnamed.DownloadUtils;
import unnamed.GlConfigChooser;
import unnamed.Localizer;
import unnamed.RegistryFile;

/**
 * The game screen on the engine stand-in (stubs/native/welrifen.c, whose calls are read from
 * WELRIFEN_ENGINE_LOG). Every test that starts MainActivity lives here: the native library binds
 * to one class loader. The screen is 2400x1080 px at density 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreenTest {
    /**
     * The path comes from the environment; if the variable is unset, new File(null) throws
     * NullPointerException and the class fails to initialize.
     */
    private static final File ENGINE_LOG = new File(System.getenv("WELRIFEN_ENGINE_LOG"));

    /**
     * The app's files directory, set in setUp; write() places every installed game file under it.
     */
    private File files;

    /**
     * The static fields reset here outlive an activity, so a value left by one test would change
     * the next one's start. Writing pacote.json with completo true and setting integrityOk lets
     * MainActivity pass its install checks. Without them it returns to the launcher, as the
     * incomplete-install test shows.
     */
    @Before
    public void setUp() throws Exception {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        write(".md/pacote.json", "{\"completo\": true}");
        DownloadUtils.integrityOk = true;
        Localizer.language = 0;
        MainActivity.atual = null;
        MainActivity.libraryLoaded = false;
        MainActivity.mediaPlayer = null;
        MainActivity.paused = false;
        Fonte.regularTypeface = null;
        Fonte.boldTypeface = null;
        // The provider is replaced only when it is not already the stub, so repeated setUp calls
        // leave exactly one AndroidKeyStore provider that guardar and ler can use.
        Provider keyStore = Security.getProvider("AndroidKeyStore");
        if (!(keyStore instanceof AndroidKeyStoreStub)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreStub());
        }
        // Empties the engine log, so calls from an earlier test never show up in this one's first
        // engine() read.
        engine();
    }

    /**
     * On the 2400x1080 screen, the engine's scale of 2 gives a 1200x540 game. The start calls
     * arrive in a fixed order, ending with a zero safe area because no cutout insets have been
     * applied yet. The bottom bar is laid out at 92 px but hidden until a keyboard or key needs
     * it.
     */
    @Test
    public void startSizesTheGameFromTheEngineScale() {
        MainActivity a = start();
        assertSame(a, MainActivity.atual);
        assertEquals(1200, a.gameWidth);
        assertEquals(540, a.gameHeight);
        assertTrue(logged("escala: tela 2400x1080 / 2.0 = jogo 1200x540 (grafico: 1200x540)"));
        assertEquals(Arrays.asList("nativeIdAparelho ", "nativeEscala -> 2", "nativeRenderK -> 1",
                "nativeSomPausa false", "nativeAreaSegura 0 0 0 0"), engine());
        assertEquals(2400, a.glView.getWidth());
        assertEquals(1, a.hiddenInput.getWidth());
        assertEquals(1, a.hiddenInput.getHeight());
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        assertEquals(92, a.bottomBar.getLayoutParams().height);
        assertEquals("Texto", a.headerText.getText().toString());
        assertNotNull(Fonte.regularTypeface);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * Changing qualifiers between starts builds each activity on a new screen size. The tablet
     * case uses density 1, so its 1024x768 px screen maps one to one onto the game.
     */
    @Test
    public void smallAndLargeScreensFollowTheirScaleRules() {
        // A 1600x720 phone: the game is 800x360 and the surface stays at the screen's resolution.
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-xhdpi");
        MainActivity phone = start();
        assertEquals(800, phone.gameWidth);
        assertTrue(logged("escala: tela 1600x720 / 2.0 = jogo 800x360 (grafico: 1600x720)"));
        MainActivity.resolucaoNativa(1f);
        Harness.idle();
        assertTrue(logged("grafico: superficie 1600x720 (K 2.0)"));
        // A 1024x768 tablet at density 1 (768 dp): the engine is asked for the large-screen scale 1.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land-mdpi");
        // Drops the phone activity's calls, so the contains check below sees only the tablet's
        // start.
        engine();
        MainActivity tablet = start();
        assertTrue(engine().contains("nativeEscalaTela 1 -> 1"));
        assertEquals(1024, tablet.gameWidth);
        assertEquals(768, tablet.gameHeight);
    }

    /**
     * Both failure paths, a missing pacote.json and a failed integrity check, are expected to end
     * in the same state. The empty engine log shows that no native call was made before leaving.
     */
    @Test
    public void withoutACompleteInstallOrTheOfficialSignatureItGoesBackToTheLauncher() {
        new File(files, ".md/pacote.json").delete();
        // finish() in onCreate: the platform goes on to onDestroy, so only onCreate runs here.
        ActivityController<MainActivity> incomplete = Robolectric.buildActivity(MainActivity.class).create();
        assertBackToLauncher(incomplete.get());
        write(".md/pacote.json", "{\"completo\": true}");
        DownloadUtils.integrityOk = false;
        assertBackToLauncher(Robolectric.buildActivity(MainActivity.class).create().get());
        assertEquals(new ArrayList<String>(), engine());
        // Without the library loaded, leaving does not end the process.
        incomplete.destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * write() stores the text as ISO-8859-1, one byte per char, so the three chars at the start of
     * the file become the bytes EF BB BF on disk.
     */
    @Test
    public void fontAndLanguageComeFromTheInstalledFiles() {
        // After a UTF-8 BOM, sections and keys ignore case, ';' starts a comment, the last FontePC
        // of [Recursos] wins and "0%" is 0: the Android font.
        write("Data/Local/MobileControles.ini", "\u00ef\u00bb\u00bf[ recursos ]\r\nFontePC = 1\r\n"
                + "fontepc = 0% ; fonte do Android\r\n[Outros]\r\nFontePC=1\r\n");
        // RegistryFile and saveLanguage may throw checked exceptions; wrapping them in
        // AssertionError lets the test fail without declaring throws.
        try {
            Localizer.saveLanguage(new RegistryFile(files), 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MainActivity english = start();
        assertNull(Fonte.regularTypeface);
        assertNull(Fonte.boldTypeface);
        assertEquals(1, Localizer.language);
        assertEquals("Text", english.headerText.getText().toString());
        assertNotNull(Harness.find(english.bottomBar, "Close"));
        // A value with an unread character is ignored (Arimo stays); a language out of 0..2 is 0.
        write("Data/Local/MobileControles.ini", "[Recursos]\nFontePC=0x\n");
        // The earlier start left language at 1, so reading 0 here shows that the second start read
        // the registry again and rejected 7.
        write(".md/registro.ini", "[SOFTWARE\\WelriFen\\Main52Teste\\Config]\nMD_MobIdioma=7\n");
        start();
        assertNotNull(Fonte.regularTypeface);
        assertNotNull(Fonte.boldTypeface);
        assertEquals(0, Localizer.language);
    }

    /**
     * The screen is 2400 px wide and the game 1200, so each coordinate is halved. Down at
     * (1000,500) becomes 500 250, and pointer 7 at (2000,800) becomes 1000 400. The pointer id
     * passes through unchanged rather than the pointer index. A move reports every pointer with
     * the event time, and pointer-up at index 1 reports only pointer 7. Cancel is one call with id
     * -1 and zero coordinates.
     */
    @Test
    public void touchesReachTheEngineInGamePixels() {
        MainActivity a = start();
        engine();
        long t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, new int[]{0}, 1000, 500);
        touch(a, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new int[]{0, 7}, 1000, 500, 2000, 800);
        touch(a, t + 10, MotionEvent.ACTION_MOVE, new int[]{0, 7}, 1100, 520, 2200, 900);
        touch(a, t + 15, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new int[]{0, 7}, 1100, 520, 2200, 900);
        touch(a, t + 20, MotionEvent.ACTION_CANCEL, new int[]{0}, 1100, 520);
        assertEquals(Arrays.asList("nativeDedoT 0 1 500 250 " + t, "nativeDedoT 7 1 1000 400 " + (t + 5),
                "nativeDedoT 0 2 550 260 " + (t + 10), "nativeDedoT 7 2 1100 450 " + (t + 10),
                "nativeDedoT 7 3 1100 450 " + (t + 15), "nativeDedo -1 4 0 0"), engine());
    }

    /**
     * One commitText call yields one nativeLetra per code point. The surrogate pair D83D DE00
     * arrives as the single code point 128512, not as two chars. deleteSurroundingText(2, 5) sends
     * two backspaces, one per char before the cursor, and the 5 chars after it send nothing. Only
     * the DEL key's down event is forwarded; its up event adds no call.
     */
    @Test
    public void softKeyboardTextDeleteAndEditorActionReachTheEngine() {
        MainActivity a = start();
        engine();
        EditorInfo info = new EditorInfo();
        InputConnection ic = a.hiddenInput.onCreateInputConnection(info);
        assertEquals(524433, info.inputType);
        ic.commitText("aé\uD83D\uDE00", 1);
        ic.deleteSurroundingText(2, 5);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(Arrays.asList("nativeLetra 97", "nativeLetra 233", "nativeLetra 128512", "nativeTecla 8",
                "nativeTecla 8", "nativeTecla 13", "nativeTecla 8"), engine());
        // The password field asks the keyboard for a hidden password.
        MainActivity.tecladoNativo(2, -1f);
        Harness.idle();
        // A fresh input connection rereads the field type set by tecladoNativo, so the same
        // EditorInfo is filled again.
        a.hiddenInput.onCreateInputConnection(info);
        assertEquals(129, info.inputType);
    }

    /**
     * Shift plus A arrives as letter 65, the upper-case code. Numpad enter, tab and delete map to
     * 13, 9 and 8. A D-pad key is not consumed, so dispatchKeyEvent returns false and the engine
     * gets nothing. The bar appears without lifting the game, since no keyboard inset exists.
     */
    @Test
    public void hardwareKeysReachTheEngineAndKeepTheBarShown() {
        MainActivity a = start();
        MainActivity.tecladoNativo(1, -1f);
        Harness.idle();
        // No keyboard is measured and none is found: the bar stays hidden until a key is typed.
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        engine();
        assertTrue(key(a, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        assertEquals(0f, a.glView.getTranslationY(), 0f);
        assertTrue(key(a, KeyEvent.KEYCODE_NUMPAD_ENTER, 0));
        assertTrue(key(a, KeyEvent.KEYCODE_TAB, 0));
        assertTrue(key(a, KeyEvent.KEYCODE_DEL, 0));
        assertFalse(key(a, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertEquals(Arrays.asList("nativeLetra 65", "nativeTecla 13", "nativeTecla 9", "nativeTecla 8"), engine());
    }

    /**
     * The kind picks the title and hint. A null text shows as empty, and the last argument is the
     * key the OK button sends: after barraNativa(4, "oi", 9), a click sends nativeTecla 9. With
     * kind 2 and 13 the button reads Entrar, while kind 9 with 13 reads OK. Child 2 of the bar
     * closes the keyboard and tells the engine.
     */
    @Test
    public void barraNativaSetsTheBarAndItsButtonsActOnTheEngine() {
        MainActivity a = start();
        MainActivity.barraNativa(2, null, 13);
        Harness.idle();
        assertBar(a, "Senha", "sua senha", "", "Entrar");
        MainActivity.barraNativa(4, "oi", 9);
        Harness.idle();
        assertBar(a, "Chat", "sua mensagem", "oi", "Próximo");
        MainActivity.tecladoNativo(4, -1f);
        Harness.idle();
        assertTrue(shadowOf(imm(a)).isSoftInputVisible());
        engine();
        a.okButton.performClick();
        a.bottomBar.getChildAt(2).performClick();
        assertEquals(Arrays.asList("nativeTecla 9", "nativeFecharTeclado"), engine());
        assertFalse(shadowOf(imm(a)).isSoftInputVisible());
        // A kind outside 0..4 is the plain text field.
        MainActivity.barraNativa(9, "x", 13);
        Harness.idle();
        assertBar(a, "Texto", "", "x", "OK");
    }

    /**
     * Worked values for the cutout: 80 px on the left, halved to game pixels, gives the left safe
     * inset 40. For a base of 0.5 read as a fraction of the 1080 px height, the box sits at y 540.
     * The covered area starts at 1080 - 572 = 508, and 3% of 1080 is 32.4, so the box must be at
     * 475.6 or higher. That needs a lift of 540 - 475.6 = 64.4. Each tecladoNativo call needs
     * insets applied again before the lift is recomputed.
     */
    @Test
    public void tecladoNativoShowsTheKeyboardAndTheBarLiftsTheGame() {
        MainActivity a = start();
        MainActivity.tecladoNativo(1, -1f);
        Harness.idle();
        assertTrue(shadowOf(imm(a)).isSoftInputVisible());
        assertTrue(a.hiddenInput.isFocused());
        engine();
        // A 480 px keyboard and an 80 px cutout on the left: 92 + 480 covered, 572 - 30% of 1080.
        insets(a, 480, 80);
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
        assertEquals(-480f, a.bottomBar.getTranslationY(), 0f);
        assertEquals(-248f, a.glView.getTranslationY(), 0.01f);
        assertEquals(Arrays.asList("nativeAreaSegura 40 0 0 0"), engine());
        // A text box base of 0.5 puts the box 3% above the covered area; 1.99 or more keeps the game.
        MainActivity.tecladoNativo(1, 0.5f);
        Harness.idle();
        insets(a, 480, 80);
        assertEquals(-64.4f, a.glView.getTranslationY(), 0.01f);
        MainActivity.tecladoNativo(1, 2f);
        Harness.idle();
        insets(a, 480, 80);
        assertEquals(0f, a.glView.getTranslationY(), 0f);
        MainActivity.tecladoNativo(0, -1f);
        Harness.idle();
        assertFalse(shadowOf(imm(a)).isSoftInputVisible());
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        assertEquals(0f, a.glView.getTranslationY(), 0f);
    }

    /**
     * addMediaInfo registers the path with a 60 s duration so the shadow player can prepare it.
     * Pausing and resuming the activity pauses and restarts the player and tells the engine each
     * time. musicaParar releases the player, which the END state shows, and clears the static
     * field.
     */
    @Test
    public void musicPlaysPausesWithTheScreenResumesChangesVolumeAndStops() throws Exception {
        String song = new File(files, "Data/Music/main_theme.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.musicaTocar(song, true, 0.5f);
        music();
        MediaPlayer player = MainActivity.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
        engine();
        c.pause();
        music();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        c.resume();
        music();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(Arrays.asList("nativeSomPausa true", "nativeSomPausa false"), engine());
        MainActivity.musicaVolume(0.25f);
        music();
        assertEquals(0.25f, shadowOf(player).getRightVolume(), 0f);
        MainActivity.musicaParar();
        music();
        assertNull(MainActivity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * A track started while the activity is paused is only prepared, and playback starts on
     * resume. The IOException registered for nada.mp3 makes the new track fail. The previous
     * player is still released, and no player is left in the static field.
     */
    @Test
    public void musicStartedWhilePausedWaitsAndAnUnknownTrackLeavesNoPlayer() throws Exception {
        String song = new File(files, "Data/Music/login.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().pause();
        MainActivity.musicaTocar(song, false, 1f);
        music();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(MainActivity.mediaPlayer).getState());
        c.resume();
        music();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MainActivity.mediaPlayer).getState());
        MediaPlayer old = MainActivity.mediaPlayer;
        ShadowMediaPlayer.addException(DataSource.toDataSource("nada.mp3"), new java.io.IOException("no file"));
        MainActivity.musicaTocar("nada.mp3", true, 1f);
        music();
        assertNull(MainActivity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
    }

    /**
     * Several calls run in order once idle. On this screen K scales the 1200x540 game: 1.5 gives
     * 1800x810. K 3 would be 3600x1620, but the surface stops at the 2400x1080 screen. K 0.5 is
     * raised to 1.0, so the surface never drops below the game size.
     */
    @Test
    public void resolucaoNativaResizesTheSurfaceWithinTheScreen() {
        start();
        MainActivity.resolucaoNativa(1.5f);
        MainActivity.resolucaoNativa(3f);
        MainActivity.resolucaoNativa(0.5f);
        Harness.idle();
        assertTrue(logged("grafico: superficie 1800x810 (K 1.5)"));
        assertTrue(logged("grafico: superficie 2400x1080 (K 3.0)"));
        assertTrue(logged("grafico: superficie 1200x540 (K 1.0)"));
    }

    /**
     * The renderer is read from GLSurfaceView's private mRenderer field and driven directly on
     * another thread. The expected calls are: one nativeTelaReal first, 60 nativeFrame calls, and
     * a single nativeFpsAlvo at index 61 once the 60th frame is drawn, 62 in all. Mode 2 is
     * current at 120 Hz. Mode 3 runs faster but is rejected, and the window's preferred mode
     * follows the engine's target.
     */
    @Test
    public void theRendererDrawsFramesReportsTheSurfaceAndAsksForADisplayMode() throws Exception {
        MainActivity a = start();
        Display.Mode[] modes = {new Display.Mode(1, 2400, 1080, 60f), new Display.Mode(2, 2400, 1080, 120f),
                new Display.Mode(3, 1080, 2400, 144f)};
        displayMode(2, modes);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(a.glView, "mRenderer");
        engine();
        glThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1200, 540);
            for (int i = 0; i < 60; i++) renderer.onDrawFrame(null);
        });
        List<String> calls = engine();
        assertEquals("nativeTelaReal 1200 540 1200 540", calls.get(0));
        assertEquals(60, calls.stream().filter("nativeFrame"::equals).count());
        assertEquals("nativeFpsAlvo 120 -> 120", calls.get(61));
        assertEquals(62, calls.size());
        Harness.idle();
        // 120 Hz fits under the limit + 1; 144 Hz does not.
        assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
        // At 60 Hz the game asks for no mode, which clears the earlier request.
        displayMode(1, modes);
        glThread(() -> {
            for (int i = 0; i < 60; i++) renderer.onDrawFrame(null);
        });
        Harness.idle();
        assertEquals(60, a.targetFps);
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
    }

    /**
     * The link is trimmed of surrounding whitespace before it is checked and shown. Nothing starts
     * until the dialog's positive button is pressed. Plain http, a non-default port, user info
     * before the host, another subdomain, another scheme and the empty string are each refused
     * without a new dialog, so the latest dialog stays the first one.
     */
    @Test
    public void abrirLinkAsksBeforeOpeningAnAllowedLinkAndRefusesOthers() {
        MainActivity a = start();
        MainActivity.abrirLink(" https://discord.gg/welrifen\n");
        Harness.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://discord.gg/welrifen", view.getDataString());
        for (String refused : new String[]{"http://discord.gg/x", "https://discord.gg:8443/x", "https://eu@wa.me/x",
                "https://evil.discord.gg/x", "javascript:alert(1)", ""}) {
            MainActivity.abrirLink(refused);
        }
        Harness.idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * ler before any screen exists returns null. Plain values go to the welrifen preferences as
     * they are. Secrets go to welrifen-segredo as two Base64 parts joined by ':', and the stored
     * text never contains the plain secret. Flipping the lowest bit of the first byte after ':'
     * must make ler return null rather than garbled text.
     */
    @Test
    public void guardarAndLerKeepPlainValuesAndRoundTripSecretsEncrypted() {
        assertNull(MainActivity.ler("conta", false));
        start();
        MainActivity.guardar("conta", "heroi", false);
        MainActivity.guardar("senha", "s3gredo!", true);
        assertEquals("heroi", prefs("welrifen").getString("conta", null));
        String stored = prefs("welrifen-segredo").getString("senha", null);
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(stored.contains("s3gredo"));
        // A later screen reads the secret with the key kept in the key store.
        start();
        assertEquals("heroi", MainActivity.ler("conta", false));
        assertEquals("s3gredo!", MainActivity.ler("senha", true));
        // Altered data fails the GCM tag; a null value deletes.
        byte[] data = java.util.Base64.getDecoder().decode(stored.substring(stored.indexOf(':') + 1));
        data[0] ^= 1;
        prefs("welrifen-segredo").edit().putString("senha", stored.substring(0, stored.indexOf(':') + 1)
                + java.util.Base64.getEncoder().encodeToString(data)).commit();
        assertNull(MainActivity.ler("senha", true));
        MainActivity.guardar("conta", null, false);
        assertFalse(prefs("welrifen").contains("conta"));
    }

    /**
     * With the library loaded, destroying the finishing activity kills the process. Without the
     * library, the incomplete-install test shows the process is left running.
     */
    @Test
    public void fecharAppClosesTheGameAndEndsTheProcess() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.fecharApp();
        Harness.idle();
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * The chooser installed on glView is read from GLSurfaceView's private field. Among 565, 8888
     * and 888 configs it returns the 888 one without alpha, even though the 8888 config is listed
     * before it.
     */
    @Test
    public void glConfigChooserPicksThe888ConfigWithoutAlpha() {
        MainActivity a = start();
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(a.glView, "mEGLConfigChooser");
        FakeConfig rgba = new FakeConfig(8, 8, 8, 8, 24, 8);
        FakeConfig rgb = new FakeConfig(8, 8, 8, 0, 24, 8);
        assertSame(rgb, chooser.chooseConfig(egl(new FakeConfig(5, 6, 5, 0, 16, 0), rgba, rgb), null));
    }

    /**
     * A 16-bit depth config with no stencil is returned when it is the only match. A 565 config
     * with no depth matches no rung, and the chooser throws IllegalArgumentException instead of
     * returning null.
     */
    @Test
    public void glConfigChooserStepsDownTheLadderThenTakesTheFirstListed() {
        GlConfigChooser chooser = new GlConfigChooser();
        FakeConfig shallow = new FakeConfig(8, 8, 8, 0, 16, 0);
        assertSame(shallow, chooser.chooseConfig(egl(shallow), null));
        // Configs on the first rung but none 888 without alpha: the first listed, not a lower rung.
        FakeConfig rgba = new FakeConfig(8, 8, 8, 8, 24, 8);
        assertSame(rgba, chooser.chooseConfig(egl(rgba, shallow), null));
        try {
            chooser.chooseConfig(egl(new FakeConfig(5, 6, 5, 0, 0, 0)), null);
            fail("no GLES2 config");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * glifo returns five header ints followed by one value per pixel. i[3] times i[4] is the pixel
     * count, i[2] equals minus i[4] for a glyph on the baseline, and i[0] is the advance, which is
     * positive for a space and wider for bold W.
     */
    @Test
    public void fonteMeasuresGlyphsWithTheGameFont() {
        start();
        // Arimo's ascent and descent, 1854 and 434 of 2048 units, at 20 px: 18.1 and 4.2, rounded up.
        assertArrayEquals(new int[]{19, 5}, Fonte.metricas(20f, false));
        // 'I' is a solid bar standing on the baseline; a space has only its advance.
        int[] i = Fonte.glifo(20f, false, 'I');
        assertEquals(5 + i[3] * i[4], i.length);
        assertEquals(-i[4], i[2]);
        for (int p = 5; p < i.length; p++) assertEquals(1, i[p]);
        int[] space = Fonte.glifo(20f, false, ' ');
        assertEquals(5, space.length);
        assertTrue(space[0] > 0);
        int[] bold = Fonte.glifo(20f, true, 'W');
        int[] regular = Fonte.glifo(20f, false, 'W');
        assertTrue(bold[0] > regular[0]);
    }

    // ---------------------------------------------------------------------------------------------

    private MainActivity start() {
        // setup() runs the activity through create, start, resume and visible. Idling then runs
        // the tasks it posted to the main looper, so callers see the finished start.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.idle();
        return a;
    }

    /**
     * Parent folders are created first, so nested paths such as Data/Local work on a fresh files
     * directory. I/O errors fail the test as AssertionError.
     */
    private void write(String path, String text) {
        try {
            File f = new File(files, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What reached the engine since the last call, one call a line; the log starts over. */
    private static List<String> engine() {
        // A missing log file reads as no calls. Writing zero bytes truncates the file, so each
        // read returns only what came after the previous one.
        try {
            List<String> lines = ENGINE_LOG.isFile()
                    ? Files.readAllLines(ENGINE_LOG.toPath()) : new ArrayList<>();
            Files.write(ENGINE_LOG.toPath(), new byte[0]);
            return lines;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Matches whole messages logged under the welrifen tag since the test began, not substrings.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("welrifen").stream().anyMatch(l -> l.msg.equals(message));
    }

    /**
     * Queues an empty task on musicExecutor and waits up to 10 s for it, then idles the main
     * looper for anything the music work posted back. The tests rely on it finishing after the
     * music work queued before it.
     */
    private static void music() throws Exception {
        MainActivity.musicExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        Harness.idle();
    }

    /** Switches the screen to one of its modes, as the system would. */
    private static void displayMode(int id, Display.Mode... modes) {
        // The reflective changeDisplay call sets both the supported modes and the current mode id.
        // The screen then reports that id, as the renderer test expects.
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ClassParameter.from(Consumer.class, (Consumer<DisplayConfig>) c -> {
                    c.supportedModes = modes;
                    c.modeId = id;
                }));
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    /**
     * Runs the work on its own thread and waits at most 10 s for it. Exceptions thrown there are
     * not rethrown into the test.
     */
    private static void glThread(Runnable work) throws InterruptedException {
        Thread gl = new Thread(work, "GLThread");
        gl.start();
        gl.join(10_000);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, the same files the activity's own preferences use.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static InputMethodManager imm(MainActivity a) {
        return a.getSystemService(InputMethodManager.class);
    }

    /**
     * glView being null shows that onCreate left before building the game view, and libraryLoaded
     * false shows the native library was never loaded.
     */
    private static void assertBackToLauncher(MainActivity a) {
        assertEquals(LauncherActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(a.glView);
        assertFalse(MainActivity.libraryLoaded);
    }

    /**
     * Compares the bar's title, hint, current text and OK label as shown text.
     */
    private static void assertBar(MainActivity a, String title, String hint, String text, String ok) {
        assertEquals(title, a.headerText.getText().toString());
        assertEquals(hint, a.inputText.getHint().toString());
        assertEquals(text, a.inputText.getText().toString());
        assertEquals(ok, a.okButton.getText().toString());
    }

    /**
     * Builds insets with a bottom IME inset and a left display cutout. They are dispatched from
     * glView's parent, so a listener there or on its children receives them, as the system would
     * after a layout change.
     */
    private static void insets(MainActivity a, int ime, int cutoutLeft) {
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime))
                .setDisplayCutout(new DisplayCutout(Insets.of(cutoutLeft, 0, 0, 0), null, null, null, null))
                .build();
        ((View) a.glView.getParent()).dispatchApplyWindowInsets(insets);
    }

    /**
     * xy holds x,y pairs in the order of ids, so the varargs length must be twice the pointer
     * count. The event's down and event times are both the given time. The event is recycled after
     * dispatch, so handlers must not keep it.
     */
    private static void touch(MainActivity a, long time, int action, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int p = 0; p < ids.length; p++) {
            props[p] = new MotionEvent.PointerProperties();
            props[p].id = ids[p];
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
        }
        MotionEvent e = MotionEvent.obtain(time, time, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        a.glView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A key typed on a hardware keyboard (device 1). */
    private static boolean key(MainActivity a, int code, int meta) {
        // The arguments are down time, event time, action, code, repeat 0, meta state, device id 1
        // and scan code 0.
        return a.hiddenInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta, 1, 0));
    }

    /** An EGL config with red, green, blue, alpha, depth and stencil sizes. */
    private static final class FakeConfig extends EGLConfig {
        /**
         * Sizes in the order red, green, blue, alpha, depth, stencil; every use passes all six.
         */
        final int[] sizes;

        FakeConfig(int... sizes) {
            this.sizes = sizes;
        }

        /**
         * Renderable type is 4 for every config, so a renderable-type minimum up to 4 always
         * matches. Any other unknown attribute reads 0.
         */
        int get(int attribute) {
            int[] names = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
                    EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
            for (int n = 0; n < names.length; n++) if (names[n] == attribute) return sizes[n];
            return attribute == EGL10.EGL_RENDERABLE_TYPE ? 4 : 0;
        }
    }

    /**
     * Wraps the configs so chooseConfig sees them in the given order.
     */
    private static EGL10 egl(FakeConfig... configs) {
        return new FakeEgl(configs);
    }

    /** A stand-in EGL listing, in order, the given configs whose sizes reach every asked minimum. */
    private static final class FakeEgl implements EGL10 {
        final FakeConfig[] configs;

        FakeEgl(FakeConfig[] configs) {
            this.configs = configs;
        }

        /**
         * The asked array holds attribute and minimum pairs ending at EGL_NONE. Each config
         * matches when every attribute is at least its minimum, compared as plain numbers.
         */
        @Override public boolean eglChooseConfig(EGLDisplay d, int[] asked, EGLConfig[] out, int size, int[] count) {
            List<FakeConfig> match = new ArrayList<>();
            for (FakeConfig c : configs) {
                boolean ok = true;
                for (int k = 0; asked[k] != EGL10.EGL_NONE; k += 2) ok &= c.get(asked[k]) >= asked[k + 1];
                if (ok) match.add(c);
            }
            // With out null, only the count is filled, which supports a first pass that asks how
            // many configs match. Otherwise at most size matches are copied, in list order.
            for (int k = 0; out != null && k < Math.min(size, match.size()); k++) out[k] = match.get(k);
            count[0] = match.size();
            return true;
        }
        /**
         * Reads from the FakeConfig, so any other EGLConfig passed here throws ClassCastException.
         */
        @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
            value[0] = ((FakeConfig) c).get(attribute);
            return true;
        }
        /**
         * The remaining EGL calls hold no data here: they return false or null, and eglGetError
         * reports success.
         */
        @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { return false; }
        @Override public EGLContext eglGetCurrentContext() { return null; }
        @Override public EGLDisplay eglGetCurrentDisplay() { return null; }
        @Override public EGLSurface eglGetCurrentSurface(int which) { return null; }
        @Override public EGLDisplay eglGetDisplay(Object id) { return null; }
        @Override public int eglGetError() { return EGL10.EGL_SUCCESS; }
        @Override public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        @Override public String eglQueryString(EGLDisplay d, int name) { return null; }
        @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        @Override public boolean eglReleaseThread() { return false; }
        @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        @Override public boolean eglTerminate(EGLDisplay d) { return false; }
        @Override public boolean eglWaitGL() { return false; }
        @Override public boolean eglWaitNative(int engine, Object binding) { return false; }
    }
}
