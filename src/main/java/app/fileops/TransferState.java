package app.fileops;

/**
 * Holds the progress flags and byte count of one transfer.
 */
public final class TransferState {
    public boolean active;
    public boolean complete;
    public long bytes;
}
