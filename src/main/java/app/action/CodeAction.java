package app.action;

/**
 * The data of a message to a screen's handler (AstUtils.sendToHandler): each field goes into the
 * message's Bundle under its own name.
 */
public final class CodeAction {
    public int wParam;
    public int resultCode;
    public String resultData = "";
    public String resultMessage = "";
    public String textData = "";

    public CodeAction(int kind) {
    }
}
