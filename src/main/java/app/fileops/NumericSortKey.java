/*
 * Sort key that orders by a number, breaking ties by case-sensitive name, and places every numeric
 * key after any text key.
 */
package app.fileops;

public final class NumericSortKey implements SortKey {
    public final long sortValue;
    public final String name;

    public NumericSortKey(long sortValue, String name) {
        this.sortValue = sortValue;
        this.name = name;
    }

    @Override
    public final int compareTo(Object o) {
        SortKey key = (SortKey) o;
        if (key instanceof TextSortKey) {
            // Mirrors TextSortKey, which returns -1 against a numeric key.
            return 1;
        }
        NumericSortKey other = (NumericSortKey) key;
        if (this.sortValue != other.sortValue) {
            return Long.compare(this.sortValue, other.sortValue);
        }
        return this.name.compareTo(other.name);
    }
}
