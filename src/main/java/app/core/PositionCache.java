package app.core;

/** Licence information (of the device or of the account). */
public final class PositionCache
{
   // licence id
   public int savedX;
   public int savedY;
   public String licenseName = "";
   // number of connections
   public int count;
   public int targetSrc;
}
