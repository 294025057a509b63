package session;

/**
 * The peer's screen as the remote desktop shows it. layout holds one entry per screen of the peer,
 * the entries joined by '#', the fields of one entry ("left|top|width|height") by '|'.
 */
public final class RemoteScreenState {
    /** No input is sent to the peer (view only). */
    public boolean inputBlocked;
    /** The peer does not take mouse input now. */
    public boolean mouseBlocked;
    /** Size of the shown image in the peer's pixels. */
    public int screenWidth = 1;
    public int screenHeight = 1;
    /** Number of the peer's screens and the chosen one (0 = all screens). */
    public int count = 1;
    public int selected = 0;
    public String layout = "";
    /** 2 = full control (multi-finger gestures act on the view), 0 = view only. */
    public int accessLevel = 2;
}
