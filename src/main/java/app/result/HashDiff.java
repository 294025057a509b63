package app.result;

/**
 * Result holder. Kind 3: comparison of two lists of fragment hashes (FileUtils.compareHashes),
 * offsets = long[] of fragment offsets, -1 where a fragment is the same. Kind 2: result of an
 * ID-server answer check (Connection.checkAuthResult).
 */
public final class HashDiff {
    public Object offsets = new long[0];
    public boolean diffs;
    public String error = "";
    public boolean logoff;

    public HashDiff(int kind) {
    }
}
