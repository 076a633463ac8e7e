/*
 * Holds fetched announcement data (notes, online and playing counts, events, links, language,
 * timestamp) and serializes it to JSON through toJson with short keys. The static helpers turn
 * HTML fragments into plain text, pull the day and month from an ISO-style date prefix, and accept
 * a URL only when it is HTTPS on an allowed host.
 */
package unnamed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelInfo {
    public final ArrayList<Note> notes = new ArrayList<>();
    public Boolean online;
    public Integer playing;
    public final ArrayList<Event> events = new ArrayList<>();
    public String discordLink = "https://discord.gg/ExampleInvite";
    public String whatsappLink = "https://chat.whatsapp.com/ExampleGroupInvite";
    public String linksSource = "reserva";
    public String language = "pt";
    public long updatedAt;
    public String statusSource;

    /**
     * Expects a YYYY-MM-DD prefix and returns "DD/MM"; null or non-matching input gives an empty
     * string.
     */
    public static String extractDayMonth(String value) {
        Matcher matcher = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})").matcher(value == null ? "" : value);
        return matcher.find() ? matcher.group(3) + "/" + matcher.group(2) : "";
    }

    public static String decodeHtmlEntities(String input) {
        // Numeric entities are replaced first, before the named entities below.
        Matcher matcher = Pattern.compile("&#(\\d{1,6});").matcher(input);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            int codePoint;
            try {
                codePoint = Integer.parseInt(matcher.group(1));
            } catch (Exception ignored) {
                codePoint = 32;
            }
            // Control characters below 32, values past the largest Unicode code point and UTF-16
            // surrogates all become a space, since Character.toChars would reject those past the
            // maximum. For example "&#65;" gives "A" and "&#10;" gives a space.
            if (codePoint < 32 || codePoint > Character.MAX_CODE_POINT || codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) {
                codePoint = 32;
            }
            // quoteReplacement stops a decoded "$" or "\" from being read as a group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        matcher.appendTail(buffer);
        return buffer.toString()
                .replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    public static String htmlToText(String html) {
        if (html == null) return "";
        // Line-breaking tags become newlines and list items become bullets; script and style
        // blocks are removed with their content before the generic tag strip, which would
        // otherwise leave their content as text.
        String text = html
                .replaceAll("(?i)<\\s*br\\s*/?>", "\n")
                .replaceAll("(?i)</\\s*(p|div|h[1-6]|tr|ul|ol)\\s*>", "\n")
                .replaceAll("(?i)</\\s*li\\s*>", "\n")
                .replaceAll("(?i)<\\s*li[^>]*>", "• ")
                .replaceAll("(?is)<\\s*(script|style)[^>]*>.*?</\\s*\\1\\s*>", "")
                .replaceAll("<[^>]*>", "");
        // Collapses horizontal whitespace, trims spaces around newlines and allows at most one
        // empty line in a row.
        text = decodeHtmlEntities(text)
                .replace("\r", "")
                .replaceAll("[ \\t\\x0B\\f]+", " ")
                .replaceAll(" *\n *", "\n")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
        // Long text is capped at 6000 characters plus an ellipsis.
        if (text.length() > 6000) {
            text = text.substring(0, 6000) + "…";
        }
        return text;
    }

    /**
     * Returns the trimmed URL only when it is HTTPS with no user info, no explicit port and a host
     * exactly equal to one of allowedHosts; anything else, including malformed input, gives null.
     * The host is lowercased but the allowed names are not, so they must be passed in lowercase.
     */
    public static String validateHttpsUrl(String url, String... allowedHosts) {
        if (url == null) return null;
        String clean = url.trim();
        if (clean.isEmpty() || clean.length() > 300) return null;
        try {
            URL parsed = new URL(clean);
            if (!"https".equals(parsed.getProtocol()) || parsed.getUserInfo() != null || parsed.getPort() != -1) {
                return null;
            }
            String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
            for (String allowed : allowedHosts) {
                if (allowed.equals(host)) return clean;
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    public static String htmlToShortText(String html, int max) {
        if (html == null) return "";
        // Strips tags, decodes entities and collapses all whitespace to single spaces, then cuts
        // to max characters with no ellipsis.
        String text = decodeHtmlEntities(html.replaceAll("<[^>]*>", "")).replaceAll("\\s+", " ").trim();
        return text.length() > max ? text.substring(0, max) : text;
    }

    public final JSONObject toJson() {
        try {
            JSONObject root = new JSONObject();
            JSONArray notesArray = new JSONArray();
            for (Note note : notes) {
                notesArray.put(new JSONObject().put("t", note.title).put("d", note.date).put("c", note.content));
            }
            root.put("notas", notesArray);
            // Null counts are omitted rather than written as JSON null.
            if (online != null) root.put("online", online);
            if (playing != null) root.put("jogando", playing);
            JSONArray eventsArray = new JSONArray();
            for (Event event : events) {
                eventsArray.put(new JSONObject().put("n", event.name).put("h", event.schedule));
            }
            root.put("eventos", eventsArray);
            root.put("discord", discordLink);
            root.put("whatsapp", whatsappLink);
            root.put("linksDe", linksSource);
            root.put("lang", language);
            root.put("em", updatedAt);
            return root;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

}
