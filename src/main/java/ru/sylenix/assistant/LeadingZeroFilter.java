package ru.sylenix.assistant;

import android.text.InputFilter;
import android.text.Spanned;

public final class LeadingZeroFilter implements InputFilter {
  @Override
final public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    // If the field is empty and a multi-character input starts with '0', reject it
    if (dest.length() == 0 && dstart == 0) {
      if (source.length() > 1 && source.charAt(0) == '0') {
        return ""; // Reject the whole input
      }
    }
    return null; // Accept input otherwise
  }
}
