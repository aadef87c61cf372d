/*
 * Stands in for the host platform's entry-distinct option: a query given it returns each row
 * once, even where an entity's multi-select values repeat its rows in the table.
 */
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
