/*
 * Orders file entries by turning each into a string key and comparing the keys after upper-casing
 * them, so case does not matter. A one-letter prefix groups the ".." entry, directories and files.
 * The rest of the key is the name stem, a zero-padded size or a formatted date, chosen by
 * sortField (0, 1 or 2). Descending order swaps the directory and file prefixes and negates the
 * result, so directories stay ahead of files in both directions.
 */
package app.fileops;

import java.util.Comparator;

import ru.sylenix.assistant.NetworkHub;

import ru.sylenix.assistant.AstUtils;

public final class FileComparator implements Comparator {
    public final boolean ascending;
    public final int sortField;

    public FileComparator(int sort, boolean ascending) {
        this.sortField = sort;
        this.ascending = ascending;
    }

    @Override // java.util.Comparator
    public final int compare(Object item, Object another) {
        String secondPrefix;
        String prefix;
        FileEntry first = (FileEntry) item;
        FileEntry second = (FileEntry) another;
        // The ".." entry has no size or date in its key; zero is padded in their place.
        Integer zero = 0;
        boolean ascending = this.ascending;
        int field = this.sortField;
        if (field == 0 && ascending) {
            StringBuilder sb = new StringBuilder();
            if (first.label.equals("..")) {
                prefix = "a";
            } else {
                prefix = first.directory ? "b" : "c";
            }
            sb.append(prefix);
            sb.append(first.getStem());
            String firstKey = sb.toString();
            if (second.label.equals("..")) {
                secondPrefix = "0";
            } else {
                secondPrefix = second.directory ? "b" : "c";
            }
            String secondKey = secondPrefix + second.getStem();
            // Name stems are compared with NetworkHub.compareStrings, while the size and date
            // branches use String.compareTo.
            return NetworkHub.compareStrings(firstKey.toUpperCase(), secondKey.toUpperCase());
        }
        if (field == 0) {
            String firstKey = first.label.equals("..") ? "c.." : (first.directory ? "b" : "a") + first.getStem();
            String secondKey = second.label.equals("..") ? "\u0441.." : (second.directory ? "b" : "a") + second.getStem();
            return -NetworkHub.compareStrings(firstKey.toUpperCase(), secondKey.toUpperCase());
        }
        if (field == 1 && ascending) {
            // Sizes are zero-padded to 15 digits so string order matches number order: 5 gives
            // "c000000000000005" and 120 gives "c000000000000120". Directories have no size and
            // are keyed by stem, so they sort by name among themselves.
            String firstKey = first.label.equals("..") ? "a" + String.format("%015d", zero) : first.directory ? "b" + first.getStem() : "c" + String.format("%015d", Long.valueOf(first.size));
            String secondKey = second.label.equals("..") ? "0" + String.format("%015d", zero) : second.directory ? "b" + second.getStem() : "c" + String.format("%015d", Long.valueOf(second.size));
            return firstKey.toUpperCase().compareTo(secondKey.toUpperCase());
        }
        if (field == 1) {
            String firstKey = first.label.equals("..") ? "c" + String.format("%015d", zero) : first.directory ? "b" + first.getStem() : "a" + String.format("%015d", Long.valueOf(first.size));
            String secondKey = second.label.equals("..") ? "\u0441" + String.format("%015d", zero) : second.directory ? "b" + second.getStem() : "a" + String.format("%015d", Long.valueOf(second.size));
            return -firstKey.toUpperCase().compareTo(secondKey.toUpperCase());
        }
        if (field == 2 && ascending) {
            // The date pattern runs from year down to seconds with fixed widths, so string order
            // is time order.
            String firstKey = first.label.equals("..") ? "a" + String.format("%015d", zero) : (first.directory ? "b" : "c") + AstUtils.formatDate(first.modified, "yyyy.MM.dd.HH.mm.ss");
            String secondKey = second.label.equals("..") ? "0" + String.format("%015d", zero) : (second.directory ? "b" : "c") + AstUtils.formatDate(second.modified, "yyyy.MM.dd.HH.mm.ss");
            return firstKey.toUpperCase().compareTo(secondKey.toUpperCase());
        }
        // Any sortField other than 0, 1 or 2 treats every pair as equal.
        if (field != 2) {
            return 0;
        }
        String firstKey = first.label.equals("..") ? "c" + String.format("%015d", zero) : first.directory ? "b" + AstUtils.formatDate(first.modified, "yyyy.MM.dd.HH.mm.ss") : "a" + AstUtils.formatDate(first.modified, "yyyy.MM.dd.HH.mm.ss");
        String secondKey = second.label.equals("..") ? "\u0441" + String.format("%015d", zero) : second.directory ? "b" + AstUtils.formatDate(second.modified, "yyyy.MM.dd.HH.mm.ss") : "a" + AstUtils.formatDate(second.modified, "yyyy.MM.dd.HH.mm.ss");
        return -firstKey.toUpperCase().compareTo(secondKey.toUpperCase());
    }
}
