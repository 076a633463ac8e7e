/*
 * One status posted by GameUpdater to the launcher: its phase, the text and optional detail line,
 * the percent (-1 for none) and the byte count a metered download asks to confirm.
 */
package unnamed;

public final class StatusInfo {
    public final int status;
    public final String message;
    public final String subtitle;
    public final int percent;
    public final long size;

    public StatusInfo(int status, String message, String subtitle, int percent, long size) {
        this.status = status;
        this.message = message;
        this.subtitle = subtitle;
        this.percent = percent;
        this.size = size;
    }
}
