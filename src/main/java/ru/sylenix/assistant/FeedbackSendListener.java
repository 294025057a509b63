package ru.sylenix.assistant;

import android.view.View;
import android.widget.EditText;

import globals.AppState;
import ru.sylenix.assistant.DesktopState;
import ui.AlertDialog2;

public final class FeedbackSendListener implements View.OnClickListener {
  public final DevicesActivity activity;
  public final AlertDialog2 dialog;
  public final EditText messageInput;
  public final int code;

	public FeedbackSendListener(DevicesActivity act, EditText msgImp, int feedbackCode, AlertDialog2 dialogWindow) {
		activity = act;
    messageInput = msgImp;
    code = feedbackCode;
    dialog = dialogWindow;
	}

	@Override
  final public void onClick(View v) {
    int placeholder = DevicesActivity.resumedCount;
    String msg = messageInput.getText().toString().trim();

    if (msg.isEmpty()) {
      AstUtils.sendStatusTextA(0, AstUtils.getResString(R.string.status_no_data));
      return;
    }

    String rootId = activity.rootId > 0 ? activity.rootId + "" : "";
    DesktopState.guidSlot04 = AstUtils.generateGuid();
    final String tempDnText = AppState.lock.sessionId + "" + AppState.lock.sessionKey + "" + code + rootId + "" + msg + "" + activity.selectedPosition;
    AstUtils.log("", tempDnText);
    boolean callSuccess = AstUtils.callIdSrvFunc(18, tempDnText, "");

    if (!callSuccess) AstUtils.sendErrorRes(18);
    dialog.dismiss();
  }
}
