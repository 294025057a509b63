package app.core;

/**
 * A set of rules as the ID server gives them: the password rules (mSetType = kind, 2 = fixed
 * password; mPassword / mExtra = its MD5 hashes of the UTF-8 and the windows-1251 text), the log
 * rules (mExtra = log server address) or the ID server address (mPassword = address,
 * mSetType = port, mState = ID port).
 */
public final class ServerRules
{
   public int mSetType;
   public String mPassword;
   public String mExtra;
   public int mState;

   public ServerRules(int a_iSetType, String a_sPassword, String a_sExtra, int a_iState) {
      mSetType = a_iSetType;
      mPassword = a_sPassword;
      mExtra = a_sExtra;
      mState = a_iState;
   }
}
