package app.common;

/**
 * Row holder of the chat list: the time line and the text view of one row.
 */
public final class BaseParcelable {
    public Object typeId;
    public Object text;

    public BaseParcelable(int kind, boolean flag) {
    }
}
