package ru.sylenix.assistant;

import android.app.Instrumentation;
import android.graphics.Point;
import android.os.Message;

import ru.sylenix.assistant.ClipboardState;

public class AstEventInjector
{
    public static final Object lock = null;

    public AstEventInjector()
    {
        new Message();
        new Point();
        new Instrumentation();
        boolean pend = ClipboardState.atLeastOreo;
    }

    static
    {
        new Point();
    }

}
