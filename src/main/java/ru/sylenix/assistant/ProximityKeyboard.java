/*
 * Keyboard whose nearest-key lookup returns only the key under the touch point, as its index in
 * getKeys, rather than a set of nearby candidates.
 */
package ru.sylenix.assistant;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import java.util.List;

public final class ProximityKeyboard extends Keyboard {
    public ProximityKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    public final int[] getNearestKeys(int x, int y) {
        List<Keyboard.Key> keyList = getKeys();
        for (int i = 0; i < keyList.size(); i++) {
            // The first key in list order that contains the point wins.
            if (keyList.get(i).isInside(x, y)) return new int[]{i};
        }
        // A touch outside every key yields an empty array, so no key is reported.
        return new int[]{};
    }
}
