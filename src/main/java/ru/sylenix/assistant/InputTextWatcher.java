package ru.sylenix.assistant;

import android.text.Editable;
import android.text.TextWatcher;

import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TcmFileCommand;

/**
 * mode 0 (chat) sends a typing notice on text changes. mode 1 reformats the MAC field as
 * XX-XX-XX-XX-XX-XX. lastText starts as "" for chat and null for the MAC field.
 */
public final class InputTextWatcher implements TextWatcher {
	public final int mode;
	public final ui.BaseActivity target;
	public String lastText;

	public InputTextWatcher(ChatActivity target) {
		this.mode = 0;
		this.target = target;
		this.lastText = "";
	}

	private void onTextHook(final int start, final int lengthBefore, final int lengthAfter, final CharSequence s) {
	}

	private void beforeTextHook(final int start, final int count, final int after, final CharSequence s) {
	}

	private void afterTextHook(final Editable s) { }

	public InputTextWatcher(PowerActivity target) {
		super();
		this.mode = 1;
		this.target = target;
		this.lastText = null;
	}

	/**
	 * Adds '-' after every two chars and drops the trailing dash only at exactly 12 chars.
	 * Examples: "A1B2C" gives "A1-B2-C", "A1B2" gives "A1-B2-", and 12 chars give
	 * "A1-B2-C3-D4-E5-F6".
	 */
	public static String formatHexPairs(String hex) {
		String format = "";
		int counter = 0;

		for (int index = 0; index < hex.length(); index++) {
			format = text.NetworkStatus.builder(format).append(hex.charAt(index)).toString();
			counter++;

			if (counter == 2) {
				format = format + "-";
				counter = 0;
			}
		}

		return hex.length() == 12 ? format.substring(0, format.length() - 1) : format;
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		switch (this.mode) {
			case 0:
				this.afterTextHook(s);
				final ChatActivity activity = (ChatActivity) this.target;
				final String newText = s.toString();

				// Only a real change sends a notice, so setting the same text again sends nothing.
				if (!newText.equals(this.lastText)) {
					final TcmFileCommand typingNotice = new TcmFileCommand();
					typingNotice.Command = "TPMSG";
					final SendRecvDataTags tags = new SendRecvDataTags();
					tags.data = typingNotice.toJsonByteArray();
					// The notice carries only the command TPMSG, not the typed text.
					AstUtils.sendEncryptedTags(ChatActivity.peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", tags);
					this.lastText = newText;

					// Send is enabled only for input that is not blank.
					activity.sendButton.setEnabled(!activity.inputField.getText().toString().trim().isEmpty());
				}

				break;

			default:
				break;
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		switch (this.mode) {
			case 0:
				this.beforeTextHook(start, count, after, s);
				break;
		}
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int lengthBefore, final int lengthAfter) {
		switch (this.mode) {
			case 0:
				this.onTextHook(start, lengthBefore, lengthAfter, s);
				break;
			default:
				final PowerActivity activity = (PowerActivity) this.target;
				// Строка в верхнем регистре
				String string = activity.macEdit.getText().toString().toUpperCase();
				// Строка из 0123456789ABCDEF
				string = string.replaceAll("[^A-Fa-f0-9]", "");
				// Строка в формате "XX-XX-XX-XX-XX-XX"
				string = formatHexPairs(string);
				// Cursor position in the text as typed, before reformatting.
				final int cursor = activity.macEdit.getSelectionStart();
				if (this.lastText != null) {
					if (this.lastText.length() > 1) {
						// Удалён дефис: удаляем вместе с ним символ перед курсором
						if (this.lastText.replaceAll("[^-]", "").length() > activity.macEdit.getText().toString().toUpperCase().replaceAll("[^-]", "").length()) {
							try {
								string = string.substring(0, cursor - 1) + string.substring(cursor);
							} catch (Exception e) { }
							string = formatHexPairs(string.replaceAll("[^A-Fa-f0-9]", ""));
						}
					}
				}
				// How much reformatting lengthened the text; it is added to the cursor so the
				// cursor stays after the same char. Example: typing "A1B" becomes "A1-B", so
				// position is 1.
				final int position = string.length() - activity.macEdit.getText().toString().toUpperCase().length();
				// Removed while setText runs, so this watcher does not react to its own edit.
				activity.macEdit.removeTextChangedListener(this);
				// "XX-XX-XX-XX-XX-XX"
				if (activity.macEdit.getText().toString().toUpperCase().replaceAll("[^A-Fa-f0-9]", "").length() <= 12) {
					activity.macEdit.setText(string);
					activity.macEdit.setSelection(cursor + position);
					this.lastText = string;
				} else {
					activity.macEdit.setText(this.lastText);
					activity.macEdit.setSelection(this.lastText.length());
				}
				activity.macEdit.addTextChangedListener(this);
				break;
		}
	}
}
