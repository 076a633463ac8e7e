/*
 * One update note of the launcher feed: its title, its date as sent by the site and its body text.
 */
package unnamed;

public final class Note {
    public String title;
    public String date;
    public String content;
}
