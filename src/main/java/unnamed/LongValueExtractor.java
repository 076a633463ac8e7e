/*
 * Supplies a PackGroup's sortKey as a long key, usable for comparator construction.
 */
package unnamed;

import java.util.function.ToLongFunction;

public final class LongValueExtractor implements ToLongFunction<PackGroup> {
    @Override
    public final long applyAsLong(PackGroup group) {
        return group.offset;
    }
}
