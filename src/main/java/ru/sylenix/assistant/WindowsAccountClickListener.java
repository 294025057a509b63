package ru.sylenix.assistant;

import app.core.Seance;
import android.content.DialogInterface;
import android.widget.EditText;

import app.util.Logger;
import text.NetworkStatus;

public final class WindowsAccountClickListener implements DialogInterface.OnClickListener {
    public final EditText nameInput, domainInput;
    public final String[] nameHolder, domainHolder;
    public final Seance seance;
    public final int seanceId;

    public WindowsAccountClickListener(String[] nameHolder, EditText nameInput, String[] domainHolder, EditText domainInput, Seance seance, int seanceId) {
        this.nameHolder = nameHolder;
        this.nameInput = nameInput;
        this.domainHolder = domainHolder;
        this.domainInput = domainInput;
        this.seance = seance;
        this.seanceId = seanceId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        nameHolder[0] = nameInput.getText().toString();
        domainHolder[0] = domainInput.getText().toString();

        // path separators are sent as '|'
        String normalized = nameHolder[0].replace("\\", "|").replace("/", "|");
        String joined = normalized.contains("|") ?
            NetworkStatus.concat(normalized, "|").append(domainHolder[0]).toString() :
            Logger.concat("|", normalized, "|").append(domainHolder[0]).toString();

        seance.caption = nameHolder[0];
        seance.subtitle = domainHolder[0];

        String credentials = AstUtils.buildSessionKey(joined, seance.authDate, true);
        AstUtils.sendPass2Remote(seanceId, credentials);
    }
}
