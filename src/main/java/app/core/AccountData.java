package app.core;

import android.os.Build;

/** The signed-in account: the two session tokens and what the login answer told. */
public final class AccountData
{
   public String accessToken = "";
   public String refreshToken = "";
   public String userName = "";
   public int userId;
   // description of this device, sent to the peers
   public String computerName = Build.MANUFACTURER + " " + Build.MODEL;
   public String osUserName = "";
   public int accountType;
   public String accountCode = "";
   public int accountLevel;
   public PositionCache licenseCache = new PositionCache();
   public String version = "";
}
