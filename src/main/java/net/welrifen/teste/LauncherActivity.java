/*
 * Builds the whole launcher screen in code and then keeps it current from shared state. onCreate
 * picks the language, starts background work on a single-thread executor and on two named threads,
 * and lays out three areas: a left column (logo, version, server pill, event card), a right column
 * (note list and four link buttons) and a footer (status text, progress bar, play button). The
 * ChannelInfo in feed is handed to NewsRefreshTask and read back by refreshStatus and
 * updateEventCard, which rebuild the status pill, event card and note list from it. The updater's
 * downloading flag lets only one integrity check run at a time. updatePlayButton and the dialog
 * builders are how other code changes this screen.
 */
package net.welrifen.teste;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ViewCompatHelper;
import unnamed.WindowCompat;
import unnamed.UrlAllowlistFilter;
import unnamed.NewsRefreshTask;
import unnamed.MultiTask;
import unnamed.IntegrityCheckTask;
import unnamed.LauncherClickListener;
import unnamed.WindowInsetsListener;
import unnamed.NewsDialogClickListener;
import unnamed.SettingsWriter;
import unnamed.ButtonClickListener;
import unnamed.DialogDismisser;
import unnamed.ActionRunnable;
import unnamed.StatusInfo;
import unnamed.GameUpdater;
import unnamed.HttpDownloader;
import unnamed.HostWhitelist;
import unnamed.RefreshTask;
import unnamed.RegistryFile;
import unnamed.FixedHeightLayout;
import unnamed.ProgressBarView;
import unnamed.AnimatedBackgroundView;
import unnamed.Event;
import unnamed.GradientBorderDrawable;
import unnamed.Note;
import unnamed.ChannelInfo;
import unnamed.Localizer;
import unnamed.DownloadUtils;

// tela inicial do launcher: mostra as notas, o estado do servidor e o proximo evento, e confere os arquivos do jogo em segundo plano
public class LauncherActivity extends Activity {

    /**
     * Both are assigned at the start of onCreate and later feed the HTTP user agent, the version
     * label, the GameUpdater constructor and versionSummary, so they have to be set before any of
     * those run.
     */
    public int versionCode;
    public String versionName;

    /**
     * Private store named "welrifen-launcher"; this class reads the keys idioma, codigo_visto,
     * leve_som and perguntar_rede_movel from it.
     */
    public SharedPreferences prefs;
    /**
     * Created once in onCreate and passed to the GameUpdater constructor.
     */
    public HostWhitelist backend;
    /**
     * refreshStatus reads this without a null check, so it must be assigned before refreshStatus
     * is first called; onCreate creates it just before.
     */
    public ChannelInfo feed; // o que esta no ar agora: servidor, jogadores, eventos e notas
    /**
     * Also read by refreshStatus: if the notes are empty and the last request is under 9 s old,
     * the list shows the loading text instead of the failure text. onResume sends a new request
     * only when the last one is more than 60 s old.
     */
    public long lastFeedTime = 0; // quando o feed foi pedido pela ultima vez
    /**
     * Zero means the activity is not paused. onResume resets it to 0, and the first resume after
     * onCreate sees 0, so that resume never triggers the ten-minute recheck.
     */
    public long pausedAt = 0; // quando o app saiu da tela
    public GameUpdater updater; // conferidor dos arquivos do jogo
    public StatusInfo statusInfo;

    public GradientDrawable playBackground; // fundo do botao de jogar; desativado, so recebe um filtro de cor
    /**
     * Every post on this main-thread handler, refreshTask included, is dropped in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RefreshTask refreshTask = new RefreshTask(this); // instancia unica, retirada do handler em onDestroy
    /**
     * Work queued here runs in submission order: MultiTask first, then SettingsWriter when the
     * sound migration queues it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(); // tarefas demoradas fora da tela, uma de cada vez
    public boolean retryApkDownload = false;
    public boolean changelogChecked = false;
    /**
     * Sticky: once a user-initiated check sets it, every later checkForUpdates call passes forced
     * as true, because it is OR-ed with the new request and never cleared in this class.
     */
    public boolean updateForced = false;
    public final ArrayList openDialogs = new ArrayList<>();

    public Typeface bodyFont, boldFont, titleFont, blackFont;

    /**
     * Holds three layers in drawing order: the animated background, the content column, and the
     * settings gear on top.
     */
    public FrameLayout rootLayout;
    public LinearLayout contentLayout;

    public boolean settingsOpening = false;
    public View statusDot;
    public ObjectAnimator statusPulse; // pulso do ponto verde, cancelado a cada refreshStatus
    public TextView serverStatusText;
    public LinearLayout newsList;
    public LinearLayout eventCard;
    public TextView eventTitle;
    public TextView eventTime;
    public TextView playButton;
    public ImageView logoImage;
    public ImageView settingsButton;
    public LinearLayout serverRow;
    public TextView serverInfoText;
    public TextView retryButton;
    public TextView updateText;
    public ProgressBarView progressBar;
    public TextView progressText;

    /**
     * A null URL is ignored. Any failure while starting the viewer, such as no app being able to
     * handle the intent, is only logged and never reaches the caller.
     */
    public final void openUrl(String url) {
        if (url == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            Log.w("welrifen-launcher", "nao abriu " + url + ": " + e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // o jogo ja foi carregado neste processo: agenda reabrir o launcher e encerra o processo
        if (MainActivity.libraryLoaded) {
            // The relaunch intent uses CLEAR_TASK so the launcher comes back as a fresh task.
            // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending relaunch, and
            // the alarm fires 400 ms from now, after the process below has died. If scheduling
            // throws, the error is swallowed and the process still exits, just without coming
            // back.
            try {
                PendingIntent relaunch = PendingIntent.getActivity(this, 1,
                        new Intent(this, LauncherActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null) {
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, relaunch);
                }
            } catch (Throwable ignored) {
            }
            // The activities are finished and the process is then killed. The return stops any of
            // the normal setup below from running in the doomed process.
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // Hard-coded identity. With these values the user agent string built next is
        // "WelriFenMobile/89 (android)".
        versionCode = 89;
        versionName = "0.9.76";
        // userAgent is static and is set here, before the executor task, the feed thread or the
        // updater start any download.
        HttpDownloader.userAgent = "WelriFenMobile/" + versionCode + " (android)";

        backend = new HostWhitelist();

        // Language choice: a stored value of 0, 1 or 2 is kept. Anything else, including the -1
        // default when the key is absent, is derived again. An install that already has the
        // codigo_visto key or the .md directory gets 0. A fresh one follows the system language:
        // "en" gives 1, "es" gives 2, and anything else (for example "fr") gives 0.
        prefs = getSharedPreferences("welrifen-launcher", MODE_PRIVATE);

        // instalacao que ja existia antes da escolha de idioma comeca em portugues
        boolean existingInstall = prefs.contains("codigo_visto")
                || new File(getFilesDir(), ".md").isDirectory();
        int storedLang = prefs.getInt("idioma", -1);
        if (storedLang < 0 || storedLang > 2) {
            if (existingInstall) {
                storedLang = 0;
            } else {
                String sysLang = Locale.getDefault().getLanguage();
                storedLang = "en".equals(sysLang) ? 1 : "es".equals(sysLang) ? 2 : 0;
            }
            // The derived value is saved right away, so a later change of system language does not
            // change an install's language.
            prefs.edit().putInt("idioma", storedLang).apply();
        }
        // Must be set before any Localizer.translate call below, because every label built in this
        // method is translated once, at build time.
        Localizer.language = storedLang;

        final File gameRoot = getFilesDir();

        // First task on the executor, given the files directory and the chosen language. Anything
        // queued later waits for it to finish.
        executor.execute(new MultiTask(gameRoot, storedLang, 0));

        hideSystemUi();

        // Each font falls back if loading fails. The title font falls back to whatever the bold
        // load returned, so if both fail it is the platform sans-serif bold.
        bodyFont = loadFont(R.font.barlow_medium, Typeface.create("sans-serif", Typeface.NORMAL));
        boldFont = loadFont(R.font.barlow_bold, Typeface.create("sans-serif", Typeface.BOLD));
        titleFont = loadFont(R.font.cinzel_bold, boldFont);
        blackFont = loadFont(R.font.cinzel_black, Typeface.create("sans-serif-black", Typeface.NORMAL));

        rootLayout = new FrameLayout(this);
        AnimatedBackgroundView bg = new AnimatedBackgroundView(this);
        rootLayout.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 makes the body take all the height left over after the footer
        // divider and footer are measured.
        contentLayout.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // painel esquerdo: logo, versao, estado do servidor e proximo evento
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER);
        // The left and right columns share the width by weights 36 and 64, so the left column gets
        // 36% of the body width before the right column's margin.
        body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 36));

        logoImage = new ImageView(this);
        logoImage.setImageResource(R.drawable.md_logo);
        logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoImage.setAdjustViewBounds(true);
        logoImage.setContentDescription("MU Dragon");

        // The two ViewCompatHelper outline-shadow calls run only on API 28 and up.
        if (Build.VERSION.SDK_INT >= 28) {
            ViewCompatHelper.setAmbientShadowColor(logoImage);
            ViewCompatHelper.setSpotShadowColor(logoImage);
        }

        // Height 0 with weight 1 lets the logo absorb whatever height is left in the left column,
        // so it shrinks first on short screens while the version, server pill and event card keep
        // their size.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        logoParams.setMargins(dp(14), dp(4), dp(14), dp(6));
        left.addView(logoImage, logoParams);

        TextView versionLabel = createTextView(14, true, 0xFFA9ADB6);
        versionLabel.setGravity(Gravity.CENTER);
        // On a Portuguese UI the result reads like "Versão 0.9.76  ·  89"; only the prefix goes
        // through Localizer.
        versionLabel.setText(Localizer.translate("Versão ") + versionName + "  ·  " + versionCode);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.bottomMargin = dp(8);
        left.addView(versionLabel, versionParams);

        LinearLayout serverCard = new LinearLayout(this);
        serverCard.setOrientation(LinearLayout.HORIZONTAL);
        serverCard.setGravity(Gravity.CENTER_VERTICAL);
        serverCard.setPadding(dp(16), dp(8), dp(16), dp(8));
        serverCard.setBackground(DownloadUtils.createRoundedDrawable(this, 0xB3060203, 0x38E3AD52, 999));

        // refreshStatus casts this view's background to GradientDrawable and recolors it, so the
        // background must stay a GradientDrawable.
        statusDot = new View(this);
        statusDot.setBackground(DownloadUtils.createRoundedDrawable(this, 0xFF777777, 0, 99));
        serverCard.addView(statusDot, new LinearLayout.LayoutParams(dp(9), dp(9)));

        serverStatusText = createTextView(14, false, 0xFFA89B93);
        serverStatusText.setText(Localizer.translate("Conferindo o servidor"));
        LinearLayout.LayoutParams statusTextParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusTextParms.leftMargin = dp(9);
        serverCard.addView(serverStatusText, statusTextParms);

        LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        serverParams.bottomMargin = dp(10);
        left.addView(serverCard, serverParams);

        // o proximo evento ao vivo (horarios em America/Sao_Paulo)
        eventCard = new LinearLayout(this);
        // Built hidden and later shown or hidden only by updateEventCard, depending on whether any
        // event has a valid time.
        eventCard.setOrientation(LinearLayout.VERTICAL);
        eventCard.setGravity(Gravity.CENTER_HORIZONTAL);
        eventCard.setPadding(dp(12), dp(9), dp(12), dp(9));
        eventCard.setBackground(DownloadUtils.createGradientDrawable(this, new int[]{0x945E070C, 0xB80C0406}, 0x80C8161F, 10));

        LinearLayout eventHeader = new LinearLayout(this);
        eventHeader.setGravity(Gravity.CENTER_VERTICAL);
        eventHeader.addView(createIcon(R.drawable.md_ic_ampulheta, 0xFFE3AD52, 13));
        TextView eventKicker = createTextView(12, false, 0xFFE3AD52);
        eventKicker.setText(Localizer.translate("PRÓXIMO EVENTO"));
        eventKicker.setLetterSpacing(0.15f);
        LinearLayout.LayoutParams eventKickerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eventKickerParams.leftMargin = dp(5);
        eventHeader.addView(eventKicker, eventKickerParams);
        eventCard.addView(eventHeader);

        eventTitle = createTextView(17, true, 0xFFECEEF2);
        eventTitle.setTypeface(titleFont);
        eventTitle.setSingleLine(true);
        eventTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams eventTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eventTitleParams.topMargin = dp(4);
        eventCard.addView(eventTitle, eventTitleParams);

        eventTime = createTextView(13.5f, false, 0xFFA89B93);
        LinearLayout.LayoutParams eventTimeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eventTimeParams.topMargin = dp(3);
        eventCard.addView(eventTime, eventTimeParams);

        LinearLayout.LayoutParams evCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        evCardParams.setMargins(dp(10), 0, dp(10), dp(4));
        left.addView(eventCard, evCardParams);
        eventCard.setVisibility(View.INVISIBLE); // escondido, mas reservando o lugar

        // painel direito: notas de atualizacao e links
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        // Weight 64 against the left column's 36; the 14 dp left margin is taken out of this
        // column's share.
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 64);
        rightParams.leftMargin = dp(14);
        body.addView(right, rightParams);

        LinearLayout newsPanel = new LinearLayout(this);
        newsPanel.setOrientation(LinearLayout.VERTICAL);
        newsPanel.setPadding(dp(12), dp(10), dp(12), dp(10));
        newsPanel.setBackground(new GradientBorderDrawable(this, new int[]{0xCC0E0507, 0xB3080304}, 0x38E3AD52, 12));
        // Weight 1 makes the notes panel fill the right column above the fixed 44 dp row of link
        // buttons.
        right.addView(newsPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout newsHeader = new LinearLayout(this);
        newsHeader.setGravity(Gravity.CENTER_VERTICAL);
        // The 40 dp end padding matches the width of the settings gear, which is overlaid on the
        // top-end corner of the screen.
        newsHeader.setPadding(0, 0, dp(40), dp(8));
        newsHeader.addView(createIcon(R.drawable.md_ic_nota, 0xFFFF3A37, 14));
        TextView newsTitle = createTextView(12.6f, false, 0xFFECEEF2);
        newsTitle.setTypeface(titleFont);
        newsTitle.setText(Localizer.translate("NOTAS DE ATUALIZAÇÃO"));
        newsTitle.setLetterSpacing(0.16f);
        LinearLayout.LayoutParams newsTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newsTitleParams.leftMargin = dp(7);
        newsHeader.addView(newsTitle, newsTitleParams);
        newsPanel.addView(newsHeader);

        View newsDivider = new View(this);
        newsDivider.setBackgroundColor(0x38E3AD52);
        // dp(1) is rounded, and Math.max keeps the divider at least one pixel tall even if
        // rounding gives 0.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        dividerParams.bottomMargin = dp(7);
        newsPanel.addView(newsDivider, dividerParams);

        // refreshStatus empties and refills this list from feed.notes every time it runs.
        newsList = new LinearLayout(this);
        newsList.setOrientation(LinearLayout.VERTICAL);
        newsPanel.addView(newsList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout perkRow = new LinearLayout(this);
        perkRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams perkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        perkParams.topMargin = dp(10);
        right.addView(perkRow, perkParams);
        // LauncherClickListener receives an index for each control: 0 to 3 for these buttons, 4
        // for retry, 5 for play and 6 for the gear. Only the first button has no left margin, so
        // the 8 dp gaps fall only between buttons, and only the first uses the primary gradient.
        perkRow.addView(createActionButton(Localizer.translate("Criar conta"), R.drawable.md_ic_conta, 0xFFF6D48A, true, new LauncherClickListener(this, 0)), weightParams(false));
        perkRow.addView(createActionButton(Localizer.translate("Site"), R.drawable.md_ic_globo, 0xFFA9ADB6, false, new LauncherClickListener(this, 1)), weightParams(true));
        perkRow.addView(createActionButton("Discord", R.drawable.md_ic_discord, 0xFFA9ADB6, false, new LauncherClickListener(this, 2)), weightParams(true));
        perkRow.addView(createActionButton("WhatsApp", R.drawable.md_ic_whatsapp, 0xFFA9ADB6, false, new LauncherClickListener(this, 3)), weightParams(true));

        // divisor dourado que some nas duas pontas, separando o rodape
        View footerDivider = new View(this);
        // The same gold goes from fully transparent to opaque and back to transparent, so the line
        // fades out at both ends.
        GradientDrawable goldLine = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00E3AD52, 0xFFE3AD52, 0x00E3AD52});
        footerDivider.setBackground(goldLine);
        LinearLayout.LayoutParams footerDividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        footerDividerParams.topMargin = dp(12);
        contentLayout.addView(footerDivider, footerDividerParams);

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(10);
        contentLayout.addView(footer, footerParams);

        LinearLayout footerText = new LinearLayout(this);
        footerText.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 gives the status column all the footer width not taken by the fixed-width play
        // button.
        LinearLayout.LayoutParams footerTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        footerTextParams.rightMargin = dp(18);
        footer.addView(footerText, footerTextParams);

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.BOTTOM);

        updateText = createTextView(14.4f, false, 0xFFF0EBE6);
        updateText.setSingleLine(true);
        updateText.setEllipsize(TextUtils.TruncateAt.END);
        updateText.setText(Localizer.translate("Conferindo os arquivos do jogo"));
        // Weight 1 keeps progressText at the end of the row, and a long status message gets an
        // ellipsis instead of pushing progressText out.
        statusRow.addView(updateText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        progressText = createTextView(13.8f, true, 0xFFF6D48A);
        statusRow.addView(progressText);

        footerText.addView(statusRow);

        progressBar = new ProgressBarView(this);
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        progressBarParams.topMargin = dp(6);
        progressBarParams.bottomMargin = dp(6);
        footerText.addView(progressBar, progressBarParams);

        serverRow = new LinearLayout(this);
        serverRow.setGravity(Gravity.CENTER_VERTICAL);

        serverInfoText = createTextView(13.2f, false, 0xFFA89B93);
        serverInfoText.setSingleLine(true);
        serverInfoText.setEllipsize(TextUtils.TruncateAt.END);
        serverInfoText.setMinHeight(dp(16));
        serverRow.addView(serverInfoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        retryButton = createTextView(13, true, 0xFFF6D48A);
        retryButton.setPadding(dp(12), dp(5), dp(12), dp(5));
        retryButton.setBackground(DownloadUtils.createRoundedDrawable(this, 0x4D000000, 0x80E3AD52, 8));
        // Hidden until other code shows it. Tapping it sends index 4 to LauncherClickListener.
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new LauncherClickListener(this, 4));
        serverRow.addView(retryButton);

        footerText.addView(serverRow);

        // o botao JOGAR: comeca em "CONFERINDO"; o icone entra em updatePlayButton
        playButton = createTextView(18, true, 0xFFFFFFFF);
        playButton.setGravity(Gravity.CENTER);
        playButton.setMaxLines(1);
        playButton.setPadding(dp(10), 0, dp(10), 0);
        // The button has a fixed width, so autosizing shrinks the label one sp at a time from 18
        // down to 12 until it fits on its single line.
        playButton.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        playButton.setLetterSpacing(0.12f);
        playButton.setTypeface(blackFont);
        playButton.setShadowLayer(DownloadUtils.dpToPx(this, 2), 0, DownloadUtils.dpToPx(this, 1), 0x99000000);
        // Kept in a field because updatePlayButton adds or removes a color filter on this exact
        // drawable to show the disabled state.
        playBackground = DownloadUtils.createGradientDrawable(this, new int[]{0xFFFF4A45, 0xFFC8161F, 0xFF5E070C}, 0xFFE3AD52, 9);
        playButton.setBackground(playBackground);
        playButton.setElevation(DownloadUtils.dpToPx(this, 6));
        playButton.setText("CONFERINDO");
        playButton.setCompoundDrawablePadding(dp(8));
        playButton.setOnClickListener(new LauncherClickListener(this, 5));
        // Fixed at 180 by 56 dp; the footer text column takes the rest of the width.
        footer.addView(playButton, new LinearLayout.LayoutParams(dp(180), dp(56)));

        // engrenagem: abre as configuracoes
        settingsButton = new ImageView(this);
        settingsButton.setImageResource(R.drawable.md_ic_engrenagem);
        settingsButton.setColorFilter(0xFFA9ADB6);
        settingsButton.setScaleType(ImageView.ScaleType.CENTER);
        settingsButton.setContentDescription(Localizer.translate("Configurações"));
        settingsButton.setBackground(DownloadUtils.createRoundedDrawable(this, 0xB3060203, 0x38E3AD52, 10));
        settingsButton.setOnClickListener(new LauncherClickListener(this, 6));
        // Added to rootLayout after contentLayout, so it draws above the content in the top-end
        // corner.
        rootLayout.addView(settingsButton, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END));

        // Window insets go to WindowInsetsListener with index 0.
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, 0));

        setContentView(rootLayout);

        // Staggered entrance at 0, 50, 150 and 250 ms. The event card only has its alpha and
        // offset animated here; it stays invisible until updateEventCard shows it.
        fadeIn(left, 0);
        fadeIn(newsPanel, 50);
        fadeIn(eventCard, 150);
        fadeIn(perkRow, 250);

        // o logo flutua devagar, so quando as animacoes do sistema estao ligadas
        if (ValueAnimator.areAnimatorsEnabled()) {
            // Moves the logo up by 8 dp and back over 6 s, forever, with easing at both ends.
            ObjectAnimator pulse = ObjectAnimator.ofFloat(logoImage, "translationY", 0, -DownloadUtils.dpToPx(this, 8), 0);
            pulse.setDuration(6000);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setInterpolator(new AccelerateDecelerateInterpolator());
            pulse.start();
        }

        // The feed is created and the request time stamped before the thread starts. That way the
        // refreshStatus call just below, which runs within 9 s of the stamp, shows the loading
        // text rather than the failure text when there are no notes yet.
        feed = new ChannelInfo();
        lastFeedTime = System.currentTimeMillis();
        // The first feed request passes true; the requests from onResume pass false and the same
        // feed object.
        new Thread(new NewsRefreshTask(this, feed, true, gameRoot), "md-feed").start();

        // Must run after the views it fills (statusDot, serverStatusText, newsList, the event
        // card) have been created above.
        refreshStatus();

        // checkForUpdates reads this.updater without a null check, so the updater has to exist
        // before the first check below.
        updater = new GameUpdater(this, backend, versionCode, new UrlAllowlistFilter(this));

        // migracao: o APK leve tinha baixado o jogo sem som
        if (prefs.contains("leve_som")) {
            int sound = prefs.getInt("leve_som", -1);
            prefs.edit().remove("leve_som").apply(); // a migracao nao se repete
            // Only a stored value of 0 queues SettingsWriter. It goes on the same executor, so it
            // runs after MultiTask has finished.
            if (sound == 0) {
                executor.execute(new SettingsWriter(gameRoot, 0));
                Log.i("welrifen-launcher", "APK leve: o jogo tinha sido baixado SEM som; agora baixa o som e a musica e liga os dois");
            }
        }

        // Neither deep nor user-initiated, so forced depends only on an earlier sticky
        // updateForced, which is still false at this point.
        checkForUpdates(false, false);

        // Example: at 12:00:15.300, now modulo 60000 is 15300, so the delay is 60050 − 15300 =
        // 44750 ms and the task runs at 12:01:00.050.
        mainHandler.postDelayed(refreshTask, 60_050 - (System.currentTimeMillis() % 60_000)); // o proximo minuto virado no relogio (+50 ms)

        Log.i("welrifen-launcher", "launcher: app " + versionName + " (codigo " + versionCode + "), canal oficial, debug false");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removes refreshTask and any other pending post, so no UI work from this handler runs
        // after destruction.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onPause() {
        super.onPause();
        pausedAt = System.currentTimeMillis();
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideSystemUi();
        long now = System.currentTimeMillis();
        // mais de dez minutos fora: confere os arquivos de novo, se nao houver conferencia em andamento
        if (pausedAt > 0 && now - pausedAt > 600_000 && updater != null && !updater.downloading) {
            checkForUpdates(false, false);
        }
        // Reuses the same feed object and re-stamps lastFeedTime before starting, so quick pause
        // and resume cycles within a minute do not start more requests.
        if (lastFeedTime > 0 && now - lastFeedTime > 60_000) {
            lastFeedTime = System.currentTimeMillis();
            new Thread(new NewsRefreshTask(this, feed, false, getFilesDir()), "md-feed").start();
        }
        pausedAt = 0;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the bars again when the window loses focus, so they are hidden again
        // each time focus comes back.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Width 0 with weight 1 gives every button in the row an equal share. The optional margin goes
     * on the left so the first button sits flush.
     */
    public final LinearLayout.LayoutParams weightParams(boolean withLeftMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (withLeftMargin) {
            params.leftMargin = dp(8);
        }
        return params;
    }

    /**
     * The primary style uses a red gradient and the others use a dark rounded fill. The whole
     * LinearLayout is made clickable, so a tap on the icon or the label reaches the listener.
     */
    public final LinearLayout createActionButton(String text, int iconRes, int iconColor, boolean primary, View.OnClickListener listener) {
        LinearLayout button = new LinearLayout(this);
        button.setGravity(Gravity.CENTER);
        if (primary) {
            button.setBackground(DownloadUtils.createGradientDrawable(this, new int[]{0x75C8161F, 0x8C5E070C}, 0x80E3AD52, 8));
        } else {
            button.setBackground(DownloadUtils.createRoundedDrawable(this, 0xBD060203, 0x38E3AD52, 8));
        }
        button.addView(createIcon(iconRes, iconColor, 16));
        TextView label = createTextView(13.8f, true, 0xFFF0EBE6);
        label.setText(text);
        label.setSingleLine(true);
        label.setLetterSpacing(0.02f);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dp(7);
        button.addView(label, labelParams);
        button.setOnClickListener(listener);
        button.setClickable(true);
        return button;
    }

    /**
     * The icon is square, sizeDp on each side, and the color filter recolors the whole drawable
     * with a single color.
     */
    public final ImageView createIcon(int icRes, int color, float sizeDp) {
        ImageView icon = new ImageView(this);
        icon.setImageResource(icRes);
        icon.setColorFilter(color);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return icon;
    }

    /**
     * Bold text uses boldFont, or a platform sans-serif bold if boldFont has not been
     * loaded. Regular text falls back to the TextView's default typeface. Automatic linking is
     * turned off so note text never becomes clickable links.
     */
    public final TextView createTextView(float sizeSp, boolean bold, int color) {
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            Typeface typeface = this.boldFont;
            if (typeface == null) {
                typeface = Typeface.create("sans-serif", Typeface.BOLD);
            }
            textView.setTypeface(typeface);
        } else {
            if (bodyFont != null) {
                textView.setTypeface(bodyFont);
            }
        }
        textView.setAutoLinkMask(0);
        textView.setLinksClickable(false);
        return textView;
    }

    /**
     * Starts the panel transparent and 6 dp lower, then moves it up into place and fades it in
     * over 600 ms with deceleration, after the given delay.
     */
    public final void fadeIn(LinearLayout panel, long delay) {
        panel.setAlpha(0);
        panel.setTranslationY(DownloadUtils.dpToPx(this, 6));
        panel.animate().alpha(1).translationY(0).setStartDelay(delay).setDuration(600).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * The gravity pushes the dialog buttons to the end of the row and centers them vertically.
     */
    public final LinearLayout createDialogLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(16), dp(10), dp(16), dp(12));
        return layout;
    }

    /**
     * Only children after the first get the 8 dp left margin, so the gaps fall between buttons.
     * Every button is 44 dp tall.
     */
    public final void addWithMargin(LinearLayout parent, TextView child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        if (parent.getChildCount() > 0) {
            params.leftMargin = dp(8);
        }
        parent.addView(child, params);
    }

    /**
     * The primary style reuses the play button's red gradient and gold border with white text; the
     * secondary style is a translucent dark rounded fill.
     */
    public final TextView createButton(String text, boolean primary, View.OnClickListener listener) {
        TextView button = createTextView(14.4f, true, primary ? 0xFFFFFFFF : 0xFFF0EBE6);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(18), 0, dp(18), 0);
        button.setMinHeight(dp(44));
        if (primary) {
            button.setBackground(DownloadUtils.createGradientDrawable(this, new int[]{0xFFFF4A45, 0xFFC8161F, 0xFF5E070C}, 0xFFE3AD52, 9));
        } else {
            button.setBackground(DownloadUtils.createRoundedDrawable(this, 0x4D000000, 0x59A9ADB6, 9));
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The states array is matched in order, so the checked entry must come first. The empty array
     * then acts as the default for the unchecked state.
     */
    public final Switch createSwitch(String text, boolean checked) {
        Switch sw = new Switch(this);
        sw.setText(text);
        sw.setTextColor(0xFFF0EBE6);
        sw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sw.setChecked(checked);
        sw.setMinHeight(dp(44));
        int[][] states = {new int[]{android.R.attr.state_checked}, new int[0]};
        sw.setThumbTintList(new ColorStateList(states, new int[]{0xFFECEEF2, 0xFFA9ADB6}));
        sw.setTrackTintList(new ColorStateList(states, new int[]{0xCCC8161F, 0x40FFFFFF}));
        return sw;
    }

    /**
     * Max 8 gives positions 0 to 8. The value is shifted down by one here and shifted back up by
     * one in createSettingRow, so the level shown runs from 1 to 9.
     */
    public final SeekBar createSeekBar(int value) {
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(8);
        seekBar.setProgress(RegistryFile.clampVolume(value) - 1);
        seekBar.setProgressTintList(ColorStateList.valueOf(0xFFC8161F));
        seekBar.setThumbTintList(ColorStateList.valueOf(0xFFECEEF2));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x40FFFFFF));
        seekBar.setMinimumHeight(dp(40));
        return seekBar;
    }

    /**
     * The level label is stored as the SeekBar's tag, so a listener that only holds the SeekBar
     * can find the label and update it.
     */
    public final LinearLayout createSettingRow(String label, Switch sw, SeekBar seekBar) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(sw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout sliderLine = new LinearLayout(this);
        sliderLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameLabel = createTextView(13.2f, false, 0xFFA89B93);
        nameLabel.setText(label);
        sliderLine.addView(nameLabel, new LinearLayout.LayoutParams(dp(70), ViewGroup.LayoutParams.WRAP_CONTENT));
        sliderLine.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView levelLabel = createTextView(14, true, 0xFFF6D48A);
        levelLabel.setText(String.valueOf(seekBar.getProgress() + 1));
        sliderLine.addView(levelLabel, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar.setTag(levelLabel);
        box.addView(sliderLine);
        return box;
    }

    /**
     * On API 30 and up the window stops fitting system windows and both bar types are hidden
     * through the insets controller. Older versions set legacy visibility flags on the decor view
     * instead. Any exception is swallowed, because this also runs on every resume and focus gain.
     */
    public final void hideSystemUi() {
        try {
            ViewCompatHelper.enableShortEdgeCutout(getWindow().getAttributes());
            if (Build.VERSION.SDK_INT >= 30) {
                WindowCompat.disableFitSystemWindows(getWindow());
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    WindowCompat.setSystemBarsBehavior(controller);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Throwable e) {
        }
    }

    // mostra o proximo evento do dia (horarios em America/Sao_Paulo) ou esconde o cartao
    public final void updateEventCard() {
        // Example: with São Paulo time 20:00 (1200 minutes) and an event whose times are "10:00,
        // 21:30", the waits are 1320 and 90 minutes. The best is 21:30 with 90, and the card reads
        // "às 21:30  ·  em 1 h 30 min".
        if (feed != null && eventCard != null) {
            long now = System.currentTimeMillis();
            ArrayList events = feed.events;
            int size = events.size();
            Object[] next = null; // {nome, "hh:mm", minutos ate la}
            int index = 0;
            while (index < size) {
                Event event = (Event) events.get(index);
                index++;
                String times = event.schedule;
                ZonedDateTime time = Instant.ofEpochMilli(now).atZone(ZoneId.of("America/Sao_Paulo"));
                int nowMinutes = time.getHour() * 60 + time.getMinute();
                if (times == null) {
                    times = "";
                }
                int[] best = null; // {minuto do dia, minutos ate la}
                for (String part : times.split(",")) {
                    // Accepts one or two hour digits and exactly two minute digits, with optional
                    // spaces around them. Parts that fail to match, such as "7:5" or an empty
                    // string, are skipped.
                    Matcher matcher = Pattern.compile("^\\s*(\\d{1,2}):(\\d{2})\\s*$").matcher(part);
                    if (matcher.find()) {
                        int minuteOfDay = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
                        // Results of 1440 or more are dropped; for example "24:00" gives 1440. A
                        // time earlier than now is wrapped to the same time tomorrow.
                        if (minuteOfDay < 1440) {
                            int wait = minuteOfDay - nowMinutes;
                            if (wait < 0) {
                                wait += 1440;
                            }
                            if (best == null || wait < best[1]) {
                                best = new int[]{minuteOfDay, wait};
                            }
                        }
                    }
                }
                // The comparison is strict, so when two events start at the same time the one
                // listed first is kept.
                if (best != null && (next == null || best[1] < (Integer) next[2])) {
                    next = new Object[]{event.name,
                            String.format(Locale.ROOT, "%02d:%02d", best[0] / 60, best[0] % 60), best[1]};
                }
            }
            // With no events, or no valid time in any of them, the card is hidden but keeps its
            // place in the layout.
            if (next == null) {
                eventCard.setVisibility(View.INVISIBLE);
                return;
            }
            int minutes = (Integer) next[2];
            String when;
            // A wait of 0 means the event starts within the current minute. Under 60 the wait is
            // shown in minutes only; otherwise as hours plus zero-padded minutes, so 125 gives "em
            // 2 h 05 min".
            if (minutes == 0) {
                when = Localizer.translate("começando agora");
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(Localizer.translate("em "));
                if (minutes < 60) {
                    builder.append(minutes);
                } else {
                    builder.append(minutes / 60);
                    builder.append(" h ");
                    builder.append(String.format(Locale.ROOT, "%02d", minutes % 60));
                }
                when = builder.append(" min").toString();
            }
            eventTitle.setText((String) next[0]);
            eventTime.setText("às " + next[1] + "  ·  " + when);
            eventCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles three server states from feed.online: null means unknown (grey), true means online
     * (green, pulsing) and false means offline (red). After the status it rebuilds the event card
     * and the note list, so one call refreshes the whole feed area.
     */
    public final void refreshStatus() {
        GradientDrawable statusDotDrawable = (GradientDrawable) statusDot.getBackground();
        // Any running property animation on the dot, the online pulse included, is cancelled and
        // its alpha set back to fully opaque before the new state is applied.
        statusDot.animate().cancel();
        if (statusPulse != null) statusPulse.cancel();
        statusDot.setAlpha(1);
        if (feed.online == null) {
            statusDotDrawable.setColor(0xFF777777);
            serverStatusText.setTextColor(0xFFA89B93);
            serverStatusText.setText(Localizer.translate("Conferindo o servidor"));
        } else if (feed.online.booleanValue()) {
            statusDotDrawable.setColor(0xFF4ADE80);
            serverStatusText.setTextColor(0xFFF0EBE6);
            String serverText = Localizer.translate("Servidor online");
            if (feed.playing != null) {
                // The player count is appended only when known. For example, 1 gives "Servidor
                // online  ·  1 jogador", and 3 uses the plural label.
                serverText = serverText + "  ·  " + feed.playing + Localizer.translate(feed.playing.intValue() == 1 ? " jogador" : " jogadores");
            }
            serverStatusText.setText(serverText);
            if (ValueAnimator.areAnimatorsEnabled()) {
                ObjectAnimator pulse = ObjectAnimator.ofFloat(statusDot, "alpha", 1f, 0.35f, 1f);
                pulse.setDuration(2400);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.start();
                statusPulse = pulse;
            }
        } else {
            statusDotDrawable.setColor(0xFFF05252);
            serverStatusText.setTextColor(0xFFF0EBE6);
            serverStatusText.setText(Localizer.translate("Servidor offline"));
        }
        updateEventCard();
        newsList.removeAllViews();
        // With no notes a single centered message is shown and the method returns early, so no
        // cards are built.
        if (feed.notes.isEmpty()) {
            TextView empty = createTextView(14, false, 0xFFA89B93);
            boolean loading = lastFeedTime > 0 && System.currentTimeMillis() - lastFeedTime < 9_000; // o feed acabou de ser pedido
            empty.setText(Localizer.translate(loading ? "Carregando as notas..." : "Não foi possível carregar as notas agora."));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(18), 0, dp(18));
            newsList.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        int index = 0;
        for (Object item : feed.notes) {
            Note note = (Note) item;
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(10), dp(9), dp(10), dp(9));
            card.setBackground(DownloadUtils.createRoundedDrawable(this, 0x59000000, 0, 9));

            TextView dateLabel = createTextView(12.6f, true, 0xFFFFFFFF);
            // The date badge shows whatever ChannelInfo.extractDayMonth returns for the note's
            // date string.
            dateLabel.setText(ChannelInfo.extractDayMonth(note.date));
            dateLabel.setPadding(dp(7), dp(4), dp(7), dp(4));
            dateLabel.setBackground(DownloadUtils.createGradientDrawable(this, new int[]{0xFFFF3A37, 0xFFC8161F, 0xFF5E070C}, 0, 6));
            card.addView(dateLabel);

            TextView textLabel = createTextView(15, false, 0xFFF0EBE6);
            // tira a data do fim do titulo, que ja aparece no selo
            String cleaned = note.title != null ? note.title.replaceAll("\\s*[—–-]\\s*\\d{2}/\\d{2}/\\d{4}\\s*$", "") : "";
            textLabel.setText(cleaned);
            textLabel.setSingleLine(true);
            textLabel.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = dp(10);
            textParams.rightMargin = dp(8);
            card.addView(textLabel, textParams);

            TextView more = createTextView(13.2f, false, 0xFFE3AD52);
            more.setText(Localizer.translate("Ler →"));
            card.addView(more);

            // Tapping anywhere on the card hands this note to NewsDialogClickListener with index
            // 0.
            card.setOnClickListener(new NewsDialogClickListener(this, note, 0));

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index > 0) {
                cardParams.topMargin = dp(6);
            }
            newsList.addView(card, cardParams);
            // Cards fade in one after another at 100, 180, 260 ms and so on, and every card after
            // the first gets a 6 dp top gap.
            fadeIn(card, (index * 80L) + 100);
            index++;
        }
    }

    /**
     * The panel height is capped at the smaller of 440 dp and the screen height minus 28 dp. For
     * example, a screen 720 px tall at density 2 gives min(880, 664) = 664 px. The width is the
     * smaller of widthDp and the screen width minus 32 dp. The content scrolls between two
     * dividers, and the caller's button row is added last.
     */
    public final Dialog createDialog(String title, View content, LinearLayout buttons, float widthDp) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxHeight = Math.min(dp(440), metrics.heightPixels - dp(28));
        FixedHeightLayout panel = new FixedHeightLayout(this, maxHeight);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(new GradientBorderDrawable(this, new int[]{0xFF170608, 0xFF0B0304}, 0x52D9A54A, 14));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(10), dp(8), dp(10));
        TextView titleLabel = createTextView(17, true, 0xFFECEEF2);
        titleLabel.setTypeface(titleFont);
        titleLabel.setText(title);
        titleLabel.setSingleLine(true);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView closeButton = new ImageView(this);
        closeButton.setImageResource(R.drawable.md_ic_fechar);
        closeButton.setColorFilter(0xFFA89B93);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setContentDescription(Localizer.translate("Fechar"));
        // The close icon dismisses through ButtonClickListener with index 2. This dialog exists
        // already, so no holder array is needed here.
        closeButton.setOnClickListener(new ButtonClickListener(dialog, 2));
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        panel.addView(header);

        View topDivider = new View(this);
        topDivider.setBackgroundColor(0x38E3AD52);
        panel.addView(topDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        scroll.setPadding(dp(16), dp(12), dp(16), dp(12));
        scroll.setClipToPadding(false);
        // Height 0 with weight 1 lets the scroll area take whatever the capped panel height leaves
        // after the header, the dividers and the buttons.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        View bottomDivider = new View(this);
        bottomDivider.setBackgroundColor(0x38E3AD52);
        panel.addView(bottomDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        panel.addView(buttons);
        dialog.setContentView(panel);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's own rounded border drawable show at
            // the corners. The dialog has its own window, so on API 30 and up its bars are hidden
            // separately from the activity's.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setDimAmount(0.62f);
            DisplayMetrics windowMetrics = getResources().getDisplayMetrics();
            window.setLayout(Math.min(dp(widthDp), windowMetrics.widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT >= 30) {
                WindowCompat.disableFitSystemWindows(window);
                if (window.getInsetsController() != null) {
                    window.getInsetsController()
                            .hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    WindowCompat.setSystemBarsBehavior(window.getInsetsController());
                }
            }
        }
        return dialog;
    }

    /**
     * The listeners are created before the Dialog exists, so they get a one-element array that is
     * filled right after createDialog. A null positiveText gives a single "Fechar" button;
     * otherwise the dismiss button reads "Agora não" and the positive button shows positiveText
     * untranslated and is wired to action.
     */
    public final void showInfoDialog(String title, String message, String positiveText, ActionRunnable action) {
        TextView content = createTextView(14.4f, false, 0xFFF0EBE6);
        content.setText(message);
        content.setLineSpacing(DownloadUtils.dpToPx(this, 3), 1);
        LinearLayout btns = createDialogLayout();
        final Dialog[] dialogHolder = new Dialog[1];
        addWithMargin(btns, createButton(Localizer.translate(positiveText != null ? "Agora não" : "Fechar"), false, new DialogDismisser(dialogHolder, 2)));
        if (positiveText != null) {
            addWithMargin(btns, createButton(positiveText, true, new NewsDialogClickListener(dialogHolder, action, 1)));
        }
        Dialog dialog = createDialog(title, content, btns, 470);
        dialogHolder[0] = dialog;
        dialog.show();
    }

    /**
     * Rounds the float from DownloadUtils.dpToPx to the nearest whole pixel, so a result of 24.75
     * becomes 25.
     */
    public final int dp(float value) {
        return Math.round(DownloadUtils.dpToPx(this, value));
    }

    /**
     * A missing or broken font resource only logs a warning and returns the given fallback.
     */
    public final Typeface loadFont(int fontRes, Typeface fallback) {
        try {
            return getResources().getFont(fontRes);
        } catch (Throwable e) {
            Log.w("welrifen-launcher", "fonte: " + e); // nao trava o launcher por uma fonte
            return fallback;
        }
    }

    // inicia a conferencia dos arquivos numa thread propria, se nenhuma estiver rodando
    public final void checkForUpdates(boolean deep, boolean userInitiated) {
        // The mobile-data preference defaults to true when the key has never been written.
        retryApkDownload = false;
        // updateForced is updated before the busy test, so a user request made while a check is
        // running still makes later checks forced.
        boolean forced = updateForced = userInitiated || updateForced;
        boolean askMobileData = prefs.getBoolean("perguntar_rede_movel", true);
        // downloading is set on the calling thread before the worker thread starts, so a second
        // call right after returns at once. No new check starts until something sets the flag back
        // to false.
        if (updater.downloading) {
            return;
        }
        updater.downloading = true;
        new Thread(new IntegrityCheckTask(updater, deep, forced, askMobileData), "md-atualizador").start();
    }

    /**
     * Example: "App 0.9.76 (código 89)". When the updater exists and has a lastUpdated value,
     * the check time is appended after a dot separator.
     */
    public final String versionSummary() {
        String lastCheckedAt;
        if (updater != null) {
            lastCheckedAt = updater.lastUpdated;
        } else {
            lastCheckedAt = null;
        }
        return new StringBuilder("App ").append(versionName).append(Localizer.translate(" (código ")).append(versionCode).append(")")
                .append(lastCheckedAt != null ? Localizer.translate("  ·  dados conferidos em ") + lastCheckedAt : "").toString();
    }

    /**
     * The label is compared before it is translated, so callers pass the Portuguese key "JOGAR" to
     * get the play icon. The icon is mutated before tinting so the tint stays on this copy, and it
     * is placed at the start side.
     */
    public final void updatePlayButton(String label, boolean enabled) {
        playButton.setText(Localizer.translate(label));
        if ("JOGAR".equals(label)) {
            Drawable icon = getDrawable(R.drawable.md_ic_play);
            if (icon != null) {
                icon = icon.mutate();
                icon.setBounds(0, 0, dp(16), dp(16));
                icon.setTint(0xFFFFFFFF);
            }
            playButton.setCompoundDrawablesRelative(icon, null, null, null);
        } else {
            playButton.setCompoundDrawablesRelative(null, null, null, null);
        }
        // Enabling clears the filter on the shared background drawable and restores full opacity
        // and the 6 dp elevation.
        playButton.setEnabled(enabled);
        if (enabled) {
            playBackground.setColorFilter(null);
            playButton.setAlpha(1);
            playButton.setElevation(DownloadUtils.dpToPx(this, 6));
            return;
        }
        // desativado: fundo dessaturado e escurecido
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.4f);
        // After the saturation drops to 0.4, this matrix scales red, green and blue by 0.6 and
        // leaves alpha alone, so a channel value of 200 becomes 120. Together with 0.85 view alpha
        // and no elevation, the disabled button looks flat and dim.
        matrix.postConcat(new ColorMatrix(new float[]{0.6f, 0, 0, 0, 0, 0, 0.6f, 0, 0, 0, 0, 0, 0.6f, 0, 0, 0, 0, 0, 1, 0}));
        playBackground.setColorFilter(new ColorMatrixColorFilter(matrix));
        playButton.setAlpha(0.85f);
        playButton.setElevation(0);
    }
}
