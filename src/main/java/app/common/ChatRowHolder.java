package app.common;

/**
 * Row holder of the chat list: the time line and the text view of one row.
 */
public final class ChatRowHolder {
    public Object timeView;
    public Object text;

    public ChatRowHolder(int kind, boolean flag) {
    }
}
