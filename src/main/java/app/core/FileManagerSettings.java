package app.core;

public final class FileManagerSettings
{
   // file sizes are shown in bytes (prefs "fileSizeInBytes")
   public static boolean fileSizeInBytes;
}
