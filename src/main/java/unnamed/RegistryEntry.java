/*
 * One key=value line from the registry file, tagged with its section.
 */
package unnamed;

public final class RegistryEntry {
    public String key;
    public String section;
    public String value;
}
