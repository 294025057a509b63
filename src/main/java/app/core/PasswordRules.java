package app.core;

/** The password rules as the last answer of the ID server gave them (not yet in force). */
public final class PasswordRules
{
   public int mSetType;
   public int mDynPassLifeTime;
   public int mLogsLifeTime;
   public String mPassword = "";
   public String mPassword1251 = "";
   public boolean mShouldStopServer;
   public boolean mAddedToAutoStartup;
}
