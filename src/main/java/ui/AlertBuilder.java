package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Builds an AppAlertDialog from its params: title, message, buttons, a custom view, and a plain or
 * multi-choice list of items.
 */
public class AlertBuilder {
    public final AlertParams params;

    public AlertBuilder(Context context) {
        params = new AlertParams(context);
    }

    public AlertBuilder setTitle(int titleId) {
        params.title = params.context.getText(titleId);
        return this;
    }

    public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        params.positiveText = params.context.getText(textId);
        params.positiveListener = listener;
        return this;
    }

    public AlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        params.negativeText = params.context.getText(textId);
        params.negativeListener = listener;
        return this;
    }

    public AppAlertDialog create() {
        AlertParams p = params;
        AppAlertDialog dialog = new AppAlertDialog(p.context);
        if (p.title != null) {
            dialog.setTitle(p.title);
        }
        if (p.message != null) {
            dialog.setMessage(p.message);
        }
        // A button with a null listener only closes the dialog.
        if (p.positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, p.positiveText, p.positiveListener);
        }
        if (p.negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, p.negativeText, p.negativeListener);
        }
        dialog.setCancelable(p.cancelable);
        dialog.setCanceledOnTouchOutside(p.cancelable);
        if (p.items != null) {
            dialog.setView(createList(dialog));
        } else if (p.view != null) {
            dialog.setView(p.view);
        }
        return dialog;
    }

    /** The items as a list: a pick closes the dialog, a multi-choice click toggles the item. */
    private ListView createList(AppAlertDialog dialog) {
        AlertParams p = params;
        ListView list = new ListView(p.context);
        if (p.multiChoice) {
            list.setAdapter(new ArrayAdapter<>(p.context, android.R.layout.simple_list_item_multiple_choice, p.items));
            list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            for (int i = 0; p.checkedItems != null && i < p.checkedItems.length; i++) {
                list.setItemChecked(i, p.checkedItems[i]);
            }
            list.setOnItemClickListener((parent, view, position, id) -> {
                boolean checked = list.isItemChecked(position);
                if (p.checkedItems != null) {
                    p.checkedItems[position] = checked;
                }
                if (p.multiChoiceListener != null) {
                    p.multiChoiceListener.onClick(dialog, position, checked);
                }
            });
        } else {
            list.setAdapter(new ArrayAdapter<>(p.context, android.R.layout.simple_list_item_1, p.items));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (p.itemsListener != null) {
                    p.itemsListener.onClick(dialog, position);
                }
                dialog.dismiss();
            });
        }
        return list;
    }
}
