/*
 * Drives LauncherActivity under Robolectric against a local web server that serves a temporary
 * folder. The tests cover the JOGAR button, the settings dialog, language choice, the sound
 * migration, links, resume rechecks and the restart after the game. Each test starts from setUp,
 * which resets static flags on DownloadUtils, Localizer and MainActivity and serves an update.json
 * that lists no files. It then opens the launcher through open(), which waits for the first feed
 * and file check and drains the executor. Results are read back from registro.ini, the
 * "welrifen-launcher" preferences and the server's request log.
 */
package net.welrifen.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.WebServer;
import unnamed.DownloadUtils;
import unnamed.Localizer;

/** JOGAR, the settings dialog, the language and the launcher's lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class PlaySettingsTest {
    /**
     * Section header that every registro.ini written by these tests begins with. The key=value
     * lines are appended below it.
     */
    private static final String CONFIG = "[SOFTWARE\\WelriFen\\Main52Teste\\Config]\n";

    /**
     * A new folder for each test, so files served by one test never reach the next.
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    private WebServer web;
    private Context app;

    @Before
    public void setUp() throws Exception {
        Harness.roomyStorage();
        // True lets JOGAR past the signature warning. The first test sets it to null to get that
        // warning.
        DownloadUtils.integrityOk = true;
        Localizer.language = 0;
        // These statics outlive a test. With libraryLoaded true the launcher schedules its restart
        // and finishes (see the last test), so it is cleared here and again in tearDown.
        MainActivity.libraryLoaded = false;
        MainActivity.atual = null;
        app = RuntimeEnvironment.getApplication();
        // update.json with no files: the check compares the bundled base only, and the launcher
        // ends it on "Tudo em dia" (JOGAR).
        serve("launcher.example/updates/update.json", "{\"algo\": \"sha256\", \"files\": []}");
        // Started only after update.json has been written into the folder it serves.
        web = WebServer.start(site.getRoot());
    }

    @After
    public void tearDown() {
        web.stop();
        MainActivity.libraryLoaded = false;
    }

    // ---- JOGAR ----

    @Test
    public void playWithoutTheOfficialSignatureWarnsAndClosingEndsTheLauncher() throws Exception {
        // Null here makes JOGAR show the "App não oficial" dialog instead of starting the game.
        DownloadUtils.integrityOk = null;
        LauncherActivity a = open().get();
        a.playButton.performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(Harness.find(decor(warning), "App não oficial"));
        assertNull(shadowOf(a).getNextStartedActivity());
        Harness.find(decor(warning), "Fechar").performClick();
        Harness.idle(); // a dialog's dismiss listener runs from the main looper
        assertTrue(a.isFinishing());
    }

    @Test
    public void playOnACompleteInstallWritesTheLanguageAndStartsTheGame() throws Exception {
        prefs().edit().putInt("idioma", 1).commit();
        LauncherActivity a = open().get();
        assertEquals("PLAY", a.playButton.getText().toString());
        // The registry is deleted first, so finding MD_MobIdioma=1 proves the click itself wrote
        // it.
        assertTrue(registry().delete());
        a.playButton.performClick();
        assertTrue(ini().contains("MD_MobIdioma=1\n"));
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("md_do_launcher", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void playOnAnIncompleteInstallRerunsTheCheck() throws Exception {
        LauncherActivity a = open().get();
        // The package is marked incomplete only after launch, so the first check passed. JOGAR
        // must then fetch update.json exactly once more and start nothing.
        write(".md/pacote.json", "{\"completo\": false}");
        int checks = count("/updates/update.json");
        a.playButton.performClick();
        // Since 0 is passed, settle waits only for the file check and not for a new feed.
        Harness.settle(a, 0);
        assertEquals(checks + 1, count("/updates/update.json"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    // ---- the gear ----

    @Test
    public void gearOpensOneSettingsDialogShowingTheRegistryAndTheInfoLine() throws Exception {
        // VolumeLevel 0 means sound off, with its level kept in MD_MobSomAntes. MusicOnOff 0 means
        // music off, with its level in MD_MusicVolume.
        write(".md/registro.ini", CONFIG + "VolumeLevel=0\nMD_MobSomAntes=7\nMusicOnOff=0\nMD_MusicVolume=3\n");
        LauncherActivity a = open().get();
        a.updater.lightInstall = true;
        // Together with the click in openSettings this makes two taps, yet openDialogs holds one
        // dialog.
        a.settingsButton.performClick(); // a second tap before the first dialog is built is ignored
        Dialog d = openSettings(a);
        assertEquals(1, a.openDialogs.size());
        View v = decor(d);
        assertNotNull(Harness.find(v, "Configurações"));
        Switch sound = (Switch) Harness.find(v, "Som (efeitos)");
        Switch music = (Switch) Harness.find(v, "Música");
        Switch ask = (Switch) Harness.find(v, "Perguntar antes de baixar pela rede móvel (acima de 20 MB)");
        for (Switch s : new Switch[]{sound, music, ask}) { // the app theme gives each switch its drawables
            assertNotNull(s.getThumbDrawable());
            assertNotNull(s.getTrackDrawable());
        }
        assertFalse(sound.isChecked());
        // Bars show the stored value minus one: MD_MobSomAntes 7 gives progress 6, and
        // MD_MusicVolume 3 gives progress 2 below. The bar is disabled while its switch is off.
        assertEquals(6, bar(sound).getProgress()); // VolumeLevel 0: the bar shows MD_MobSomAntes 7
        assertFalse(bar(sound).isEnabled());
        assertFalse(music.isChecked());
        assertEquals(2, bar(music).getProgress());
        assertNotNull(Harness.find(v, a.versionSummary() + "  ·  APK leve"));
        Harness.find(v, "Pronto").performClick();
        Harness.idle();
        assertFalse(d.isShowing());
        assertTrue(a.openDialogs.isEmpty());
    }

    @Test
    public void soundAndMusicAreSavedOnToggleOnReleaseAndOnClosing() throws Exception {
        LauncherActivity a = open().get();
        View v = decor(openSettings(a));
        Switch sound = (Switch) Harness.find(v, "Som (efeitos)");
        // With no registro.ini the sound switch starts on. Clicking it turns it off: VolumeLevel
        // becomes 0, the level 5 stays in MD_MobSomAntes, and the bar is disabled.
        sound.performClick();
        drain(a);
        assertTrue(ini().contains("MD_MobSomAntes=5\n"));
        assertTrue(ini().contains("VolumeLevel=0\n"));
        assertFalse(bar(sound).isEnabled());

        SeekBar music = bar((Switch) Harness.find(v, "Música"));
        // Progress 2 is labelled "3" through the TextView kept in the bar's tag, following the
        // minus-one rule.
        music.setProgress(2);
        assertEquals("3", ((TextView) music.getTag()).getText().toString());
        // setProgress does not fire onStopTrackingTouch, so the release is simulated here. A
        // release saves the value.
        shadowOf(music).getOnSeekBarChangeListener().onStopTrackingTouch(music);
        drain(a);
        assertTrue(ini().contains("MD_MusicVolume=3\n"));

        // Sound is still off, so Pronto saves progress 8 as MD_MobSomAntes 9 and leaves
        // VolumeLevel at 0. Music was never switched off, so MusicOnOff stays 1.
        bar(sound).setProgress(8);
        Harness.find(v, "Pronto").performClick();
        drain(a);
        assertTrue(ini().contains("MD_MobSomAntes=9\n"));
        assertTrue(ini().contains("VolumeLevel=0\n"));
        assertTrue(ini().contains("MusicOnOff=1\n"));
    }

    @Test
    public void mobileDataQuestionIsSavedInPrefs() throws Exception {
        LauncherActivity a = open().get();
        // The question defaults to on. Clicking it writes false under "perguntar_rede_movel".
        Switch ask = (Switch) Harness.find(decor(openSettings(a)), "Perguntar antes de baixar pela rede móvel (acima de 20 MB)");
        assertTrue(ask.isChecked());
        ask.performClick();
        assertFalse(prefs().getBoolean("perguntar_rede_movel", true));
    }

    @Test
    public void aNewLanguageIsSavedAndTheScreenRebuiltInIt() throws Exception {
        ActivityController<LauncherActivity> c = open();
        LauncherActivity a = c.get();
        Dialog d = openSettings(a);
        // Picking a language dismisses the dialog, saves its index (English is 1) and recreates
        // the activity.
        Harness.find(decor(d), "English").performClick();
        Harness.idle(); // the dismiss listener and the recreate run from the main looper
        assertFalse(d.isShowing());
        assertEquals(1, prefs().getInt("idioma", -1));
        // After the recreate the controller hands out the new instance, not a.
        LauncherActivity rebuilt = c.get();
        assertTrue(rebuilt != a);
        Harness.settle(rebuilt, 0);
        // Both the old and the new activity are drained before registro.ini is read.
        drain(a);
        drain(rebuilt);
        assertTrue(ini().contains("MD_MobIdioma=1\n"));
        assertNotNull(Harness.find(rebuilt.rootLayout, "Create account"));
        assertEquals("PLAY", rebuilt.playButton.getText().toString());
        // English files came with the bundled base: no note in English.
        assertNull(Harness.find(decor(openSettings(rebuilt)), "The game stays in Portuguese until this language's update arrives."));
    }

    @Test
    public void spanishWithoutItsFilesShowsTheNote() throws Exception {
        prefs().edit().putInt("idioma", 2).commit();
        LauncherActivity a = open().get();
        View v = decor(openSettings(a));
        assertNotNull(Harness.find(v, "El juego sigue en portugués hasta que llegue la actualización de este idioma."));
        assertNotNull(Harness.find(v, "Listo"));
    }

    @Test
    public void checkAllFilesRunsADeepCheckThatRepairsAnUnchangedLookingFile() throws Exception {
        LauncherActivity a = open().get();
        // A file from the bundled base that the deep check must restore.
        File controls = new File(a.getFilesDir(), "Data/Local/MobileControles.ini");
        byte[] good = Files.readAllBytes(controls.toPath());
        long stamp = controls.lastModified();
        byte[] bad = good.clone();
        // Flipping one bit keeps the length unchanged.
        bad[0] ^= 1;
        Files.write(controls.toPath(), bad);
        // Putting the old timestamp back leaves size and time as before, so only a content check
        // finds the change.
        assertTrue(controls.setLastModified(stamp));
        Dialog d = openSettings(a);
        Harness.find(decor(d), "Conferir todos os arquivos").performClick();
        // The dialog closes as soon as the deep check is started, before the check finishes.
        assertFalse(d.isShowing());
        Harness.settle(a, 0);
        assertEquals(new String(good, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(controls.toPath()), StandardCharsets.UTF_8));
    }

    // ---- first start and lifecycle ----

    @Test
    @Config(qualifiers = "es")
    public void aFreshInstallFollowsTheSystemLanguage() throws Exception {
        LauncherActivity a = open().get();
        // On a fresh install the system locale "es" is mapped to index 2. Across these tests 0 is
        // Portuguese, 1 English and 2 Spanish.
        assertEquals(2, prefs().getInt("idioma", -1));
        assertTrue(ini().contains("MD_MobIdioma=2\n"));
        assertNotNull(Harness.find(a.rootLayout, "Crear cuenta"));
    }

    @Test
    @Config(qualifiers = "en")
    public void anExistingInstallStaysInPortuguese() throws Exception {
        // An existing .md folder marks an install that already exists, so the English locale is
        // ignored and index 0 is kept.
        assertTrue(new File(app.getFilesDir(), ".md").mkdirs());
        LauncherActivity a = open().get();
        assertEquals(0, prefs().getInt("idioma", -1));
        assertNotNull(Harness.find(a.rootLayout, "Criar conta"));
    }

    @Test
    public void theLightApkSoundMigrationRunsOnce() throws Exception {
        write(".md/registro.ini", CONFIG + "VolumeLevel=0\nMD_MobSomAntes=7\nMusicOnOff=0\n");
        // The leve_som pref triggers the migration. VolumeLevel takes the level from
        // MD_MobSomAntes (7), music is switched on, and the pref is removed.
        prefs().edit().putInt("leve_som", 0).commit();
        LauncherActivity a = open().get();
        assertFalse(prefs().contains("leve_som"));
        assertTrue(ini().contains("VolumeLevel=7\n"));
        assertTrue(ini().contains("MusicOnOff=1\n"));
        a.finish();
        // The same file is written again, but without the pref the second launch leaves it as
        // written.
        write(".md/registro.ini", CONFIG + "VolumeLevel=0\nMD_MobSomAntes=7\nMusicOnOff=0\n");
        open();
        assertTrue(ini().contains("VolumeLevel=0\n"));
        assertTrue(ini().contains("MusicOnOff=0\n"));
    }

    @Test
    public void accountAndSiteLinksOpenTheirPages() throws Exception {
        LauncherActivity a = open().get();
        ((View) Harness.find(a.rootLayout, "Criar conta").getParent()).performClick();
        assertEquals("https://jogo.example/register.php", shadowOf(a).getNextStartedActivity().getDataString());
        ((View) Harness.find(a.rootLayout, "Site").getParent()).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://jogo.example/", site.getDataString());
    }

    @Test
    public void aResumeRechecksTheFilesOnlyAfterTenMinutesAway() throws Exception {
        ActivityController<LauncherActivity> c = open();
        LauncherActivity a = c.get();
        int checks = count("/updates/update.json");
        c.pause();
        // pausedAt is moved 9 minutes back, under ten, so the resume starts no check. The next
        // pause resets pausedAt, so the second shift makes 11 minutes.
        a.pausedAt -= 9 * 60_000;
        c.resume();
        assertFalse(a.updater.downloading);
        c.pause();
        a.pausedAt -= 11 * 60_000;
        c.resume();
        Harness.settle(a, 0);
        // Exactly one more fetch shows that the 9-minute resume fetched nothing.
        assertEquals(checks + 1, count("/updates/update.json"));
    }

    @Test
    public void aResumeRefetchesTheFeedOnlyAfterAMinute() throws Exception {
        // An empty news list keeps the feed fetch cheap and its result fixed.
        serve("launcher.example/api/news/list.php", "{\"data\": []}");
        ActivityController<LauncherActivity> c = open();
        LauncherActivity a = c.get();
        int feeds = count("/api/news/list.php");
        c.pause().resume();
        assertEquals(feeds, count("/api/news/list.php"));
        c.pause();
        // 61 s is just over the one-minute limit. The first resume, with no shift, fetched
        // nothing.
        a.lastFeedTime -= 61_000;
        // Taken before resume, so settle waits for the feed fetched by this resume and not for an
        // older one.
        long t = System.currentTimeMillis();
        c.resume();
        Harness.settle(a, t);
        assertEquals(feeds + 1, count("/api/news/list.php"));
    }

    @Test
    public void afterTheGameRanTheLauncherSchedulesItsRestartAndEnds() throws Exception {
        MainActivity.libraryLoaded = true;
        // Built directly, not through Harness.launch, because updater stays null here and settle
        // would fail on it.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertNull(a.updater);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The restart alarm is due within 400 ms of now.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 400);
        Intent again = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        // Exactly these two flags: the restart opens the launcher in a new task with the old task
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());
    }

    // ---- helpers ----

    private ActivityController<LauncherActivity> open() throws Exception {
        ActivityController<LauncherActivity> c = Harness.launch();
        // Executor work started by launch, such as language and migration writes, is finished
        // before a test reads files.
        drain(c.get());
        return c;
    }

    /** Waits for the launcher's executor (registro.ini writes) and runs what it posted. */
    private static void drain(LauncherActivity a) throws Exception {
        Harness.idle();
        // The empty task's get() returns only after the executor has run it. The idle before and
        // after runs what was posted on either side.
        a.executor.submit(() -> { }).get();
        Harness.idle();
    }

    private static Dialog openSettings(LauncherActivity a) throws Exception {
        a.settingsButton.performClick();
        drain(a);
        // The dialog is read only after the drain, because it is built from work that the click
        // posts.
        return ShadowDialog.getLatestDialog();
    }

    private static View decor(Dialog d) {
        return d.getWindow().getDecorView();
    }

    private static SeekBar bar(Switch s) {
        // Path to a switch's bar: the switch's parent row, its second child, then that child's
        // second child. The cast fails if the layout changes.
        return (SeekBar) ((ViewGroup) ((ViewGroup) s.getParent()).getChildAt(1)).getChildAt(1);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the same file the launcher keeps idioma and leve_som in.
        return app.getSharedPreferences("welrifen-launcher", 0);
    }

    private File registry() {
        return new File(app.getFilesDir(), ".md/registro.ini");
    }

    private String ini() throws Exception {
        // ISO-8859-1 maps every byte to one char, so contains() works on any content.
        return new String(Files.readAllBytes(registry().toPath()), StandardCharsets.ISO_8859_1);
    }

    private void write(String path, String text) throws Exception {
        File f = new File(app.getFilesDir(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(String path, String text) throws Exception {
        File f = new File(site.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private int count(String path) {
        int n = 0;
        // Each request is logged as "host path". Only paths that start with the given one on
        // launcher.example are counted.
        for (String r : web.requests) if (r.startsWith("launcher.example " + path)) n++;
        return n;
    }
}
