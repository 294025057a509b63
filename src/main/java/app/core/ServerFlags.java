package app.core;

/** Flags of the server's system settings and of the login screen. */
public final class ServerFlags
{
   public boolean flag10;
   public boolean forceLogging;
   public boolean flag30;
   // the device has a licence key of its own
   public boolean active;
   // sign-in in a domain (item 28 of the system settings)
   public boolean domainEnabled;
   public boolean modeEnabled;
   // no screenshots are kept
   public boolean noScreenshots;
}
