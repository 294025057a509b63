/*
 * Drives the support screen's buttons, with the action fixed by the mode given at construction.
 * Mode 0 empties the cache attach folder and opens a system file chooser. Any mode other than 0
 * and 1 drops the current attachment. Mode 1 saves the contact fields, validates the form, dumps
 * this process's logcat into log.zip and builds a request body from the activity's template
 * strings. It then hands that body to a ResultTask on a new thread. The send path reads the
 * activity's inputs, attachment path and templates, and each failed validation ends the click
 * before any request is built.
 */
package ru.sylenix.assistant;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipOutputStream;

import app.core.Connection;
import app.util.Logger;
import app.remote.input.ResultTask;

public final class SupportClickListener implements View.OnClickListener {
  public final int mode;
  public final SupportActivity activity;

  public SupportClickListener(SupportActivity act, int action) {
    mode = action;
    activity = act;
  }

  @Override
  final public void onClick(View view) {
      switch (mode) {
        case 0: { // Attach
          // Clear attachment directory before attaching new file
          AstUtils.clearDirectory(activity.getCacheDir() + "/attach");
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("*/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
				
          try {
            // Request code 42 identifies the picked file when the result returns to
            // SupportActivity.
            activity.startActivityForResult(Intent.createChooser(intent, "Выберите файл"), 42);
          } catch (ActivityNotFoundException ex) {
            // With no app to handle the chooser, the click only logs and shows a notice.
            AstUtils.log("", "Нет приложения для выбора файлов");
            AstUtils.sendStatusNotice(0, "Установите файловый менеджер");
          }
        } break;
				
        case 1: { // Send
          // The contact fields are saved before validation, so they are kept even when the send is
          // then rejected.
          AstUtils.saveEncryptedPref(activity, "SUPP_NAME", activity.nameInput.getText().toString());
          AstUtils.saveEncryptedPref(activity, "SUPP_MAIL", activity.mailInput.getText().toString());
          AstUtils.saveEncryptedPref(activity, "SUPP_PHONE", activity.phoneInput.getText().toString());

          // The || chain stops at the first field that fails, so later fields are not checked;
          // phone is not among the required fields.
          if (!SupportActivity.validateNotEmpty(AstUtils.getResString(R.string.supp_hint_name), activity.nameInput.getText().toString())
            ||
            !SupportActivity.validateNotEmpty(AstUtils.getResString(R.string.supp_hint_mail), activity.mailInput.getText().toString())
            ||
            !SupportActivity.validateNotEmpty(AstUtils.getResString(R.string.supp_hint_org), activity.orgInput.getText().toString())
            ||
            !SupportActivity.validateNotEmpty(AstUtils.getResString(R.string.supp_hint_msg), activity.messageInput.getText().toString())
          )
            break;

          final String mailInput = activity.mailInput.getText().toString();
          // The email must be non-empty and match Android's EMAIL_ADDRESS pattern.
          boolean validMail = mailInput != null && !mailInput.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(mailInput).matches();

          if (!validMail) {
            AstUtils.sendResError(R.string.wrong_mail);
          }

          // break leaves the switch, ending the click without sending.
          if (!validMail)
            break;

          // Check file size
          if (!activity.attachedFilePath.isEmpty() && AstUtils.getFileSize(activity.attachedFilePath) > AppState.mMaxFileSize) {
            // The notice shows the attachment's actual size, formatted, not the limit.
            AstUtils.sendStatusError(0, String.format(AstUtils.getResString(R.string.error_attachment_size), AstUtils.formatFileSize(AstUtils.getFileSize(activity.attachedFilePath))));
            break;
          }

          // Check for forbidden characters
          if (!(AstUtils.checkForbiddenChars(activity.nameInput.getText().toString(), true)
              &&
              AstUtils.checkForbiddenChars(activity.phoneInput.getText().toString(), true)
              &&
              AstUtils.checkForbiddenChars(activity.orgInput.getText().toString(), true)
              &&
              AstUtils.checkForbiddenChars(activity.mailInput.getText().toString(), true)
              &&
              AstUtils.checkForbiddenChars(activity.messageInput.getText().toString(), true)
            )) {
            break;
          }
			
          // A fresh logcat.log is produced on each send.
          final String logPath = activity.getFilesDir() + "/log/logcat.log";
          // Delete existing logcat.log if present
          final File logcatArchive = new File(logPath);

          if (logcatArchive.exists()) {
            if (!logcatArchive.delete()) {
              // A failed delete is only logged; the FileWriter below truncates the file when it
              // opens it.
              Logger.log("Error delete logcat archive: ", logPath, "");
            }
          }

		        final String packageName = activity.getPackageName();
			      Process process = null;
            BufferedReader reader = null;
            BufferedWriter writer = null;

          try {
            // -d dumps the buffer and exits instead of streaming, -v time adds timestamps, and
            // --pid limits output to this process.
            final String [] logcatCmd = { 
                "logcat",
                "-d",
                "-v",
                "time",
                "--pid",
                "" + android.os.Process.myPid(),
            };

            // Output is read to the end on the calling thread, so the click waits until logcat has
            // finished.
            process = Runtime.getRuntime().exec(logcatCmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final File file = new File(logPath);
            
            // Creates the log folder on first use so the FileWriter can open the file.
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();

            writer = new BufferedWriter(new FileWriter(file));
            String ln;

            while ((ln = reader.readLine()) != null) {
              // Only lines containing the package name, AsstLog or Assistant are kept; a system
              // line containing none of the three is dropped.
              if (ln.contains(packageName) ||
              ln.contains("AsstLog") ||
              ln.contains("Assistant")
              ) {
                writer.write(ln);
                writer.newLine();
              }
            }

            writer.flush();
            AstUtils.log("", "Logcat saved to: " + logPath);
          } catch (Exception e) {
            // A failure here is only logged and the send goes on with whatever the log folder
            // holds.
            AstUtils.log("", "Error reading logcat: " + e.getMessage());
          } finally {
            // Each close is guarded on its own, so a failing close does not skip the other close
            // or the process destroy.
            if (reader != null) {
              try { reader.close(); } catch (IOException e) { }
            }

            if (writer != null) {
              try { writer.close(); } catch (IOException e) { }
            }

            if (process != null) process.destroy();
          }

          // The attach folder must exist before log.zip is written inside it.
          activity.ensureAttachDir();

          // Create log.zip from the log folder containing logcat.log
          final String sourcePath = activity.getFilesDir() + "/log";
          final String zipPath = activity.getFilesDir() + "/attach/log.zip";
          final File sourceDir = new File(sourcePath);
          final File zipFile = new File(zipPath);
          // Stays false unless addDirToZip reports success; both failure paths inside the try
          // delete the partial zip.
          boolean zipCreated = false;

          // Validate source
          if (!sourceDir.exists()) {
            Logger.log("ZIP: source folder does not exist: ", sourcePath, "");
          } else if (!sourceDir.isDirectory()) {
            Logger.log("ZIP: source is not a directory: ", sourcePath, "");
          } else if (zipFile.exists() && !zipFile.delete()) {
            // Existing zip could not be removed
            Logger.log("ZIP: cannot delete exisiting file: ", zipPath, "");
          } else {
            // Create zip recursively
            try (FileOutputStream fileOut = new FileOutputStream(zipFile);
                 ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut))) {
              // sourceDir is passed as both the root and the current folder, with one 1024-byte
              // buffer reused for copying.
              zipCreated = Connection.addDirToZip(sourceDir, sourceDir, zipOut, new byte[1024]);

              if (zipCreated) {
                AstUtils.log("", "ZIP: archive created: " + zipPath);
              } else {
                zipFile.delete();
              }
            } catch (IOException e) {
              AstUtils.log("", "ZIP: error creating archive: " + e.getMessage());
              zipFile.delete();
              zipCreated = false;
            }
          }

          // A failed zip shows an error notice, and the click then continues to the size check and
          // request below.
          if (!zipCreated) {
            AstUtils.sendResError(R.string.error_error);
          }

          // Check file size before processing
          long fileSize = AstUtils.getFileSize(activity.getFilesDir() + "/attach/log.zip");

          // Unlike the attachment check above, this notice formats the limit and not the zip's own
          // size.
          if (fileSize > AppState.mMaxFileSize) {
            AstUtils.sendStatusError(0, String.format(AstUtils.getResString(R.string.error_attachment_size), AstUtils.formatFileSize(AppState.mMaxFileSize)));
            break;
          }

          try {
            // The app version name with a fixed suffix, the device model and the OS version are
            // appended below the user's message.
            String extraStr = "Application version: " + AstUtils.getAppVersionName(activity) + " (197/4.9)\n";

            extraStr += "Device: " + AppState.deviceModel + '\n';
		        extraStr += "OS version: " + AppState.osVersion;
            final String messageStr = (activity.messageInput.getText().toString().trim()) + "\n" + extraStr;

            // Form final request
			      final String fullModel = activity.formFieldsPart
              .replace("%SAVEMODEL.SENDER%", activity.nameInput.getText().toString().trim())
              .replace("%SAVEMODEL.EMAIL%", activity.mailInput.getText().toString().trim())
              .replace("%SAVEMODEL.ORGNAME%", "")
		          .replace("%SAVEMODEL.Phone%", activity.phoneInput.getText().toString().trim())
			        .replace("%SAVEMODEL.THEME%", activity.orgInput.getText().toString().trim())
			        .replace("%SAVEMODEL.MESSAGE%", messageStr)
              .replace("%SAVEMODEL.FILENAME%", "log.zip");

			      // The filled form template is followed directly by the raw bytes of log.zip.
			      final byte[] filesPart1 = AstUtils.concatBytes(
				      fullModel.getBytes(StandardCharsets.UTF_8), AstUtils.readFileBytes(activity.getFilesDir() + "/attach/log.zip")
			      );

			      final byte[] file1Part;

			      // With no attachment, the file part is still sent with an empty file name and no
			      // content bytes.
			      if (!activity.attachedFilePath.isEmpty()) {
				      file1Part = AstUtils.concatBytes(activity.file1Part
                .replace("%SAVEMODEL.FILENAME%", new File(activity.attachedFilePath).getName()).getBytes(StandardCharsets.UTF_8),
                AstUtils.readFileBytes(activity.attachedFilePath)
              );
			      } else {
              file1Part = activity.file1Part
              .replace("%SAVEMODEL.FILENAME%", "").getBytes(StandardCharsets.UTF_8);
		        }

            // The closing template, with its license placeholder left empty.
            final byte[] filesPart2 = activity.emptyFilesPart.replace("%SAVEMODEL.LICENSENUMBER%", "").getBytes(StandardCharsets.UTF_8);
			      final byte[] filesPart = AstUtils.concatBytes(AstUtils.concatBytes(filesPart1, file1Part), filesPart2);
			      // %DATA_LENGTH% gets the body's UTF-8 byte length, not its character count; for
			      // example a 10-letter Cyrillic message adds 20 bytes. The filled headers are
			      // then placed before the body.
			      final byte[] requestData = AstUtils.concatBytes(
				      activity.requestHeaders
				        .replace("%DATA_LENGTH%", String.valueOf((filesPart.length)))
				        .getBytes(StandardCharsets.UTF_8),
				      filesPart
			      );
			
              // The progress dialog opens before the ResultTask with code 3 starts on its own
              // thread, so the request work stays off the UI thread.
              activity.progressDialog.show();
              // Create and start thread for sending data
              new Thread(new ResultTask(activity, requestData, 3)).start();
          } catch (Exception e) {
            // An exception while reading files or building the body is only logged, and the
            // progress dialog stays closed.
            Logger.logError(e, new StringBuilder("Error send: "), "");
          }
        } break;

        default: {
          // With the path cleared, a later send skips the attachment size check and sends an empty
          // file part.
          activity.attachedFilePath = "";
          ((View) activity.attachButton.getParent()).setVisibility(View.INVISIBLE);
          activity.fileNameView.setText(R.string.status_no_file);
        }
      }
  }
}
