package ru.sylenix.assistant;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import app.fileops.FileEntry;
import app.fileops.FileMessageSender;
import app.fileops.FileUtils;
import ru.sylenix.assistant.messages.TcmFileRename;
import ui.AppAlertDialog;

// Переименование файла или папки по нажатию кнопки диалога.
public final class RenameClickListener implements View.OnClickListener {
    public final FileManActivity activity;
    public final String[] nameHolder;
    public final EditText nameInput;
    public final String oldName;
    public final AppAlertDialog dialog;
    public final FileEntry entry;

    public RenameClickListener(FileManActivity activity, String[] nameHolder, EditText nameInput, String oldName,
                               AppAlertDialog dialog, FileEntry entry) {
        this.activity = activity;
        this.nameHolder = nameHolder;
        this.nameInput = nameInput;
        this.oldName = oldName;
        this.dialog = dialog;
        this.entry = entry;
    }

    // A name must not be empty, "." or "..", nor hold a path separator or a character that
    // Windows forbids in names.
    public static boolean isValidName(String name) {
        if (name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onClick(View view) {
        String newName = nameInput.getText().toString();
        nameHolder[0] = newName;
        if (newName.trim().isEmpty()) {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_enter_name));
            return;
        }
        if (!isValidName(newName)) {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_bad_name));
            return;
        }
        dialog.dismiss();
        if (newName.equals(oldName)) {
            return;
        }
        String operation = "Переименование " + oldName + " -> " + newName;
        if (!activity.localMode) {
            FileMessageSender client = activity.client;
            String newPath = AstUtils.ensureTrailingSlash(activity.filepath, activity.isNetworkCapable) + newName;
            String error;
            try {
                TcmFileRename rename = new TcmFileRename();
                rename.Command = "FILERENAME";
                rename.OldName = entry.fullPath;
                rename.NewName = newPath;
                if (client.useExtendedNames) {
                    rename.wOldName = entry.fullPath;
                    rename.wNewName = newPath;
                }
                client.sendPayload(rename.toJsonByteArray());
                error = "";
            } catch (Exception e) {
                Log.w(e.getMessage(), e);
                error = e.getMessage();
            }
            if (error.isEmpty()) {
                activity.changedPath = newPath;
                activity.showProgress(true);
                FileManActivity.appendLog(operation, false);
            } else {
                FileManActivity.appendLog(operation + ", ошибка: " + error, true);
            }
            return;
        }
        String newPath = new File(new File(entry.fullPath).getParent(), newName).getAbsolutePath();
        String error = FileUtils.renameFile(entry.fullPath, newPath);
        if (error.isEmpty()) {
            activity.changedPath = newPath;
            FileManActivity.appendLog(operation, false);
        } else {
            AstUtils.sendStatusError(1, error);
            FileManActivity.appendLog(operation + ", ошибка: " + error, true);
        }
        activity.listDirectory(activity.filepath);
    }
}
