package app.core;

/** Actions the signed-in account may use (ID server function 28), and the modules shown. */
public final class LicenseFlags
{
   public boolean mDirectConnect;
   public boolean mUseForExternalLogin;
   public boolean mCustomize;
   public boolean mRemoteDesktop;
   public boolean mTransferFiles;
   public boolean mLogging;
   public boolean mUnattendedAccess;
   public boolean mView;
   public boolean chatEnabled = true;
   public boolean powerEnabled = true;
   public boolean sysInfoEnabled = true;
   public boolean autoStartEnabled = true;
}
