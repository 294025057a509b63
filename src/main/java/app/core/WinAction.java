package app.core;

/** The two values of a message to a UI handler (Bundle "lParam" / "wParam"). */
public final class WinAction
{
   public long lParam;
   public long wParam;
}
