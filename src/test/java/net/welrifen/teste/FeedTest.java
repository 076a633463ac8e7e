/*
 * Checks the launcher's feed panel: news cards, server status, the next event, link buttons and
 * the cached feed. Each test writes JSON bodies under a launcher.example folder of a temporary
 * site, launch starts WebServer and the activity, and the asserts read views and started intents
 * back from LauncherActivity. refetch forces a new fetch by pausing, backdating lastFeedTime past
 * a minute and resuming, so serve can change a body between fetches. setUp resets shared static
 * flags; tearDown stops the server only when a test started one.
 */
package net.welrifen.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebServer;
import unnamed.Localizer;

/** The launcher's feed (notes, server status, next event, links, cache) fed by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class FeedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File site;
    private WebServer web;
    /**
     * Kept so refetch can pause and resume the same activity, and the cache test can destroy it
     * between languages.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity a;

    @Before
    public void setUp() throws Exception {
        Localizer.language = 0;
        MainActivity.libraryLoaded = false;
        site = tmp.newFolder("site");
        Harness.copySite(site);
        Harness.roomyStorage();
    }

    @After
    public void tearDown() {
        if (web != null) web.stop();
    }

    @Test
    public void updateNotesBecomeCardsThatOpenTheNoteDialog() throws Exception {
        // Cards follow the title, not the category: "Semana dupla" is dropped while the Geral note
        // titled as an update is kept, and the " — 05/03/2026" suffix is cut from the title.
        serve("api/news/list.php", "{\"success\": true, \"data\": ["
                + note("Atualizações", "Nota de atualização 1.2 — 05/03/2026", "2026-03-05 10:00:00",
                        "<p>Arena <b>nova</b>.</p><ul><li>Menos lag</li></ul>")
                + "," + note("Eventos", "Semana dupla", "2026-03-04 08:00:00", "x")
                + "," + note("Geral", "Nota de atualização 1.1", "2026-02-20", "") + "]}");
        launch();
        assertEquals(2, a.newsList.getChildCount());
        assertEquals("05/03 | Nota de atualização 1.2 | Ler →", Harness.texts(a.newsList.getChildAt(0)));
        assertEquals("20/02 | Nota de atualização 1.1 | Ler →", Harness.texts(a.newsList.getChildAt(1)));

        a.newsList.getChildAt(0).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Harness.find(dialog, "Nota de atualização 1.2"));
        assertNotNull(Harness.find(dialog, "05/03/2026"));
        // The HTML body is flattened: tags removed, and each list item becomes a "• " line.
        assertNotNull(Harness.find(dialog, "Arena nova.\n• Menos lag"));
        click(Harness.find(dialog, "Ler no site"));
        assertEquals("https://jogo.example/", opened());

        // No update note at all: the first three items of the whole feed are shown.
        serve("api/news/list.php", "{\"success\": true, \"data\": [" + note("Eventos", "A", "2026-01-01", "")
                + "," + note("Eventos", "B", "", "") + "," + note("Loja", "C", "", "")
                + "," + note("Loja", "D", "", "") + "]}");
        refetch();
        assertEquals(3, a.newsList.getChildCount());
        assertEquals("01/01 | A | Ler →", Harness.texts(a.newsList.getChildAt(0)));
        // An empty date leaves out the date column, and the fourth item is dropped because only
        // three are shown.
        assertEquals("C | Ler →", Harness.texts(a.newsList.getChildAt(2)));
    }

    @Test
    public void serverStatusOnlineWithAndWithoutPlayersOfflineAndThePortFallback() throws Exception {
        serve("server/status.php", "{\"success\": true, \"data\": {\"online\": true, \"mostrar_online\": true, \"onlineCount\": 1}}");
        launch();
        // One player takes the singular "jogador".
        assertEquals("Servidor online  ·  1 jogador", a.serverStatusText.getText().toString());

        // With mostrar_online false the count of 42 is hidden, not shown as zero.
        serve("server/status.php", "{\"success\": true, \"data\": {\"online\": true, \"mostrar_online\": false, \"onlineCount\": 42}}");
        refetch();
        assertEquals("Servidor online", a.serverStatusText.getText().toString());

        serve("server/status.php", "{\"success\": true, \"data\": {\"online\": false}}");
        refetch();
        assertEquals("Servidor offline", a.serverStatusText.getText().toString());
        // Going offline stops the online dot's pulse: half a pulse later the red dot is still opaque.
        ShadowChoreographer.setPaused(true); // frames run only as the clock is advanced
        // Going online starts the pulse, so going offline right after must stop it.
        a.feed.online = true;
        a.refreshStatus();
        a.feed.online = false;
        a.refreshStatus();
        // Twelve 100 ms steps give 1.2 s of frames, more than enough to catch a dimmed alpha.
        for (int frame = 0; frame < 12; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1f, a.statusDot.getAlpha(), 0f);
        ShadowChoreographer.setPaused(false);

        // status.php fails: a TCP connect to the ConnectServer port decides.
        new File(site, "launcher.example/server/status.php").delete();
        try (ServerSocket connectServer = new ServerSocket(44405, 5, InetAddress.getByName("127.0.0.1"))) {
            refetch();
            assertEquals("Servidor online", a.serverStatusText.getText().toString());
        }
        refetch();
        assertEquals("Servidor offline", a.serverStatusText.getText().toString());
    }

    @Test
    public void eventCardShowsTheNextTimeInSaoPauloTicksEachMinuteAndHidesWithoutValidTime() throws Exception {
        // The São Paulo zone is used so the built times match those the card shows.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
        String in5 = hhmm(now.plusMinutes(5));
        // Holds invalid times, an unnamed event, a past time followed by one 90 minutes later, and
        // Castelo at +5 min, which is the soonest valid named event.
        serve("api/events.php", "{\"success\": true, \"data\": ["
                + event("Sem hora", "7:5, 24:00, ") + "," + event("", hhmm(now.plusMinutes(1)))
                + "," + event("Arena", hhmm(now.minusMinutes(2)) + ", " + hhmm(now.plusMinutes(90)))
                + "," + event("Castelo", in5) + "]}");
        launch();
        assertEquals(View.VISIBLE, a.eventCard.getVisibility());
        assertEquals("Castelo", a.eventTitle.getText().toString());
        String shown = a.eventTime.getText().toString();
        // "[45]" allows the minute to roll over between building in5 and drawing the card.
        assertTrue(shown, shown.matches("às " + in5 + "  ·  em [45] min"));

        // RefreshTask redraws the card on the next minute, and again on the one after.
        for (int tick = 0; tick < 2; tick++) {
            // Clearing the text first shows that the card was redrawn, not left as it was.
            a.eventTime.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(a.eventTime.getText().toString().startsWith("às " + in5));
        }

        // Only past times: the earliest wraps to tomorrow.
        serve("api/events.php", "{\"success\": true, \"data\": [" + event("Noite", hhmm(now.minusMinutes(2))) + "]}");
        refetch();
        shown = a.eventTime.getText().toString();
        // Two minutes past wraps to tomorrow: 24 h − 2 min = 23 h 58 min, or 57 if a minute
        // passes.
        assertTrue(shown, shown.matches("às " + hhmm(now.minusMinutes(2)) + "  ·  em 23 h 5[78] min"));

        // "12" is not HH:MM either, so no valid time is left and the card is hidden.
        serve("api/events.php", "{\"success\": true, \"data\": [" + event("Sem hora", "7:5, 24:00, 12") + "]}");
        refetch();
        assertEquals(View.INVISIBLE, a.eventCard.getVisibility());
    }

    @Test
    public void linksFromThePanelAreValidatedAndOpenedByTheButtons() throws Exception {
        serve("api/server/links.php", "{\"success\": true, \"discord\": \"https://discord.com/invite/welrifen\","
                + " \"whatsapp\": \"https://chat.whatsapp.com.evil.example/grupo\"}");
        launch();
        click(Harness.find(a.rootLayout, "Discord"));
        assertEquals("https://discord.com/invite/welrifen", opened());
        // The foreign WhatsApp host is refused: the button keeps the built-in group link.
        click(Harness.find(a.rootLayout, "WhatsApp"));
        assertEquals("https://chat.whatsapp.com/ExampleGroupInvite", opened());
    }

    @Test
    public void theCachedFeedIsShownFirstOnlyInItsLanguageAndKeptWhenTheFeedFails() throws Exception {
        for (String lang : new String[]{"pt", "en"}) {
            File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".md/cache/feed.json");
            cache.getParentFile().mkdirs();
            // The cache stamps its language and em=1234; updatedAt reaching 1234 shows the cache
            // was painted.
            Files.write(cache.toPath(), ("{\"notas\": [{\"t\": \"Nota guardada — 01/02/2026\", \"d\": \"2026-02-01\", \"c\": \"corpo\"}],"
                    + " \"eventos\": [], \"discord\": \"https://discord.gg/guardado\", \"linksDe\": \"painel\","
                    + " \"lang\": \"" + lang + "\", \"em\": 1234}").getBytes(StandardCharsets.UTF_8));
            // A listener that never answers holds every request while the cached feed is painted.
            try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("launcher.example"))) {
                controller = Robolectric.buildActivity(LauncherActivity.class).setup();
                a = controller.get();
                long deadline = System.currentTimeMillis() + 20_000;
                while (a.feed.updatedAt != 1234 && System.currentTimeMillis() < deadline) {
                    Harness.idle();
                    Thread.sleep(10);
                }
                assertEquals(1234, a.feed.updatedAt);
                // An English cache is not shown in the pt-BR locale, so the loading text stays.
                assertEquals(lang.equals("pt") ? "01/02 | Nota guardada | Ler →" : "Carregando as notas...",
                        Harness.texts(a.newsList.getChildAt(0)));
            }
            // The listener is gone: every request fails, and only notes in the same language stay.
            Harness.settle(a, 1235);
            if (lang.equals("pt")) assertEquals("01/02 | Nota guardada | Ler →", Harness.texts(a.newsList.getChildAt(0)));
            else assertTrue(a.newsList.getChildAt(0) instanceof TextView); // only the empty-list message
            assertEquals("Servidor offline", a.serverStatusText.getText().toString());
            click(Harness.find(a.rootLayout, "Discord"));
            assertEquals("https://discord.gg/guardado", opened());
            // Torn down before the next language, so the next build starts clean.
            controller.pause().stop().destroy();
        }
    }

    // --- helpers ---

    private void serve(String path, String body) throws Exception {
        File f = new File(site, "launcher.example/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static String note(String category, String title, String date, String content) {
        // Values are spliced in unescaped, so they must hold no quote or backslash.
        return "{\"category\": \"" + category + "\", \"title\": \"" + title + "\", \"date\": \"" + date
                + "\", \"content\": \"" + content + "\"}";
    }

    private static String event(String name, String schedule) {
        return "{\"name\": \"" + name + "\", \"schedule\": \"" + schedule + "\"}";
    }

    private static String hhmm(ZonedDateTime t) {
        // Locale.ROOT keeps the zero-padded ASCII digits the card text is matched against.
        return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    private void launch() throws Exception {
        web = WebServer.start(site);
        controller = Harness.launch();
        a = controller.get();
    }

    /** A resume more than a minute after the last request fetches the feed again. */
    private void refetch() throws Exception {
        controller.pause();
        // Backdating by 61 s makes the next resume count as more than a minute after the last
        // fetch.
        a.lastFeedTime -= 61_000;
        long t0 = System.currentTimeMillis();
        controller.resume();
        Harness.settle(a, t0);
    }

    private String opened() {
        // Takes the next started intent off the queue, so each call reads a new one.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Harness.idle();
    }
}
