/*
 * Loads an INI-style registry file from the .md subfolder of the given folder into an ordered list
 * of entries. Callers read and write integer values in one fixed config section, and save writes
 * the list back grouped by section. Every lookup scans the list in order, so the first matching
 * entry wins. The class has no locking of its own; SettingsSaveTask synchronizes on the instance.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class RegistryFile {
    public final File file;
    public final ArrayList<RegistryEntry> entries = new ArrayList<>();

    // Reads an INI-style file of [section] headers and key=value lines
    public RegistryFile(File baseFolder) {
        this.file = new File(new File(baseFolder, ".md"), "registro.ini");
        // Reads at most 256 KiB; when the data is null the registry starts with no entries.
        byte[] data = GameUpdater.readLimited(this.file, 256 * 1024);
        if (data != null) {
            // ISO-8859-1 maps every byte to one char, so non-ASCII bytes survive the round trip
            // through save.
            String content = new String(data, StandardCharsets.ISO_8859_1);
            String currentSection = "";
            for (String line : content.split("\n")) {
                String trimmed = line.replace("\r", "").trim();
                if (trimmed.startsWith("[")) {
                    int closeBracketIndex = trimmed.indexOf(']');
                    // A line such as "[]" gives an empty section name, which matches entries that
                    // appear before any header.
                    if (closeBracketIndex > 0) {
                        currentSection = trimmed.substring(1, closeBracketIndex);
                    }
                } else {
                    int equalsIndex = trimmed.indexOf('=');
                    // Lines without '=' or starting with it, including blank ones, are dropped and
                    // vanish on the next save. Key and value keep inner spaces: "a = b" gives key
                    // "a " and value " b".
                    if (equalsIndex > 0) {
                        RegistryEntry entry = new RegistryEntry();
                        entry.section = currentSection;
                        entry.key = trimmed.substring(0, equalsIndex);
                        entry.value = trimmed.substring(equalsIndex + 1);
                        entries.add(entry);
                    }
                }
            }
        }
    }

    public static int clampVolume(int value) {
        // Limits the value to 1..9; for example, 0 becomes 1 and 12 becomes 9.
        return value < 1 ? 1 : value > 9 ? 9 : value;
    }

    public final void save() throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<String> seenSections = new ArrayList<>();
        for (RegistryEntry entry : this.entries) {
            // Each section is written once, where it first appears, with all its entries gathered
            // under it. A section header repeated in the file is merged into one.
            if (!seenSections.contains(entry.section)) {
                seenSections.add(entry.section);
                stringBuilder.append('[').append(entry.section).append("]\n");
                for (RegistryEntry other : this.entries) {
                    if (other.section.equals(entry.section)) {
                        stringBuilder.append(other.key).append('=').append(other.value).append('\n');
                    }
                }
            }
        }
        GameUpdater.writeAtomic(this.file, stringBuilder.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    public final int getConfigInt(String key, int defaultValue) {
        for (RegistryEntry entry : this.entries) {
            // Only the first matching entry counts; an unparsable value returns the default
            // without checking later duplicates.
            if (entry.section.equals("SOFTWARE\\WelriFen\\Main52Teste\\Config") && entry.key.equals(key)) {
                try {
                    return Integer.parseInt(entry.value.trim());
                } catch (Exception e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public final void setConfigInt(String key, int value) {
        for (RegistryEntry entry : this.entries) {
            if (entry.section.equals("SOFTWARE\\WelriFen\\Main52Teste\\Config") && entry.key.equals(key)) {
                entry.value = Integer.toString(value);
                return;
            }
        }
        // A missing key is appended at the end, so a newly created config section is written last.
        RegistryEntry entry = new RegistryEntry();
        entry.section = "SOFTWARE\\WelriFen\\Main52Teste\\Config";
        entry.key = key;
        entry.value = Integer.toString(value);
        entries.add(entry);
    }
}
