/*
 * On click, takes the typed text, hashes it according to the remote client build and stores the
 * raw text on the seance. It then builds a session key from the hash and the seance's authDate and
 * sends that key for requestCode.
 */
package ru.sylenix.assistant;

import app.core.Seance;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public final class InputSaveClickListener implements DialogInterface.OnClickListener {
    public final String[] holder;
    public final EditText input;
    public final Seance target;
    public final int requestCode;

    public InputSaveClickListener(String[] holder, EditText input, Seance target, int requestCode) {
        this.holder = holder;
        this.input = input;
        this.target = target;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The typed text is written into holder[0], so anything sharing that array sees it.
        holder[0] = input.getText().toString();
        String passKey = "";
        try {
            // When AstUtils.startsWithThreeOrFour accepts the client build, md5Hex hashes the
            // string; otherwise md5HexBytes hashes its windows-1251 bytes.
            passKey = AstUtils.startsWithThreeOrFour((int) target.clientBuild) ?
                AstUtils.md5Hex(holder[0]) : AstUtils.md5HexBytes(holder[0].getBytes("windows-1251"));
        } catch (UnsupportedEncodingException e) {
            // If the charset is unsupported, the warning is logged and passKey keeps its initial
            // value.
            Log.w(e.getMessage(), e);
        }
        target.header = holder[0];
        String sessionKey = AstUtils.buildSessionKey(passKey, target.authDate, false);
        AstUtils.sendPass2Remote(requestCode, sessionKey);
    }
}
