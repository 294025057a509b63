package app.remote.input;

import android.content.DialogInterface;
import android.content.Intent;

import app.action.CodeAction;
import devices.DeviceItem;
import ru.sylenix.assistant.AstApplication;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.DevicesActivity;
import ru.sylenix.assistant.MainActivity;

/** Dialog button handler; the kind selects what the click does with the target. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object target;

  public DialogClickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The target's runtime type must match the kind: 1 a String, 2 a DeviceItem, anything else a
    // MainActivity. A mismatch throws ClassCastException.
    switch (this.kind) {
      case 1:
        AstUtils.finishWithResult(AstApplication.instance.frontActivity, (String)this.target);
        AstUtils.sendToHandler(12, new CodeAction(2), 1105, 150);
        break;
      case 2:
        AstUtils.finishWithResult(DevicesActivity.instance, ((DeviceItem)this.target).deviceId);
        break;
      default:
        MainActivity activity = (MainActivity)this.target;
        // Dismiss first so the dialog does not stay open behind the settings screen. Request code
        // 0 tags the returning result.
        dialog.dismiss();
        activity.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 0);
    }

  }
}
