package app.core;

/** Flags of the server's system settings and of the login screen. */
public final class ServerFlags
{
   public boolean flag10;
   public boolean forceLogging;
   public boolean flag28;
   public boolean flag30;
   // the device has a licence key of its own
   public boolean active;
   public boolean domainEnabled;
   public boolean modeEnabled;
   // no screenshots are kept
   public boolean disabled;
}
