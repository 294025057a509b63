package app.core;

/** Build variant flags. */
public final class BuildFlags
{
   // this build takes the update server of the system settings
   public static boolean withUpdates = false;
}
