/*
 * Runs the game screen. onCreate checks the data install and the signature, picks the UI font from
 * MobileControles.ini and the language from registro.ini, then loads the native library. It sizes
 * a fixed-size GLSurfaceView from the engine's scale and render factor and lays out the GL view, a
 * 1x1 hidden input view and a text bar at the bottom. Static bridge methods reach the live
 * instance through atual: view work is posted to mainHandler and music work to the single-thread
 * musicExecutor. Touches, keys, letters and screen insets go into the engine through the private
 * native methods, converted to game pixels. Insets and keyboard state drive updateKeyboardLayout,
 * which shows the bar and lifts the game above the keyboard.
 */
package net.welrifen.teste;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import unnamed.ActionRunnable;
import unnamed.ButtonClickListener;
import unnamed.ChatFieldUpdater;
import unnamed.DownloadUtils;
import unnamed.GameInputView;
import unnamed.GameRenderer;
import unnamed.GameUpdater;
import unnamed.GlConfigChooser;
import unnamed.KeyboardModeUpdater;
import unnamed.Localizer;
import unnamed.MediaControlTask;
import unnamed.MultiTask;
import unnamed.MusicStarter;
import unnamed.RegistryEntry;
import unnamed.TouchForwarder;
import unnamed.ViewCompatHelper;
import unnamed.VolumeAndSurfaceTask;
import unnamed.WindowCompat;
import unnamed.WindowInsetsListener;

/**
 * Tela do jogo: hospeda o motor nativo em OpenGL ES 2.0 (GLSurfaceView) e faz
 * a ponte da entrada de texto do Android com o jogo, com uma barra de texto
 * no pe da tela.
 */
public class MainActivity extends Activity {
    // Instancia viva da tela do jogo.
    public static MainActivity atual;
    public static MediaPlayer mediaPlayer;
    /**
     * Last volume asked for by musicaTocar or musicaVolume, written on the caller's thread before
     * the task is queued.
     */
    public static float musicVolume = 1.0F;
    /**
     * Set to true in onPause and to false in onResume, each time before the matching music task is
     * queued.
     */
    public static boolean paused = false;
    /**
     * One worker thread, so music start, stop, volume and pause tasks run one at a time in the
     * order they were submitted.
     */
    public static final ExecutorService musicExecutor = Executors.newSingleThreadExecutor();
	public GLSurfaceView glView;
	public GameInputView hiddenInput;  // editor invisivel que recebe a entrada do teclado virtual
    /**
     * Bound to the main looper, so static methods called off the UI thread can post view work
     * here.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Barra do texto ------------------------------------------------------
    public LinearLayout bottomBar;
    public TextView headerText;
    public TextView inputText;
    public TextView okButton;

    public int frameCount = 0;
    /**
     * Last frame target returned by nativeFpsAlvo. It starts at -2 so that the first
     * updateTargetFps normally sees a change and posts it. It is volatile so a write from one
     * thread is seen by a later call on another.
     */
    public volatile int targetFps = -2;
    /**
     * Zero means the game is not asking for text; any other value lets updateKeyboardLayout show
     * the bar and lift the game.
     */
    public int inputMode = 0;
    /**
     * Position of the game's text box, read by updateKeyboardLayout. A value in (0, 1] is a
     * fraction of the view height, and 1.99 or more stops the lift. The default -1, like any other
     * value, falls back to the 30% rule.
     */
    public float textBoxBase = -1.0F;
    /**
     * Game resolution in game pixels, set once in onCreate from the real display size divided by
     * the scale. It is zero until then, and zero makes the touch and inset scales fall back to 1.
     */
    public int gameWidth = 0;
    public int gameHeight = 0;
    /**
     * Key code that sendActionKey forwards; 13 is the same code handleKey sends for Enter.
     */
    public int enterKeyCode = 13;
    /**
     * Mode 4 hides the bar when no software keyboard is measured, and it caps the lift for bases
     * between 1 and 1.99.
     */
    public int keyboardMode = -1;
    /**
     * 46 dp in pixels, set in onCreate. updateKeyboardLayout adds it to the keyboard height while
     * the bar is shown.
     */
    public int barHeight = 0;
    /**
     * Software keyboard height in pixels from the ime insets. Only API 30 and up update it; older
     * versions measure the keyboard inside updateKeyboardLayout instead.
     */
    public int imeHeight = 0;
    /**
     * When true, the bar stays visible even when no keyboard height is measured.
     */
    public boolean alwaysShowBar = false;
    // -1: ainda nao procurado, 0: sem teclado fisico, 1: teclado fisico achado
    public int physicalKeyboard = -1;

    /** Biblioteca nativa carregada nesta execucao. So entao o encerramento
        mata o processo. */
    public static volatile boolean libraryLoaded;

    /**
     * Hides the soft keyboard through the hidden input's window token, then tells the engine. The
     * native call is wrapped so that a Throwable such as UnsatisfiedLinkError cannot escape.
     */
    public static void hideKeyboard(MainActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View input = activity.hiddenInput;
            if (input != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
        try {
            activity.nativeFecharTeclado();
        } catch (Throwable e) {}
    }

    public static void abrirLink(String url) {
        // Posting to the main looper lets this be called from any thread while the work runs on
        // the UI thread.
        mainHandler.post(new ActionRunnable(url, 1));
    }

    // Converte o toque da tela para as coordenadas do jogo.
    public static void handleTouch(MainActivity activity, View view, MotionEvent event) {
        // Ratio of game pixels to view pixels. A 2400-wide view with gameWidth 1200 gives 0.5, so
        // a touch at x 1000 reaches the engine as 500. The ratio stays 1 until both sizes are
        // known.
        float scaleX = 1.0f;
        if (view.getWidth() > 0 && activity.gameWidth > 0) {
            scaleX = (float) activity.gameWidth / view.getWidth();
        }
        float scaleY = 1.0f;
        if (view.getHeight() > 0 && activity.gameHeight > 0) {
            scaleY = (float) activity.gameHeight / view.getHeight();
        }
        int idx;
        switch (event.getActionMasked()) {
            // Down and up report only the pointer that changed, found with getActionIndex, as
            // actions 1 and 3.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                idx = event.getActionIndex();
                activity.nativeDedoT(event.getPointerId(idx), 1, event.getX(idx) * scaleX,
                        event.getY(idx) * scaleY, event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                idx = event.getActionIndex();
                activity.nativeDedoT(event.getPointerId(idx), 3, event.getX(idx) * scaleX,
                        event.getY(idx) * scaleY, event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is sent as action 2 with
                // its own id.
                for (int p = 0; p < event.getPointerCount(); p++) {
                    activity.nativeDedoT(event.getPointerId(p), 2, event.getX(p) * scaleX,
                            event.getY(p) * scaleY, event.getEventTime());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends all touches at once: it sends id -1 with action 4 and no position,
                // through the untimed nativeDedo.
                activity.nativeDedo(-1, 4, 0.0f, 0.0f);
                break;
            default:
                break;
        }
    }

    public static void barraNativa(int mode, String text, int value) {
        // The mode, text and value travel to the UI thread inside a ChatFieldUpdater.
        mainHandler.post(new ChatFieldUpdater(mode, text, value));
    }

    public static void applyInsets(MainActivity activity, View view, WindowInsets insets) {
        // Only API 30 and up report the ime inset. Older versions keep imeHeight unchanged and let
        // updateKeyboardLayout measure the keyboard itself.
        if (Build.VERSION.SDK_INT >= 30) {
            activity.imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
        }
        // Runs before the cutout step, so the keyboard layout is still updated if reading the
        // cutout throws.
        activity.updateKeyboardLayout(view);
        try {
            DisplayCutout cutout = insets.getDisplayCutout();
            float scale;
            // View pixels per game pixel, the inverse of the touch scale. A 2400-wide view with a
            // 1200-wide game gives 2, so an 80 px cutout inset reaches the engine as 40 game
            // pixels.
            if (activity.gameWidth > 0 && view.getWidth() > 0) {
                scale = (float) view.getWidth() / activity.gameWidth;
            } else {
                scale = 1.0f;
            }
            if (cutout != null) {
                activity.nativeAreaSegura(cutout.getSafeInsetLeft() / scale, cutout.getSafeInsetTop() / scale,
                        cutout.getSafeInsetRight() / scale, cutout.getSafeInsetBottom() / scale);
                return;
            }
            // With no cutout, a zero safe area is sent, which replaces any earlier one.
            activity.nativeAreaSegura(0.0f, 0.0f, 0.0f, 0.0f);
        } catch (Throwable e) {}
    }

    public static void sendActionKey(MainActivity activity) {
        activity.nativeTecla(activity.enterKeyCode);
    }

    public static void updateTargetFps(MainActivity activity) {
        // The display refresh rate is used, or 60 if it can't be read. If nativeFpsAlvo throws,
        // targetFps stays as it was and nothing is posted. A change is posted to the UI thread
        // only when the result differs from the stored value.
        float refreshRate = 60.0f;
        try {
            refreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        } catch (Throwable e) {}
        int fps;
        try {
            fps = activity.nativeFpsAlvo(refreshRate);
        } catch (Throwable e) {
            return;
        }
        if (fps != activity.targetFps) {
            activity.targetFps = fps;
            activity.runOnUiThread(new MultiTask(activity, fps, 2));
        }
    }

    public static void sendLetter(MainActivity activity, int codigoUnicode) {
        activity.nativeLetra(codigoUnicode);
    }

    public static void fecharApp() {
        // Posted so the task runs on the main thread whatever thread calls this.
        mainHandler.post(new MediaControlTask(1));
    }

    public static void renderFrame(MainActivity activity) {
        activity.nativeFrame();
    }

    // Guarda um valor nas preferencias; os segredos vao cifrados com AES/GCM
    // (chave no AndroidKeyStore), como "iv:dados" em Base64.
    public static void guardar(String key, String value, boolean secret) {
        // Needs the live activity to reach its preferences; with no activity or a null key,
        // nothing is written. Secret and plain values live in two separate preference files.
        Context context = atual;
        if (context != null && key != null) {
            SharedPreferences prefs = context.getSharedPreferences(secret ? "welrifen-segredo" : "welrifen",
                    Context.MODE_PRIVATE);
            try {
                // A null value deletes the key from whichever file was chosen.
                if (value == null) {
                    prefs.edit().remove(key).apply();
                    return;
                }
                if (!secret) {
                    prefs.edit().putString(key, value).apply();
                    return;
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is given, so the cipher makes its own. It must be read back with getIV and
                // stored, because decrypting needs the same IV.
                cipher.init(Cipher.ENCRYPT_MODE, getLoginKey());
                byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
                String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                        + Base64.encodeToString(encrypted, Base64.NO_WRAP);
                prefs.edit().putString(key, stored).apply();
            } catch (Throwable e) {
                // Any failure removes the key, so a later ler never returns an older value for it.
                prefs.edit().remove(key).apply();
                Log.w("welrifen", "login: nao guardou " + key + " (" + e.getClass().getSimpleName() + ")");
            }
        }
    }

    public static void sendKey(MainActivity activity, int tecla) {
        activity.nativeTecla(tecla);
    }

    public static void sendRealScreen(MainActivity activity, int largura, int altura, int larguraJogo, int alturaJogo) {
        activity.nativeTelaReal(largura, altura, larguraJogo, alturaJogo);
    }

    /**
     * Maps Delete, either Enter key and Tab to the control codes 8, 13 and 9 through nativeTecla.
     * Any other key with a Unicode character goes to nativeLetra. Returning false leaves keys
     * without a character to the system.
     */
    public static boolean handleKey(MainActivity activity, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            activity.nativeTecla(8);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            activity.nativeTecla(13);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            activity.nativeTecla(9);
            return true;
        }
        // getUnicodeChar applies the event's meta state, so Shift gives the capital letter. It
        // returns 0 when there is no printable character and a negative value for a combining
        // accent; both end up unhandled.
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar > 0) {
            activity.nativeLetra(unicodeChar);
            return true;
        }
        return false;
    }

    /**
     * Returns the plain stored string, or for secrets decrypts the "iv:data" form written by
     * guardar. A null context, a null key, a missing entry or a failed decryption all give null.
     */
    public static String ler(String key, boolean secret) {
        Context context = atual;
        if (context == null || key == null) {
            return null;
        }
        String stored = context.getSharedPreferences(secret ? "welrifen-segredo" : "welrifen", Context.MODE_PRIVATE)
                .getString(key, null);
        if (stored != null && secret) {
            try {
                int sep = stored.indexOf(':');
                // No colon, or a colon at index 0 with an empty IV part, means the entry is not in
                // guardar's format.
                if (sep <= 0) {
                    return null;
                }
                byte[] iv = Base64.decode(stored.substring(0, sep), Base64.NO_WRAP);
                byte[] data = Base64.decode(stored.substring(sep + 1), Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Uses a 128-bit tag length. A wrong key, IV or tag, or altered data, fails in
                // doFinal; the failure is caught below and null is returned.
                cipher.init(Cipher.DECRYPT_MODE, getLoginKey(), new GCMParameterSpec(128, iv));
                return new String(cipher.doFinal(data), "UTF-8");
            } catch (Throwable e) {
                Log.w("welrifen", "login: nao leu " + key + " (" + e.getClass().getSimpleName() + ")");
                return null;
            }
        }
        return stored;
    }

    // Chave AES do login no AndroidKeyStore; criada na primeira vez.
    public static SecretKey getLoginKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        // load(null) must run before any lookup on the AndroidKeyStore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // On first use the key is created under the alias. generateKey stores it in the keystore,
        // so later calls take the lookup below and get the same key.
        if (!keyStore.containsAlias("welrifen-login")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("welrifen-login",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            return generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) keyStore.getEntry("welrifen-login", null)).getSecretKey();
    }

    public static void musicaParar() {
        // Queued on musicExecutor, so it runs after any earlier start or volume task.
        musicExecutor.execute(new MediaControlTask(0));
    }

    public static void musicaTocar(String nome, boolean loop, float volume) {
        // The volume is stored here on the caller's thread; only the name and the loop flag travel
        // with the task.
        musicVolume = volume;
        musicExecutor.execute(new MusicStarter(nome, loop));
    }

    public static void musicaVolume(float volume) {
        musicVolume = volume;
        musicExecutor.execute(new VolumeAndSurfaceTask(0, volume));
    }

    public static void resolucaoNativa(float valor) {
        // Uses the same task class as musicaVolume, but with mode 1 and posted to the main thread
        // instead of musicExecutor.
        mainHandler.post(new VolumeAndSurfaceTask(1, valor));
    }

    public static void tecladoNativo(int modo, float base) {
        // The mode and base are applied on the UI thread by KeyboardModeUpdater.
        mainHandler.post(new KeyboardModeUpdater(modo, base));
    }

    // Mostra ou esconde a barra de texto e sobe a tela do jogo conforme a
    // altura do teclado (virtual ou fisico).
    public final void updateKeyboardLayout(View view) {
        if (view == null) {
            return;
        }
        int keyboardHeight = this.imeHeight;
        // Before API 30 the keyboard height is inferred as the part of the root view below the
        // visible frame. With root 1080 and visible bottom 600 that gives 480. Anything at or
        // under 15% of the root (162 px here) counts as no keyboard.
        if (Build.VERSION.SDK_INT < 30) {
            Rect visible = new Rect();
            view.getWindowVisibleDisplayFrame(visible);
            int rootHeight = view.getRootView().getHeight();
            keyboardHeight = rootHeight - visible.bottom;
            if (!(keyboardHeight > rootHeight * 0.15f)) {
                keyboardHeight = 0;
            }
        }
        int height = view.getHeight();
        boolean showBar;
        // The bar is considered only while the game asks for text and once the bar has been built.
        if (inputMode != 0 && bottomBar != null) {
            showBar = true;
            // With no measured keyboard the bar still shows for a hardware keyboard. That is
            // either an open QWERTY keyboard in the configuration or a non-virtual alphabetic
            // keyboard found in the device scan.
            if (keyboardHeight <= 0 && !alwaysShowBar) {
                Configuration config = getResources().getConfiguration();
                if (config.keyboard != Configuration.KEYBOARD_QWERTY
                        || config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
                    // The device scan runs once per instance; physicalKeyboard then keeps its
                    // result of 0 or 1.
                    if (physicalKeyboard < 0) {
                        physicalKeyboard = 0;
                        try {
                            for (int deviceId : InputDevice.getDeviceIds()) {
                                InputDevice device = InputDevice.getDevice(deviceId);
                                if (device != null && !device.isVirtual()
                                        && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                                        && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                                    physicalKeyboard = 1;
                                    Log.i("welrifen", "teclado: teclado fisico achado (" + device.getName() + ")");
                                    break;
                                }
                            }
                        } catch (Throwable e) {}
                    }
                    if (physicalKeyboard != 1) {
                        showBar = false;
                    }
                }
            }
        } else {
            showBar = false;
        }
        // Mode 4 never shows the bar without a measured software keyboard, even when a hardware
        // keyboard was found.
        if (showBar && keyboardHeight == 0 && keyboardMode == 4) {
            showBar = false;
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(showBar ? View.VISIBLE : View.GONE);
            // Moving up by the keyboard height puts the bar on top of the keyboard. With no
            // keyboard it stays at the bottom edge.
            bottomBar.setTranslationY(-keyboardHeight);
        }
        // Pixels hidden at the bottom of the view: the keyboard, plus the bar when it is shown.
        int covered = showBar ? barHeight + keyboardHeight : keyboardHeight;
        float shift;
        if (covered > 0 && inputMode != 0) {
            // The default lets the covered area take up to 30% of the view before the game moves.
            // With height 1080, bar 92 and keyboard 480, 572 px are covered, so shift is 572 - 324
            // = 248.
            shift = Math.max(0.0f, covered - height * 0.3f);
        } else {
            shift = 0.0f;
        }
        if (covered > 0 && inputMode != 0) {
            float base = textBoxBase;
            // A base in (0, 1] instead places the text box, at that fraction of the height, just
            // above the covered area plus a 3% margin. With the same numbers and base 0.5 that
            // gives 32.4 + (572 - 540) = 64.4.
            if (base > 0.0f && base <= 1.0f) {
                float h = height;
                shift = Math.max(0.0f, h * 0.03f + (covered - (1.0f - base) * h));
            }
        }
        // The game never moves further than the covered height.
        if (shift > covered) {
            shift = covered;
        }
        float lift = 0.0f;
        float base = textBoxBase;
        // A base of 1.99 or more keeps the game in place. NaN also fails the test and so takes the
        // lift.
        if (!(base >= 1.99f)) {
            lift = shift;
        }
        // Mode 4 with a base between 1 and 1.99 caps the lift at 1% of the height, which is 10.8
        // px for a 1080 view.
        if (keyboardMode == 4 && base > 1.0f && base < 1.99f) {
            float limit = height * 0.01f;
            if (lift > limit) {
                lift = limit;
            }
        }
        if (covered > 0) {
            Log.i("welrifen", "teclado: altura " + covered + " de " + height + ", base da caixa " + textBoxBase
                    + ", a tela sobe " + lift
                    + (showBar && keyboardHeight == 0 ? " (teclado fisico: barra no pe da tela)" : ""));
        }
        if (glView != null) {
            // A negative translation moves the GL view up without changing its size.
            glView.setTranslationY(-lift);
        }
    }

    /**
     * Builds a bold, centered text button whose sizes are given in dp and scaled to pixels. The
     * primary button gets a plain filled background; the other gets a fill plus a stroke of at
     * least 1 px. It is set clickable so it takes its own touches.
     */
    public final TextView createButton(String text, boolean primary, float dp) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(primary ? 0xFF1A1208 : 0xFFE8DCC0);
        button.setMinWidth(Math.round(78 * dp));
        button.setPadding(Math.round(14 * dp), Math.round(7 * dp), Math.round(14 * dp), Math.round(7 * dp));
        GradientDrawable fundo = new GradientDrawable();
        fundo.setCornerRadius(6 * dp);
        if (primary) {
            fundo.setColor(0xFFD4AE52);
        } else {
            fundo.setColor(0xFF2A2219);
            fundo.setStroke(Math.max(1, Math.round(dp)), 0xFF8C7340);
        }
        button.setBackground(fundo);
        button.setClickable(true);
        return button;
    }

    public final void hideSystemBars() {
        // All steps share one catch, so a failure on some device leaves the bars as they are
        // instead of stopping the caller.
        try {
            ViewCompatHelper.enableShortEdgeCutout(getWindow().getAttributes());
            // API 30 and up hide the bars through WindowInsetsController; older versions use the
            // system UI visibility flags below.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowCompat.disableFitSystemWindows(getWindow());
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    WindowCompat.setSystemBarsBehavior(controller);
                }
            } else {
                // imersivo: barras ocultas e layout em tela cheia
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Throwable e) {}
    }

	// Ciclo de vida -------------------------------------------------------

	@Override
	public final void onCreate(Bundle icic) {
		super.onCreate(icic);
        // Set first so the static guardar and ler can use this instance during the rest of setup.
        atual = this;

        // Dados ausentes ou incompletos: volta ao launcher.
        if (!GameUpdater.isCompleteInstall(getFilesDir())) {
            Log.w("welrifen", "jogo: pacote de dados incompleto, voltando ao launcher");
            // The launcher is started before finish so the user lands there. Returning here skips
            // loading the library, so onDestroy will not kill the process.
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            return;
        }

        // A tela nao apaga enquanto o jogo roda.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A failed check takes the same path back to the launcher, before any native code is
        // loaded.
        if (!DownloadUtils.verifySignature(this)) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            return;
        }

 		// Regra de fontes ---------------------------------------------------
        // FontePC = 0 no [Recursos] do MobileControles.ini -> a sans-serif do Android.
        // Qualquer outro valor, ou sem o arquivo/campo -> a Arimo.
        boolean usarArimo = true;
        File iniFont = new File(getFilesDir(), "Data/Local/MobileControles.ini");
        if (iniFont.isFile()) {
            try {
                String valorFont = null;
                try (BufferedReader rFont = new BufferedReader(new InputStreamReader(
                        new FileInputStream(iniFont), StandardCharsets.ISO_8859_1))) {
                    // The file is read as ISO-8859-1, so every byte maps to one char. Section
                    // names and keys are compared ignoring case, and the last FontePC line in
                    // [Recursos] wins.
                    String linhaFont, secFont = "";
                    while ((linhaFont = rFont.readLine()) != null) {
                        // BOM do UTF-8 lido como ISO-8859-1
                        if (linhaFont.startsWith("\u00ef\u00bb\u00bf")) linhaFont = linhaFont.substring(3);
                        // Text from the first ';' on is a comment and is dropped.
                        int coment = linhaFont.indexOf(';');
                        if (coment >= 0) linhaFont = linhaFont.substring(0, coment);
                        linhaFont = Fonte.trimWhitespace(linhaFont);
                        if (linhaFont.isEmpty()) continue;
                        if (linhaFont.charAt(0) == '[') {
                            // A section header with no ']' takes the rest of the line as its name.
                            int fim = linhaFont.indexOf(']');
                            secFont = Fonte.trimWhitespace(
                                    fim >= 0 ? linhaFont.substring(1, Math.max(1, fim)) : linhaFont.substring(1));
                            continue;
                        }
                        int ig = linhaFont.indexOf('=');
                        if (ig >= 0 && secFont.equalsIgnoreCase("Recursos")
                                && Fonte.trimWhitespace(linhaFont.substring(0, ig)).equalsIgnoreCase("FontePC")) {
                            valorFont = Fonte.trimWhitespace(linhaFont.substring(ig + 1));
                        }
                    }
                }
                if (valorFont != null) {
                    // valor inteiro por extenso (+/-, '%' opcional, limite para nao transbordar em long).
                    int pFont = 0, lenFont = valorFont.length();
                    while (pFont < lenFont && (valorFont.charAt(pFont) == ' ' || valorFont.charAt(pFont) == '\t')) pFont++;
                    boolean negFont = false;
                    if (pFont < lenFont && (valorFont.charAt(pFont) == '-' || valorFont.charAt(pFont) == '+')) {
                        negFont = valorFont.charAt(pFont) == '-';
                        pFont++;
                    }
                    // At least one digit is needed; without one the value is ignored and Arimo
                    // stays.
                    if (pFont < lenFont && valorFont.charAt(pFont) >= '0' && valorFont.charAt(pFont) <= '9') {
                        long vFont = 0;
                        while (pFont < lenFont && valorFont.charAt(pFont) >= '0' && valorFont.charAt(pFont) <= '9') {
                            vFont = vFont * 10 + (valorFont.charAt(pFont) - '0');
                            // Stops at the first value over 100000. The unread digits then keep
                            // pFont short of the end, so the whole value is ignored. For example,
                            // "1234567" stops at 123456 with two chars left.
                            if (vFont > 100000) break;
                            pFont++;
                        }
                        if (pFont < lenFont && valorFont.charAt(pFont) == '%') pFont++;
                        while (pFont < lenFont && " \t\r\n".indexOf(valorFont.charAt(pFont)) >= 0) pFont++;
                        // Only a value that is fully read counts. "0", "-0" or "0%" select the
                        // Android font and "1" keeps Arimo, while "0x" leaves a char unread and is
                        // ignored.
                        if (pFont == lenFont) {
                            if (negFont) vFont = -vFont;
                            usarArimo = (vFont != 0);
                            if (!usarArimo)
                                Log.i("welrifen", "fonte: FontePC = 0 no [Recursos]:"
                                        + " a sans-serif do Android (como ate a 0.9.8)");
                        }
                    }
                }
            } catch (Throwable e) {
                // An unreadable file keeps the Arimo choice already in usarArimo.
                Log.w("welrifen", "fonte: nao li o MobileControles.ini (" + e
                        + "): FontePC = 1");
            }
        }
        if (usarArimo) {
            try {
                Typeface t = getResources().getFont(R.font.arimo_regular);
                Typeface b = getResources().getFont(R.font.arimo_bold);
                // Both faces must load. If either is missing, Arimo is dropped entirely and both
                // statics are cleared below.
                if (t != null && b != null) {
                    Fonte.regularTypeface = t;
                    Fonte.boldTypeface    = b;
                    Log.i("welrifen",
                            "fonte: Arimo (as medidas da Arial do PC): Regular nos"
                            + " textos normais, Bold so onde o jogo pede negrito");
                } else usarArimo = false;
            } catch (Throwable e) {
                usarArimo = false;
                Log.w("welrifen", "fonte: Arimo nao carregou (" + e
                        + "): a sans-serif do Android");
            }
        }
        if (!usarArimo) {
            // Both static faces are cleared, so neither a partial Arimo set nor one kept from an
            // earlier instance in the same process stays in use.
            Fonte.regularTypeface = null;
            Fonte.boldTypeface    = null;
        }

        // Idioma: MD_MobIdioma do registro.ini (0 a 2; sem o arquivo ou invalido, 0).
        File dir = getFilesDir();
        int idioma = 0;
        try {
            ArrayList<RegistryEntry> chaves = new ArrayList<>();
            // Reads at most 256 KiB. A null result leaves the key list empty and the language at
            // 0.
            byte[] bytes = GameUpdater.readLimited(new File(new File(dir, ".md"), "registro.ini"), 256 * 1024);
            if (bytes != null) {
                String sec = "";
                // Lines before any header get the empty section. A '[' line with no ']' after the
                // first char keeps the previous section.
                for (String linha : new String(bytes, StandardCharsets.ISO_8859_1).split("\n")) {
                    linha = linha.replace("\r", "").trim();
                    if (linha.startsWith("[")) {
                        int f = linha.indexOf(']');
                        if (f > 0) sec = linha.substring(1, f);
                    } else {
                        int eq = linha.indexOf('=');
                        // eq > 0 skips lines with no '=' and lines with an empty key. The value
                        // keeps its text as written and is trimmed only when parsed.
                        if (eq > 0) {
                            RegistryEntry rk = new RegistryEntry();
                            rk.section = sec; rk.key = linha.substring(0, eq);
                            rk.value = linha.substring(eq + 1);
                            chaves.add(rk);
                        }
                    }
                }
            }
            int i;
            int idiomaBruto = 0;
            for (i = 0; i < chaves.size(); i++) {
                RegistryEntry k = chaves.get(i);
                // Only the first matching key is used. A non-numeric value gives 0, and numbers
                // outside 0 to 2 also fall back to 0.
                if (k.section.equals("SOFTWARE\\WelriFen\\Main52Teste\\Config")
                        && k.key.equals("MD_MobIdioma")) {
                    try { idiomaBruto = Integer.parseInt(k.value.trim()); }
                    catch (Exception e) { idiomaBruto = 0; }
                    break;
                }
            }
            idioma = (idiomaBruto >= 0 && idiomaBruto <= 2) ? idiomaBruto : 0;
        } catch (Throwable e) { idioma = 0; }
        // Set before the bar labels are translated further down.
        Localizer.language = idioma;
        // Loaded only after the data and signature checks. An UnsatisfiedLinkError here is not
        // caught and ends onCreate.
        System.loadLibrary("welrifen");
        // Tells onDestroy that it may end the process.
        libraryLoaded = true;
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null id is replaced before the call. Errors from the native call are swallowed, so
            // a failure here does not stop startup.
            nativeIdAparelho(androidId != null ? androidId : "");
        } catch (Throwable e)  {}

        glView = new GLSurfaceView(this);
        // Sets an OpenGL ES 2.0 context. The version and the config chooser are set before
        // setRenderer, as GLSurfaceView requires.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(new GlConfigChooser());
        hideSystemBars();

        // Escala da tela ----------------------------------------------------
        float escala;
        try {
            // Screen pixels per game pixel, from the engine. It is 2 if the call fails and is
            // never allowed below 1.
            escala = nativeEscala();
        } catch (Throwable e) {
            escala = 2;
        }
        if (escala < 1.0f) escala = 1.0f;
        Point tamTela = new Point();
        // Real size includes the system bar areas, which matches the full-screen layout.
        getWindowManager().getDefaultDisplay().getRealSize(tamTela);
        	int maiorLado  = Math.max(tamTela.x, tamTela.y);
        	int menorLado  = Math.min(tamTela.x, tamTela.y);
        float densidade = getResources().getDisplayMetrics().density;
        if (densidade > 0.0f) {
            // Large-screen rule: a 1600-px short side at density 2 is 800 dp, and round(1600 /
            // 800) = 2. If the engine asked for a larger scale, nativeEscalaTela is given 2 and
            // its answer, at least 1, is used.
            float larguraDp = menorLado / densidade;
            // Tela grande (>= 600 dp): escala reduzida conforme o menor lado.
            if (larguraDp >= 600.0f) {
                float divisor = 800.0f;
                float escalaGrande = Math.max(1f, Math.round(menorLado / divisor));
                if (escalaGrande < escala) {
                    try {
                        escala = nativeEscalaTela(escalaGrande);
                    } catch (Throwable e) {}
                    if (escala < 1.0f) escala = 1.0f;
                    Log.i("welrifen", "escala: tela grande (" + Math.round(larguraDp)
                            + " dp): Escala " + escala);
                }
            }
        }
        // The game is sized landscape, long side by short side. 2400x1080 at scale 2 gives
        // 1200x540.
        gameWidth  = Math.round(maiorLado / escala);
        gameHeight = Math.round(menorLado / escala);

        // Grafico: fator K da resolucao da superficie; em telas de ate 800
        // linhas fica sempre na resolucao do aparelho.
        float kEfetivo;
        try {
            kEfetivo = nativeRenderK();
        } catch (Throwable e) { kEfetivo = 1.0f; }
        if (!(kEfetivo >= 1.0f)) kEfetivo = 1.0f;   // (NaN falha o teste acima)
        // On short sides up to 800 px the factor is raised to the scale. For 1520x720 at scale 2
        // with K 1, the game is 760x360 and the surface becomes 1520x720 instead of 760x360.
        if (menorLado > 0 && menorLado <= 800 && kEfetivo < escala) {
            Log.i("welrifen", "grafico: tela de " + menorLado
                    + " linhas: sempre na resolucao do aparelho (K " + escala
                    + "), mesmo com o Grafico HD desligado");
            kEfetivo = escala;
        }
        // The surface is the game size times K, capped at the real display. setFixedSize makes the
        // system scale this buffer to the view.
        int surfaceW = Math.min(maiorLado, Math.round(gameWidth * kEfetivo));
        int surfaceH = Math.min(menorLado, Math.round(gameHeight * kEfetivo));
        glView.getHolder().setFixedSize(surfaceW, surfaceH);

        Log.i("welrifen", "escala: tela " + maiorLado + "x" + menorLado
                + " / " + escala + " = jogo " + gameWidth + "x" + gameHeight
                + " (grafico: " + surfaceW + "x" + surfaceH + ")");
        glView.setRenderer(new GameRenderer(this));
        // Continuous mode keeps the renderer drawing without explicit render requests.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        glView.setOnTouchListener(new TouchForwarder(this));

        // Ponte com a entrada de teclado ----------------------------------
        hiddenInput = new GameInputView(this, this);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xFF000000);
        layout.addView(glView);
        // Added after the GL view, so it sits above it. Its 1x1 pixel size keeps it nearly out of
        // sight.
        layout.addView(hiddenInput, new FrameLayout.LayoutParams(1, 1));

        // Barra do texto (aparece so quando o jogo pede texto) ------------
        float dp = getResources().getDisplayMetrics().density;
        barHeight = Math.round(46 * dp);
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setPadding(Math.round(10 * dp), 0, Math.round(6 * dp), 0);
        GradientDrawable cortina = new GradientDrawable();
        cortina.setColor(0xF2120E0A);
        GradientDrawable borda = new GradientDrawable();
        borda.setColor(0xFFC9A24A);
        LayerDrawable fundoBarra = new LayerDrawable(new Drawable[]{borda, cortina});
        // The border layer fills the whole bar, while the dark layer is inset 1.5 dp (at least 1
        // px) from the top. This leaves a thin border line along the top edge.
        fundoBarra.setLayerInset(1, 0, Math.max(1, Math.round(1.5f * dp)), 0, 0);
        barra.setBackground(fundoBarra);
        barra.setClickable(true);   // toques na barra nao atravessam para o jogo

        headerText = new TextView(this);
        headerText.setTextColor(0xFFE6C36A);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerText.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.setText(Localizer.translate("Texto"));
        barra.addView(headerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inputText = new TextView(this);
        inputText.setTextColor(0xFFFFFFFF);
        inputText.setHintTextColor(0x88FFFFFF);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        inputText.setSingleLine(true);
        inputText.setEllipsize(TextUtils.TruncateAt.START);   // mostra o fim do que se digita
        inputText.setPadding(Math.round(10 * dp), 0, Math.round(10 * dp), 0);
        // Zero width with weight 1 gives the typed text all the space left by the label and the
        // buttons.
        barra.addView(inputText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView btnClose = createButton(Localizer.translate("Fechar"), false, dp);
        // Listener mode 0 belongs to Close, and mode 1 to OK below.
        btnClose.setOnClickListener(new ButtonClickListener(this, 0));
        barra.addView(btnClose);

        View espaco = new Space(this);
        barra.addView(espaco, new LinearLayout.LayoutParams(Math.round(8 * dp), 1));

        okButton = createButton("OK", true, dp);
        okButton.setOnClickListener(new ButtonClickListener(this, 1));
        barra.addView(okButton);

        // Hidden until updateKeyboardLayout decides to show it.
        barra.setVisibility(View.GONE);
        bottomBar = barra;
        // Pinned to the bottom at barHeight, the same value updateKeyboardLayout adds when it
        // lifts the game.
        layout.addView(barra, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight, Gravity.BOTTOM));

        setContentView(layout);

        // From here on, insets changes go to a WindowInsetsListener with mode 1.
        layout.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Saindo de vez depois de carregar o nativo: encerra o processo.
        if (isFinishing() && libraryLoaded) {
            // isFinishing rules out restarts such as rotation. Without the loaded flag, an early
            // return to the launcher leaves the process running.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The flag is set before the pause task is queued, and the task runs behind any music work
        // already waiting on musicExecutor.
        paused = true;
        musicExecutor.execute(new MediaControlTask(2));
        // The engine's sound pause is best effort; a native error is ignored.
        try { nativeSomPausa(true); } catch (Throwable e) {}
    }

    @Override
    public final void onResume() {
        super.onResume();
        paused = false;
        musicExecutor.execute(new MediaControlTask(3));
        try { nativeSomPausa(false); } catch (Throwable e) {}
    }

    @Override
    public final void onWindowFocusChanged(boolean temFoco) {
        super.onWindowFocusChanged(temFoco);
        // Hides the bars again each time focus comes back. The call is skipped when glView was
        // never built, as after an early finish.
        if (temFoco && glView != null) hideSystemBars();
    }

	// Ponte com o motor nativo (libmudragon.so) -----------------------------

    private native float nativeEscala();
    /**
     * Takes the large-screen scale and returns the scale that onCreate then uses.
     */
    private native float nativeEscalaTela(float escala);
    private native float nativeRenderK();
    /**
     * Returns the frame target for a refresh rate in Hz; updateTargetFps compares it with
     * targetFps.
     */
    private native int   nativeFpsAlvo(float taxaTela);
    private native void  nativeIdAparelho(String androidId);

    private native void nativeFrame();
    private native void nativeToque(int x, int y, int acao);
    private native void nativeTecla(int tecla);
    private native void nativeLetra(int codigoUnicode);
    private native void nativeFecharTeclado();
    private native void nativeTelaReal(int largura, int altura, int larguraJogo, int alturaJogo);
    private native void nativeSomPausa(boolean pausado);
    private native void nativeDedoT(int id, int acao, float x, float y, long tempoMs); // toque (multitouch)
    private native void nativeDedo(int id, int acao, float x, float y);
    private native void nativeAreaSegura(float l, float t, float r, float b); // area segura da tela (px do jogo)

}
