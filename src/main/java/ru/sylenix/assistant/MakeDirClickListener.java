package ru.sylenix.assistant;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import ru.sylenix.assistant.messages.TcmMakeDir;
import app.fileops.FileMessageSender;
import ui.AppAlertDialog;

// Создание папки по нажатию кнопки диалога.
public final class MakeDirClickListener implements android.view.View.OnClickListener {
    public final FileManActivity activity;

    public final String[] nameHolder;

    public final EditText nameInput;

    public final AppAlertDialog dialog;

    public MakeDirClickListener(FileManActivity activity, String[] nameHolder, EditText nameInput, AppAlertDialog dialog) {
        this.activity = activity;
        this.nameHolder = nameHolder;
        this.nameInput = nameInput;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String path;
        String error;

        String name = nameInput.getText().toString();
        nameHolder[0] = name;
        if (name.trim().isEmpty()) {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_enter_name));
            return;
        }
        if (!RenameClickListener.isValidName(name)) {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_bad_name));
            return;
        }
        dialog.dismiss();

        if (activity.localMode == false) {
            FileMessageSender client = activity.client;
            String currentPath = activity.filepath;
            String dirName = nameHolder[0];
            try {
                TcmMakeDir makeDir = new TcmMakeDir();
                makeDir.Command = "MAKEDIR";
                makeDir.CurrDir = currentPath;
                makeDir.Dir = dirName;
                if (client.useExtendedNames) {
                    makeDir.wCurrDir = currentPath;
                    makeDir.wDir = dirName;
                }
                client.sendPayload(makeDir.toJsonByteArray());
                error = "";
            } catch (Exception e) {
                Log.w(e.getMessage(), e);
                error = e.getMessage();
            }
            if (error.isEmpty()) {
                activity.changedPath = AstUtils.ensureTrailingSlash(activity.filepath, activity.isNetworkCapable) + nameHolder[0];
                activity.showProgress(true);
                FileManActivity.appendLog("Создание папки " + nameHolder[0], false);
            } else {
                FileManActivity.appendLog("Создание папки " + nameHolder[0] + ", ошибка: " + error, true);
            }
            return;
        }
        String currentPath = activity.filepath;
        String dirName = nameHolder[0];
        makeDir:
        {
            try {
                path = AstUtils.ensureTrailingSeparator(currentPath) + dirName;
                if (!new File(path).mkdir()) {
                    AstUtils.sendStatusError(1, AstUtils.getResString(R.string.fm_mkdir_failed));
                    AstUtils.log("", "Ошибка при создании папки " + path + ", возможно указано неверное имя или нет прав для записи");
                }
            } catch (Exception e) {
                AstUtils.sendStatusNotice(0, "Ошибка создания папки: " + e.getMessage());
                break makeDir;
            }
            activity.changedPath = AstUtils.ensureTrailingSeparator(currentPath) + dirName;
            activity.listDirectory(currentPath);
        }
        FileManActivity.appendLog("Создание папки " + nameHolder[0], false);
    }
}
