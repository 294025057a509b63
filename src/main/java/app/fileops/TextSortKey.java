/*
 * Sort key that orders names without regard to case, placed before every numeric key.
 */
package app.fileops;

public final class TextSortKey implements SortKey {
    public final String name;

    public TextSortKey(String name) {
        this.name = name;
    }

    @Override
    public final int compareTo(Object o) {
        SortKey key = (SortKey) o;
        if (key instanceof NumericSortKey) {
            return -1;
        }
        TextSortKey other = (TextSortKey) key;
        // Case-insensitive, so "abc" and "ABC" compare equal.
        return this.name.compareToIgnoreCase(other.name);
    }
}
