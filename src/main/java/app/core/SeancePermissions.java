package app.core;

/**
 * The rights of one seance (and the default rules of incoming ones). Module modes:
 * 0 = allowed, 1 = ask the user, 2 = denied.
 */
public final class SeancePermissions
{
   public byte mRemoteDesktop;
   public byte mFullControl;
   public byte mFileTransfer;
   public byte mPower;
   public byte mInfo;
   // weekday mask "1111111" (Mon..Sun)
   public String mAllowDays = "";
   // allowed from / allowed to, "HH:MM"
   public String mAllowFromTime = "";
   public String mAllowToTime = "";
   public int mAllowFrom;
   public int mAllowTo;
   public boolean mDropByTime;
   public boolean disabled;
   // the peer may elevate its file manager
   public boolean canElevateFileMan;
   public boolean clipboardAllowed = true;
   public boolean denyLockControls;
   public boolean autoStart;
   public int autoStartMode;
   // 3 = view only
   public byte mode;
   public boolean checkHashes = true;
   public boolean chatAllowed = true;
   public String title = "";
   public int answerCode;
}
