package app.remote.input;

/**
 * The peer of a seance (Seance.pair) or of a module channel: its ID (hwid) and names.
 */
public final class Peer {
    public Object hwid = "";
    public Object displayName = "";
    public Object name = "";
    public Object password = "";
    public int kind;

    public Peer(int type) {
    }
}
