package ru.sylenix.assistant;

import android.text.InputFilter;
import android.text.Spanned;

public final class TextLengthFilter implements InputFilter 
{
    
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
    {
        StringBuilder filteredStringBuilder = new StringBuilder();
        
        for (int i = start; i < end; ++i) 
        {
            char c = source.charAt(i);
            int type = Character.getType(c);
            if (type != Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING && type != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING)
                filteredStringBuilder.append(c);
        }
        
        if ((dest.length() + filteredStringBuilder.length() - (dend - dstart)) > 128) 
        {
            int remainingLimit = 128 - (dest.length() - (dend - dstart));
            if (remainingLimit <= 0) return "";
            return filteredStringBuilder.substring(0, Math.min(remainingLimit, filteredStringBuilder.length()));
        }
        
        return filteredStringBuilder.toString();
    }
}
