/*
 * Writing of config files (client and cluster configs in the maintenance folder). Keys are written
 * in sorted order so that an unchanged config gives the same file and a changed one a small diff;
 * the file is written to a temporary sibling first and then moved over the old one, so a reader
 * never sees half a file.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Saves the properties to the file, sorted by key, with the header as comment line.
     */
    public static void saveConfig(Path file, Properties properties, String header)
        throws IOException
    {
        Reject.ifNull(file, "File");
        Reject.ifNull(properties, "Properties");
        Properties sorted = new SortedProperties();
        sorted.putAll(properties);
        Path temp = file.resolveSibling(file.getFileName() + ".writing");
        try (OutputStream out = Files.newOutputStream(temp)) {
            sorted.store(out, header);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Properties that hand out their entries ordered by key, which Properties.store follows. */
    private static final class SortedProperties extends Properties {

        private static final long serialVersionUID = 1L;

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            Set<Map.Entry<Object, Object>> entries =
                new TreeSet<>(Comparator.comparing(e -> String.valueOf(e.getKey())));
            entries.addAll(super.entrySet());
            return Collections.unmodifiableSet(entries);
        }
    }
}
