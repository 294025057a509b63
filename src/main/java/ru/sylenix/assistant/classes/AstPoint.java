package ru.sylenix.assistant.classes;

import androidx.annotation.Keep;

/**
 * Point holder. x, y and padding all start at zero.
 */
@Keep
public class AstPoint {
    public int x;
    public int y;
    public int padding;

    public AstPoint() {

    }

}
