/*
 * Builds the launcher feed of notes, server status, events and community links, then posts it to
 * the UI through the activity's main handler. It blocks on futures and on a socket connect, so it
 * must run off the main thread. With rehydrate set, it first loads the feed cached on disk and
 * posts it with mode 0 for a quick first paint; that disk feed then serves as the previous feed.
 * Four requests run in parallel. Each part falls back on its own to the previous data, the result
 * is written back to the cache when anything came from the network, and it is posted with mode 1.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.welrifen.teste.LauncherActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsRefreshTask implements Runnable {
    public final LauncherActivity activity;
    public final ChannelInfo cached;
    public final boolean rehydrate;
    public final File filesDir;

    public NewsRefreshTask(LauncherActivity activity, ChannelInfo cached, boolean rehydrate, File filesDir) {
        this.activity = activity;
        this.cached = cached;
        this.rehydrate = rehydrate;
        this.filesDir = filesDir;
    }

    @Override
    public void run() {
        final LauncherActivity launcherActivity = activity;
        ChannelInfo cached = this.cached;
        final Handler uiHandler = launcherActivity.mainHandler;
        // When a disk feed exists, it replaces the passed cached feed even if the file is missing
        // or unreadable. In that case disco has no language set, so the language check below drops
        // it as a source of old notes and events.
        if (rehydrate) {
            ChannelInfo disco = new ChannelInfo();
            // daqui em diante o feed do disco faz o papel do anterior
            cached = disco;
            // Reads at most 1 MiB. A null result skips parsing and an empty feed is posted.
            byte[] raw = GameUpdater.readLimited(new File(filesDir, ".md/cache/feed.json"), 1024 * 1024);
            if (raw != null) {
                try {
                    JSONObject c = new JSONObject(new String(raw, "UTF-8"));
                    // so serve se foi gerado no mesmo idioma escolhido
                    disco.language = Localizer.language == 1 ? "en" : Localizer.language == 2 ? "es" : "pt";
                    boolean mesmoIdioma = disco.language.equals(c.optString("lang", "pt"));
                    JSONArray notes = mesmoIdioma ? c.optJSONArray("notas") : null;
                    // Keeps at most three notes, with titles cut to 90 characters, dates to 19 and
                    // content to 7000. A language mismatch leaves notes null, so the loop does not
                    // run.
                    for (int i = 0; notes != null && i < notes.length() && i < 3; i++) {
                        JSONObject il = notes.getJSONObject(i);
                        Note nt = new Note();
                        nt.title = ChannelInfo.htmlToShortText(il.optString("t"), 90);
                        nt.date = ChannelInfo.htmlToShortText(il.optString("d"), 19);
                        nt.content = il.optString("c", "");
                        if (nt.content.length() > 7000) nt.content = nt.content.substring(0, 7000);
                        disco.notes.add(nt);
                    }
                    JSONArray evs = mesmoIdioma ? c.optJSONArray("eventos") : null;
                    // Keeps at most 60 events, with names cut to 40 characters and schedules to
                    // 400.
                    for (int i = 0; evs != null && i < evs.length() && i < 60; i++) {
                        Event ev = new Event();
                        ev.name = ChannelInfo.htmlToShortText(evs.getJSONObject(i).optString("n"), 40);
                        ev.schedule = ChannelInfo.htmlToShortText(evs.getJSONObject(i).optString("h"), 400);
                        disco.events.add(ev);
                    }
                    // borda: so links validados seguem do cache
                    String cDiscord = ChannelInfo.validateHttpsUrl(c.optString("discord", null),
                            "discord.gg", "discord.com", "www.discord.com");
                    // Cached links are checked against the same host lists as fresh ones, and they
                    // apply whatever the language. A rejected link leaves the ChannelInfo default
                    // in place.
                    String cWhats = ChannelInfo.validateHttpsUrl(c.optString("whatsapp", null),
                            "chat.whatsapp.com", "wa.me");
                    if (cDiscord != null) disco.discordLink = cDiscord;
                    if (cWhats != null) disco.whatsappLink = cWhats;
                    // The source shows "cache" only when the stored links had come from the panel.
                    if ("painel".equals(c.optString("linksDe"))) disco.linksSource = "cache";
                    disco.updatedAt = c.optLong("em", 0);
                } catch (Exception e) {
                    // Fields filled before a parse error are kept, and disco is still posted
                    // below.
                    Log.w(TAG, "feed.json do cache ilegivel: " + e);
                }
            }
            // Mode 0 marks this as the disk snapshot, posted before any network call starts.
            uiHandler.post(new ConfigApplier(launcherActivity, disco, 0));
        }
        ChannelInfo out = new ChannelInfo();
        ArrayList<Event> events = out.events;
        ArrayList<Note> notes = out.notes;
        // comeca do que ja foi mostrado: links atuais continuam valendo se a
        // rede cair. Idiomas diferentes nao contaminam a cache do outro.
        if (cached != null) {
            out.discordLink = cached.discordLink;
            out.whatsappLink = cached.whatsappLink;
            out.linksSource = cached.linksSource;
        }
        out.language = Localizer.language == 1 ? "en" : Localizer.language == 2 ? "es" : "pt";
        final String lang = "?lang=" + out.language;
        if (cached != null && !out.language.equals(cached.language)) {
            cached = null;
        }
        final ChannelInfo previous = cached;

        // Four threads let all four requests run at once. The results are then read one at a time
        // in a fixed order, each get() blocking until its request finishes.
        java.util.concurrent.ExecutorService feedExec = java.util.concurrent.Executors.newFixedThreadPool(4);
        java.util.concurrent.Future<byte[]> futNotas = feedExec.submit(new RemoteFetchTask(lang, 0));
        java.util.concurrent.Future<byte[]> futOnline = feedExec.submit(new ServerStatusTask());
        java.util.concurrent.Future<byte[]> futEvents = feedExec.submit(new RemoteFetchTask(lang, 1));
        // The links request uses the activity's fetcher and no language parameter.
        java.util.concurrent.Future<byte[]> futLinks = feedExec.submit(new RemoteFetchTask(launcherActivity.backend, 2));

        boolean freshAny = false;
        try {
            // Any failure in fetching, decoding or parsing falls to the catch, which reuses the
            // previous notes only if the language matched.
            JSONObject root = new JSONObject(new String(futNotas.get(), "UTF-8"));
            JSONArray arr = root.getJSONArray("data");
            // So "Notas de Atualização" (com fallback para o feed todo se
            // nenhuma casar).
            java.util.ArrayList<JSONObject> releaseNotes = new java.util.ArrayList<>();
            java.util.ArrayList<JSONObject> any = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.getJSONObject(i);
                any.add(it);
                // Matching is done on lower-cased text. For example, category "Atualizações"
                // matches ".*atualiza.*". If nothing matches, the first three items of the whole
                // feed are used.
                if (it.optString("category").toLowerCase(java.util.Locale.ROOT).matches(".*atualiza.*")
                        || it.optString("title").toLowerCase(java.util.Locale.ROOT).matches(".*nota de atualiza.*")) {
                    releaseNotes.add(it);
                }
            }
            java.util.ArrayList<JSONObject> chosen = releaseNotes.isEmpty() ? any : releaseNotes;
            for (int i = 0; i < chosen.size() && i < 3; i++) {
                Note n = new Note();
                n.title = ChannelInfo.htmlToShortText(chosen.get(i).optString("title"), 90);
                n.date = ChannelInfo.htmlToShortText(chosen.get(i).optString("date"), 19);
                n.content = chosen.get(i).optString("content", "");
                // Content is cut to 60000 characters before the HTML conversion, which bounds the
                // work that conversion does.
                if (n.content.length() > 60000) n.content = n.content.substring(0, 60000);
                n.content = ChannelInfo.htmlToText(n.content);
                notes.add(n);
            }
            freshAny = true;
        } catch (Exception e) {
            Log.w(TAG, "notas: " + e);
            if (previous != null) notes.addAll(previous.notes);
        }

        try {
            JSONObject st = new JSONObject(new String(futOnline.get(), "UTF-8")).getJSONObject("data");
            out.online = st.optBoolean("online", false);
            // The player count is set only when the server allows showing it and actually sends
            // it.
            if (st.optBoolean("mostrar_online", false) && st.has("onlineCount")) {
                out.playing = st.optInt("onlineCount", 0);
            }
            out.statusSource = "site";
            freshAny = true;
        } catch (Exception e) {
            Log.w(TAG, "status: " + e + " (testando a porta do ConnectServer)");
            // When the status request fails, a plain TCP connect with a 2.5 s timeout decides
            // online. This path does not set freshAny, and statusSource records which method was
            // used.
            try (java.net.Socket s = new java.net.Socket()) {
                s.connect(new java.net.InetSocketAddress(System.getProperty("welrifen.connectserver", "203.0.113.10"), 44405), 2500);
                out.online = true;
            } catch (Exception ignore) {
                out.online = false;
            }
            out.statusSource = "porta";
        }

        try {
            JSONArray arr = new JSONObject(new String(futEvents.get(), "UTF-8")).getJSONArray("data");
            for (int i = 0; i < arr.length() && i < 60; i++) {
                Event ev = new Event();
                ev.name = ChannelInfo.htmlToShortText(arr.getJSONObject(i).optString("name"), 40);
                ev.schedule = ChannelInfo.htmlToShortText(arr.getJSONObject(i).optString("schedule"), 400);
                // Entries whose name is empty after cleanup are dropped. The 60 limit counts
                // entries read, not entries kept.
                if (!ev.name.isEmpty()) {
                    events.add(ev);
                }
            }
            freshAny = true;
        } catch (Exception e) {
            Log.w(TAG, "eventos: " + e);
            if (previous != null) events.addAll(previous.events);
        }

        try {
            JSONObject root = new JSONObject(new String(futLinks.get(), "UTF-8"));
            // A response without success leaves the copied links as they were. The source becomes
            // "painel" only when at least one link passes validation.
            if (root.optBoolean("success", false)) {
                String discord = ChannelInfo.validateHttpsUrl(root.optString("discord", null),
                        "discord.gg", "discord.com", "www.discord.com");
                String whatsapp = ChannelInfo.validateHttpsUrl(root.optString("whatsapp", null),
                        "chat.whatsapp.com", "wa.me");
                if (discord != null) out.discordLink = discord;
                if (whatsapp != null) out.whatsappLink = whatsapp;
                if (discord != null || whatsapp != null) out.linksSource = "painel";
                Log.i(TAG, "links do painel: discord " + (discord != null ? "ok" : "recusado/vazio")
                        + ", whatsapp " + (whatsapp != null ? "ok" : "recusado/vazio"));
            }
        } catch (Exception e) {
            Log.w(TAG, "links: " + e + " (fica o " + out.linksSource + ")");
            // mantem os links ja copiados do feed anterior
        }
        // By this point every future has been read, so interrupting the pool only ends idle
        // threads.
        feedExec.shutdownNow();
        out.updatedAt = System.currentTimeMillis();
        // The cache is rewritten only when notes, status or events came from the network. Write
        // errors are ignored, so the previous file may remain.
        if (freshAny) {
            try {
                GameUpdater.writeAtomic(new File(filesDir, ".md/cache/feed.json"),
                        out.toJson().toString().getBytes("UTF-8"));
            } catch (Exception ignore) {
            }
        }
        Log.i(TAG, "feed: " + notes.size() + " notas, servidor "
                + (out.online == null ? "?" : out.online ? "online" : "offline") + " (" + out.statusSource
                + "), " + events.size() + " eventos, links do " + out.linksSource);
        // Mode 1 marks the final network-built feed.
        uiHandler.post(new ConfigApplier(launcherActivity, out, 1));
    }

    private static final String TAG = "welrifen-launcher";
}
