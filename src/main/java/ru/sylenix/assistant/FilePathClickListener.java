package ru.sylenix.assistant;

import app.core.Seance;
import android.content.DialogInterface;
import android.widget.EditText;

import app.util.Logger;
import text.NetworkStatus;

public final class FilePathClickListener implements DialogInterface.OnClickListener {
    public final EditText nameInput, dirInput;
    public final String[] nameHolder, dirHolder;
    public final Seance target;
    public final int requestCode;

    public FilePathClickListener(String[] nameHolder, EditText nameInput, String[] dirHolder, EditText dirInput, Seance target, int requestCode) {
        this.nameHolder = nameHolder;
        this.nameInput = nameInput;
        this.dirHolder = dirHolder;
        this.dirInput = dirInput;
        this.target = target;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Seance tg = this.target;
        nameHolder[0] = nameInput.getText().toString();
        dirHolder[0] = dirInput.getText().toString();

        // path separators are sent as '|'
        String normalized = nameHolder[0].replace("\\", "|").replace("/", "|");
        String joined = normalized.contains("|") ?
            NetworkStatus.concat(normalized, "|").append(dirHolder[0]).toString() :
            Logger.concat("|", normalized, "|").append(dirHolder[0]).toString();

        tg.caption = nameHolder[0];
        tg.subtitle = dirHolder[0];

        String joined2 = AstUtils.buildSessionKey(joined, tg.authDate, true);
        AstUtils.sendPass2Remote(requestCode, joined2);
    }
}
