/*
 * One live event of the launcher feed: its name and its comma-separated "hh:mm" start times.
 */
package unnamed;

public final class Event {
    public String name;
    public String schedule;
}
