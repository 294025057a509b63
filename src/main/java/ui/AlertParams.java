package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** What an alert dialog shows; AlertBuilder.create() builds the dialog from it. */
public class AlertParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
    public boolean cancelable = true;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemsListener;
    public View view;
    public boolean[] checkedItems;
    public boolean multiChoice;
    public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

    public AlertParams(Context context) {
        this.context = context;
    }
}
