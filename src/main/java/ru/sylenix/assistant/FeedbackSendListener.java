package ru.sylenix.assistant;

import android.view.View;
import android.widget.EditText;

import ui.AppAlertDialog;

public final class FeedbackSendListener implements View.OnClickListener {
  public final DevicesActivity activity;
  public final AppAlertDialog dialog;
  public final EditText messageInput;
  public final int code;

	public FeedbackSendListener(DevicesActivity act, EditText input, int feedbackCode, AppAlertDialog dialogWindow) {
		activity = act;
    messageInput = input;
    code = feedbackCode;
    dialog = dialogWindow;
	}

	@Override
  final public void onClick(View v) {
    String msg = messageInput.getText().toString().trim();

    if (msg.isEmpty()) {
      AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.status_no_data));
      return;
    }

    String rootId = activity.rootId > 0 ? "\u0003" + activity.rootId : "\u0003";
    AppState.feedbackRequestId = AstUtils.generateGuid();
    final String request = "p1\u0002" + AppState.account.accessToken + "\u0003" + AppState.account.refreshToken + "\u0003" + code + rootId + "\u0003" + msg + "\u0003" + activity.selectedPosition;
    AstUtils.log("", "Feedback for " + code + ": " + msg);
    boolean callSuccess = AstUtils.callIdSrvFunc(18, request, "");

    if (!callSuccess) AstUtils.sendErrorRes(18);
    dialog.dismiss();
  }
}
