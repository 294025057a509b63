/*
 * Common type that lets text and numeric sort keys be compared with each other.
 */
package app.fileops;

public interface SortKey extends Comparable {
}
