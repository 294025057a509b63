package auth;

/**
 * The answer of a sign-in (ID-server functions 1, 2, 34): the two session tokens and what the
 * server tells about the account (AstCallbacks.onLogin fills it).
 */
public final class AuthInfo {
    public String accessToken = "";
    public String refreshToken = "";
    public String userName = "";
    public int userId;
    public int accountType;
    public String accountCode = "";
    public int accountLevel;
    public String login = "";
}
