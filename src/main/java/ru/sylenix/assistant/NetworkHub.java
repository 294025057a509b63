package ru.sylenix.assistant;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.Collator;

import app.log.LogDatabase;
import app.log.LogSender;

/** Holds the log database and its sender to the log server; two small helpers of the screens. */
public final class NetworkHub {
    /** The events of the connections (created at start, see AstService). */
    public static LogDatabase logDatabase;
    /** Sends the events to the log server of the logging rules. */
    public static LogSender logSender;

    private NetworkHub() {
    }

    /** Compares two names as the user's language sorts them. */
    public static int compareStrings(String a, String b) {
        return Collator.getInstance().compare(a, b);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
