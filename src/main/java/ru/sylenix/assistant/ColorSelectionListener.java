package ru.sylenix.assistant;

/**
 * Receives the colour chosen in a ColorPickerDialog.
 */
public interface ColorSelectionListener {
    void onColorSelected(int color);
}
