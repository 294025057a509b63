package app.fileops;

import app.core.Seance;
import app.core.SendThread;
import app.json.JsonBuilder;
import ru.sylenix.assistant.NetworkHub;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.FileManActivity;
import ru.sylenix.assistant.R;
import ru.sylenix.assistant.messages.FileFragmentCodec;
import ru.sylenix.assistant.messages.FilenameJsonMessage;
import ru.sylenix.assistant.messages.FilenameJsonMessageW;
import ru.sylenix.assistant.messages.TcmBaseCommand;
import ru.sylenix.assistant.messages.TcmCheckFileHashes;
import ru.sylenix.assistant.messages.TcmDelDirOrFile;
import ru.sylenix.assistant.messages.TcmExpandFileList;
import ru.sylenix.assistant.messages.TcmExpandFileListW;
import ru.sylenix.assistant.messages.TcmFileCopyFinish;
import ru.sylenix.assistant.messages.TcmFileExistsQst;
import ru.sylenix.assistant.messages.TcmFileFragment;
import ru.sylenix.assistant.messages.TcmFileFragmentW;
import ru.sylenix.assistant.messages.TcmFileRename;
import ru.sylenix.assistant.messages.TcmGetDirFileList;
import ru.sylenix.assistant.messages.TcmGetDriveSpace;
import ru.sylenix.assistant.messages.TcmGetDrivesList;
import ru.sylenix.assistant.messages.TcmGetFilesList;
import ru.sylenix.assistant.messages.TcmGetSpecialPath;
import ru.sylenix.assistant.messages.TcmMakeDir;
import ru.sylenix.assistant.messages.TcmSpeedTest;

// Handles the file manager commands of a seance
public final class FileManThread extends SendThread {

    public String lastFragmentName = "";
    public long clientBuild = 0;
    // Fragments are sent as binary packets (seance flag)
    public boolean binaryMode = false;
    // Wide file names are used (seance flag)
    public boolean wideNamesMode = false;

    public FileManThread(int index, String pendingContent) {
        super(index, pendingContent);
    }

    public static final String MODULE_GUID = "{4F0EAEEF-9DCF-4E14-97B2-DC80D2596824}";

    /**
     * The peer of the seance asks to start the file manager of this device (module start request
     * 231). The access of the seance decides: 2 refuses, 1 asks the user first, any other value
     * starts the file server and is sent back as the module's mode.
     */
    public static void startForPeer(android.app.Activity activity, final int seanceId) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null) {
            return;
        }
        int access = seance.state.mFileTransfer;
        if (access == 2) {
            AstUtils.sendCommandAnswer(MODULE_GUID, seanceId, AstUtils.getResString(R.string.fm_access_denied), 2);
            return;
        }
        if (access == 1 && activity != null) {
            new android.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.file_manager)
                    .setMessage(String.format(AstUtils.getResString(R.string.fm_allow_peer), (String) seance.pair.hwid))
                    .setCancelable(false)
                    .setPositiveButton(R.string.fm_yes, (dialog, which) -> serve(seanceId, 0))
                    .setNegativeButton(R.string.fm_no, (dialog, which) -> AstUtils.sendCommandAnswer(MODULE_GUID,
                            seanceId, AstUtils.getResString(R.string.fm_access_denied), 2))
                    .show();
            return;
        }
        serve(seanceId, access == 1 ? 0 : access);
    }

    /**
     * Starts the file server of the seance (once) and tells the peer the module runs in mode.
     */
    public static void serve(int seanceId, int mode) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null) {
            return;
        }
        Thread worker = seance.fileManagerThread;
        if (worker == null || !worker.isAlive()) {
            seance.fileManagerThread = new FileManThread(seanceId, MODULE_GUID);
            seance.fileManagerThread.start();
        }
        AstUtils.writeUserLog((String) seance.pair.hwid, "Обмен файлами");
        AstUtils.sendCommandAnswer(MODULE_GUID, seanceId, "", mode);
    }

    @Override
    public final void onPayload(byte[] payload) {
        String normalizedType = "";
        boolean flgCompact = windowsBuild;
        if (binaryMode) {
            FileFragmentCodec codec = new FileFragmentCodec(payload, true);
            normalizedType = codec.isFileFragment();
            AstUtils.log("FileMan",
                    "FMTrsThread, FCPACKET command = " + normalizedType);
        }
        // without a binary packet type the command is taken from the payload
        String lrvCommand = normalizedType.isEmpty() ? AstUtils.parseCommand(payload) : normalizedType;
        AstUtils.log("FileMan", "FMTrsThread internalProcessPack(): " + lrvCommand);

        // Пришедшие данные - результат обработытки комманды нашим сервером
        if (AstService.seances.get(index).outgoing) {
			Message msg;
            msg = FileManActivity.eventHandler.obtainMessage(408);
            msg.getData().putString("jsonData", new String(payload));
            msg.getData().putByteArray("jsonByteData", payload);
            FileManActivity.eventHandler.sendMessage(msg);
            return;
        }

        if (lrvCommand.compareToIgnoreCase("CMGETSPECIALPATH") == 0) {
            TcmGetSpecialPath res = new TcmGetSpecialPath();
            res = (TcmGetSpecialPath) res.fromJsonString(new String(payload));
            res.Command = "CMGETSPECIALPATH";
            res.e_info = "";
            String specialPath = "";
            String specialPathE_info = "";

            if (res.PathId == -2) {
                try {
                    specialPath = "$:" + AstUtils.appContext.getFilesDir();
                } catch (Exception e) {
                    specialPathE_info = e.getMessage();
                }
            }
            res.Path   = specialPath;
            res.e_info = specialPathE_info;
            if (!res.e_info.isEmpty()) AstUtils.log("E", "Ошибка ip_GetSpecialPath: " + res.e_info);
            byte[] tempData = res.toJsonByteArray();
            send(tempData);
        }
        
        if (lrvCommand.compareToIgnoreCase("CMGETDRIVESLIST") == 0) {
            TcmGetDrivesList tempDrives = new TcmGetDrivesList();
            tempDrives.e_info = "";
            tempDrives.Command = "CMGETDRIVESLIST";
			JsonBuilder driveJson = new JsonBuilder(10);
            driveJson.putValue("$: root", "3");
            driveJson.build(flgCompact);
            tempDrives.Data = new String(((String) driveJson.content).getBytes());
            tempDrives.PANEL_ID = "";
            byte[] tempData = tempDrives.toJsonByteArray();
            send(tempData);
        }

        if (lrvCommand.compareToIgnoreCase("CMGETDRIVESPACE") == 0) {
            AstUtils.log("FileMan", "ip_GetDriveSpace start");
            // Загрузим привышедшие от сервера данные
            TcmGetDriveSpace tempTGS;
            tempTGS = new TcmGetDriveSpace();
            tempTGS = (TcmGetDriveSpace) tempTGS.fromJsonString(new String(payload));
            tempTGS.Path = AstUtils.normalizePath(tempTGS.Path);

            try {
                File tempDir = new File(tempTGS.Path);
                tempTGS.FreeSpace  = tempDir.getUsableSpace();
                tempTGS.TotalSpace = tempDir.getTotalSpace();
            } catch (Exception e) {
                Log.w(e.getMessage(), e);
                tempTGS.FreeSpace  = -1;
                tempTGS.TotalSpace = -1;
            }

            byte[] tgsByte;
            tgsByte = tempTGS.toJsonByteArray();
            send(tgsByte);

            AstUtils.log("FileMan", "ip_GetDriveSpace end");
        }

        if (lrvCommand.compareToIgnoreCase("CMFILECOPYFINISH") == 0) {
            AstUtils.log("FileMan", "ip_FileCopyFinish start");
            TcmFileCopyFinish tempCF;
            tempCF = new TcmFileCopyFinish();
            tempCF = (TcmFileCopyFinish) tempCF.fromJsonString(new String(payload));
            if (tempCF.WasStoppedByUser) {
                AstUtils.writeUserLog(pending, "Отменено");
				NetworkHub.logDatabase.logEventByName
                        (pending,"Обмен файлами","Отменено");
            }
            lastFragmentName = "";
        }

        if (lrvCommand.compareToIgnoreCase("GETTFILESLIST") == 0) {
            AstUtils.log("FileMan", "ip_GetFileList start");

            TcmGetFilesList tempFilesList;
            tempFilesList = new TcmGetFilesList();
            tempFilesList = (TcmGetFilesList) tempFilesList.fromJsonString(new String(payload));
            tempFilesList.Path = AstUtils.normalizePath(tempFilesList.Path);
			
			boolean addUnixLinuxAttr = (!wideNamesMode && !buildThree);

            if (tempFilesList.Path.equals("/")) {

                AstUtils.log("D","getRootDirs called");
                JsonBuilder collector = new JsonBuilder(10);

                String fElement = FileUtils.getExternalStoragePath(AstUtils.appContext);
                if ((!fElement.isEmpty()) && (new File(fElement)).exists()) {
                    collector.put(AstUtils.getResString(R.string.fm_sd_card), FileUtils.describePath(fElement));
                }

                File f = AstUtils.appContext.getFilesDir();
                fElement = f.getAbsolutePath().trim();
                if ((!fElement.isEmpty()) && f.exists()) {
                    collector.put(AstUtils.getResString(R.string.fm_app_storage), FileUtils.describePath(fElement));
                }

                f = Environment.getExternalStorageDirectory();
                fElement = f.getAbsolutePath().trim();
                if ((!fElement.isEmpty()) && f.exists()
                        && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    collector.put(AstUtils.getResString(R.string.fm_shared_storage), FileUtils.describePath(fElement));
                }

                fElement =
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS)
                                .getAbsolutePath().trim();
                if ((!fElement.isEmpty()) && (new File(fElement)).exists()) {
                    collector.put(AstUtils.getResString(R.string.fm_downloads), FileUtils.describePath(fElement));
                } else {
                    AstUtils.log("I", "getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS).getAbsolutePath().trim() return null or path not exists");
                }

                fElement =
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                                .getAbsolutePath().trim();
                if ((!fElement.isEmpty()) && (new File(fElement)).exists()) {
                    collector.put(AstUtils.getResString(R.string.fm_pictures), FileUtils.describePath(fElement));
                } else {
                    AstUtils.log("I", "getExternalStoragePublicDirectory(DIRECTORY_PICTURES).getAbsolutePath().trim() return null or path not exists");
                }

                fElement =
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM)
                                .getAbsolutePath().trim();
                if ((!fElement.isEmpty()) && (new File(fElement)).exists()) {
                    collector.put(AstUtils.getResString(R.string.fm_camera), FileUtils.describePath(fElement));
                }

                fElement =
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MUSIC)
                                .getAbsolutePath().trim();
                if ((!fElement.isEmpty()) && (new File(fElement)).exists()) {
                    collector.put(AstUtils.getResString(R.string.fm_music), FileUtils.describePath(fElement));
                }

                collector.build(addUnixLinuxAttr);
                tempFilesList.Data = new String(((String) collector.content).getBytes());
            } else {
                File tempFN = new File(tempFilesList.Path);
				byte[] dirDataBytes = FileUtils.buildListingBytes(tempFN, addUnixLinuxAttr, false);
                tempFilesList.Data = new String(dirDataBytes);
            }

            File tempChld = new File(tempFilesList.Path);
            if (!tempChld.exists() || !tempChld.isDirectory()) {
                tempFilesList.Data = "";
                tempFilesList.e_info =
                        String.format(
                                AstUtils.getResString(R.string.fm_folder_not_found),
                                tempFilesList.Path);
            }

            if (tempFilesList.e_info == null) tempFilesList.e_info = "";

            if (tempFilesList.e_info.isEmpty()) {
                AstUtils.writeUserLog(pending,
                        "Просмотр папки: " + tempFilesList.Path);
            } else {
                AstUtils.writeUserLog(pending,
                        "Просмотр папки: " + tempFilesList.Path + " : " +
                                tempFilesList.e_info);
            }

            if (tempFilesList.e_info == null) tempFilesList.e_info = "";
            NetworkHub.logDatabase.logEventByName(pending,
                    "Обмен файлами",
                    tempFilesList.e_info.isEmpty() ?
                            "Просмотр папки: " + tempFilesList.Path :
                            "Просмотр папки: " + tempFilesList.Path + " : " +
                                    tempFilesList.e_info);

            byte[] tempData = tempFilesList.toJsonByteArray();
            send(tempData);

            AstUtils.log("FileMan", "ip_GetFileList end");
        }

        if (lrvCommand.compareToIgnoreCase("MAKEDIR") == 0) {
            TcmMakeDir res = new TcmMakeDir();
            res = (TcmMakeDir) res.fromJsonString(new String(payload));

            res.CurrDir = AstUtils.normalizePath(res.CurrDir);
            res.Dir = AstUtils.normalizePath(res.Dir);

            String operationText =
                    "Создание папки: " + res.CurrDir + File.separator + res.Dir;
            File newDir = new File(res.CurrDir, res.Dir);
            String makeDirError;
            try {
                if (newDir.exists()) {
                    makeDirError = AstUtils.getResString(R.string.fm_folder_exists);
                } else if (!newDir.mkdir()) {
                    makeDirError = String.format(AstUtils.getResString(R.string.fm_mkdir_failed_in), res.CurrDir);
                } else {
                    makeDirError = "";
                }
            } catch (Exception e) {
                makeDirError = e.getMessage();
            }
            res.e_info = makeDirError;

            if (res.e_info == null || res.e_info.isEmpty()) {
                AstUtils.writeUserLog(pending, operationText);
                AstUtils.log("F", "Создание папки " + res.CurrDir +
                        "/" + res.Dir);
            } else {
                AstUtils.writeUserLog(pending, operationText + ": " + res.e_info);
                AstUtils.log("E", "Ошибка создания папки " + res.CurrDir + "/" + res.Dir + ": "
                        + res.e_info);
            }

            if (res.e_info == null) res.e_info = "";
            NetworkHub.logDatabase.logEventByName
                    (
                            pending,
                            "Обмен файлами",
                            res.e_info.isEmpty() ? "Создание папки " + res.CurrDir + "/" + res.Dir
                                    :
                                    "Ошибка создания папки " + res.CurrDir +
                                            "/" + res.Dir + ": " + res.e_info
                    );

            // Проинформируем отправляющую программу о состоянии
            res.Command = "MAKEDIR";
            byte[] tempData = res.toJsonByteArray();
            send(tempData);
        }

        if (lrvCommand.compareToIgnoreCase("DELDIRORFILE") == 0) {
            TcmDelDirOrFile res = new TcmDelDirOrFile();
            res = (TcmDelDirOrFile) res.fromJsonString(new String(payload));
            res.FileName = AstUtils.normalizePath(res.FileName);
            String operationText = "Удаление " + res.FileName;
            boolean makeDelete = true;

            if (res.OnlyIfDirEmpty) {
                String pathName = res.FileName;
                File tempDir = new File(pathName);
                boolean hasChildren = FileUtils.hasFiles(tempDir);
                if (hasChildren) makeDelete = false;
            }

            if (makeDelete) {
                res.e_info = FileUtils.deleteFile(res.FileName);
                if (res.e_info != null && !res.e_info.isEmpty()) {
                    res.e_info = "Удаление не выполнено: " + res.e_info;
                    res.Done = false;
                }
            }

            if (res.e_info != null && res.e_info.isEmpty()) {
                AstUtils.writeUserLog(pending, operationText);
                AstUtils.log("F", "Удаление " + res.FileName);
            } else {
                if (res.e_info == null) res.e_info = "";
                AstUtils.writeUserLog(pending, operationText + ": " + res.e_info);
                AstUtils.log("F", "Ошибка удаления " + res.FileName +
                                ": "   + res.e_info);
            }

            if (res.e_info == null) res.e_info = "";
            NetworkHub.logDatabase.logEventByName
                    (
                            pending,
                            "Обмен файлами",
                            res.e_info.isEmpty() ? "Удаление " + res.FileName :
                                    "Ошибка удаления " + res.FileName + ": " + res.e_info
                    );

            byte[] tempData = res.toJsonByteArray();
            send(tempData);
        }

        if (lrvCommand.compareToIgnoreCase("CMSPEEDTEST") == 0) {
            TcmSpeedTest res = new TcmSpeedTest();
            res = (TcmSpeedTest) res.fromJsonString(new String(payload));
            res.Command = "CMSPEEDTESTA";
            res.Data = new byte[1];
            res.e_info = "";

            byte[] tempData = res.toJsonByteArray();
            send(tempData);
        }

        if (lrvCommand.compareToIgnoreCase("FILEFRAGREQ") == 0) {
            if (binaryMode && wideNamesMode) {
                AstUtils.log("FileMan", "ip_FileFragmentReqW start");
                TcmFileFragmentW request = new TcmFileFragmentW();
                if (binaryMode) {
                    FileFragmentCodec codec = new FileFragmentCodec(payload, false);
                    request = codec.asTcmFileFragmentW();
                } else {
                    request = (TcmFileFragmentW) request.fromJsonString(new String(payload));
                }
                request.ulMessage = "";
                request.slMessage = "";
                request.FileName_From = AstUtils.normalizePath(request.FileName_From);

                if (!lastFragmentName.equals(request.FileName_From)) {
                    if (!request.IsFolder) {
                        request.ulMessage = "Выгрузка файла: " + request.FileName_From;
                        request.slMessage = "Выгрузка файла: " + request.FileName_From;
                    } else {
                        request.ulMessage = "Выгрузка папки: " + request.FileName_From;
                        request.slMessage = "Выгрузка папки: " + request.FileName_From;
                    }
                    lastFragmentName = request.FileName_From;
                }

                FileFragment ffParams = new FileFragment();
                ffParams.path = request.FileName_From;
                ffParams.offset = request.Offset;
                ffParams.totalSize = request.FullSize;
                ffParams.chunkSize = request.ReqSize;

                if (!request.IsFolder) {
                    FileUtils.readFileFragment(ffParams);
                } else {
                    ffParams.data = new byte[1];
                }

                request.e_info = ffParams.error;
                if (request.e_info != null && request.e_info.isEmpty()) {
                    request.ResSize = ffParams.data.length;
                    request.FileDone = request.Offset + request.ReqSize >= request.FullSize;
                    if (!binaryMode) {
                        request.MimeData = android.util.Base64.encodeToString(ffParams.data, android.util.Base64.NO_WRAP);
                    }
                }

                if (!binaryMode) {
                    request.Data = new int[1];
                } else {
                    request.Data = AstUtils.toUnsignedIntArray(ffParams.data);
                }
                request.Command = "FILEFRAGA";
                if (request.ulMessage != null && !request.ulMessage.isEmpty()) {
                    AstUtils.writeUserLog(pending, request.ulMessage);
                }
                if (request.slMessage != null && !request.slMessage.isEmpty()) {
                    AstUtils.log("F", request.slMessage);
                    NetworkHub.logDatabase.logEventByName
                            (
                                    pending, "Обмен файлами", request.slMessage
                            );
                    AstUtils.log("D", request.slMessage);
                }

                if (binaryMode) {
                    FileFragmentCodec codec = new FileFragmentCodec(request);
                    byte[] response = codec.TcmFileFragmentWToBytes(request);
                    send(response);
                } else {
                    byte[] tempData = request.toJsonByteArray();
                    send(tempData);
                }
            } else {
                AstUtils.log("FileMan", "ip_FileFragmentReq start");
                TcmFileFragment request = new TcmFileFragment();
                request = (TcmFileFragment) request.fromJsonString(new String(payload));
                request.ulMessage = "";
                request.slMessage = "";
                request.FileName_From = AstUtils.normalizePath(request.FileName_From);

                if (!lastFragmentName.equals(request.FileName_From)) {
                    if (!request.IsFolder) {
                        request.ulMessage = "Выгрузка файла: " + request.FileName_From;
                        request.slMessage = "Выгрузка файла: " + request.FileName_From;
                    } else {
                        request.ulMessage = "Выгрузка папки: " + request.FileName_From;
                        request.slMessage = "Выгрузка папки: " + request.FileName_From;
                    }
                    lastFragmentName = request.FileName_From;
                }

                FileFragment ffParams = new FileFragment();
                ffParams.path = request.FileName_From;
                ffParams.offset = request.Offset;
                ffParams.totalSize = request.FullSize;
                ffParams.chunkSize = request.ReqSize;

                if (!request.IsFolder) {
                    FileUtils.readFileFragment(ffParams);
                } else {
                    ffParams.data = new byte[1];
                }

                request.e_info = ffParams.error;
                if (request.e_info != null && request.e_info.isEmpty()) {
                    request.ResSize = ffParams.data.length;
                    request.FileDone = request.Offset + request.ReqSize >= request.FullSize;
                    request.MimeData = android.util.Base64.encodeToString(ffParams.data, android.util.Base64.NO_WRAP);
                }

                request.Data = new int[1];
                request.Command = "FILEFRAGA";
                if (request.ulMessage != null && !request.ulMessage.isEmpty()) {
                    AstUtils.writeUserLog(pending, request.ulMessage);
                }
                if (request.slMessage != null && !request.slMessage.isEmpty()) {
                    AstUtils.log("F", request.slMessage);
                    NetworkHub.logDatabase.logEventByName
                            (
                                    pending, "Обмен файлами", request.slMessage
                            );
                    AstUtils.log("D", request.slMessage);
                }

                byte[] tempData = request.toJsonByteArray();
                send(tempData);
            }
        }

        if (lrvCommand.compareToIgnoreCase("EXPANDFILELIST") == 0) {
            if (binaryMode && wideNamesMode) {
                TcmExpandFileListW res = new TcmExpandFileListW();
                res = (TcmExpandFileListW) res.fromJsonString(new String(payload));
                if (res.FileMasks.equals("*.*") || res.FileMasks.equals("*")) {
                    res.FileMasks = "";
                }
                for (int ii = 0; ii < res.Files.length; ii++) {
                    FilenameJsonMessageW tempMessage = res.Files[ii];
                    tempMessage.Filename = AstUtils.normalizePath(tempMessage.Filename);
                }

                MessageBatch params = new MessageBatch();
                params.fileMask = res.FileMasks;
                params.messages = new FilenameJsonMessage[res.Files.length];
                for (int ii = 0; ii < res.Files.length; ii++) {
                    FilenameJsonMessageW tempMessage = res.Files[ii];
                    params.messages[ii] = new FilenameJsonMessage(tempMessage.Filename);
                }

                if (this.wideNamesMode == true) {
                    params.ansi = false;
                } else {
                    params.ansi = flgCompact;
                }
                res.Command = "EXPANDFILELIST";
                res.e_info = null;
                res.PANEL_ID = "";
                res.FileMasks = "";
                res.Data = FileUtils.collectCopyEntries(params);
                res.AllSize = params.totalSize;
                byte[] tempData = res.toJsonByteArray();
                send(tempData);
            } else {
                TcmExpandFileList res = new TcmExpandFileList();
                res = (TcmExpandFileList) res.fromJsonString(new String(payload));
                if (res.FileMasks.equals("*.*") || res.FileMasks.equals("*")) {
                    res.FileMasks = "";
                }
                for (int ii = 0; ii < res.Files.length; ii++) {
                    FilenameJsonMessage tempMessage = res.Files[ii];
                    tempMessage.Filename = AstUtils.normalizePath(tempMessage.Filename);
                }

                MessageBatch params = new MessageBatch();
                params.fileMask = res.FileMasks;
                params.messages = res.Files;
                params.ansi = flgCompact;

                res.Command = "EXPANDFILELIST";
                res.e_info = null;
                res.PANEL_ID = "";
                res.FileMasks = "";
                res.Data = FileUtils.collectCopyEntries(params);
                res.AllSize = params.totalSize;
                byte[] tempData = res.toJsonByteArray();
                send(tempData);
            }
        }

        if (lrvCommand.compareToIgnoreCase("FILEEXSTQ") == 0
                || lrvCommand.compareToIgnoreCase("FILEEXSTQC") == 0) {
            TcmFileExistsQst request = new TcmFileExistsQst();
            request = (TcmFileExistsQst) request.fromJsonString(new String(payload));
            request.FileName = AstUtils.normalizePath(request.FileName);
            if (this.wideNamesMode && !request.wFileName.isEmpty()) {
                request.FileName = AstUtils.normalizePath(request.wFileName);
            }
            String fName = request.FileName;
            boolean folderReq = request.IsFolder;

            request.e_info = "";
            File f = new File(fName);
            boolean fileExists = f.exists();
            double fileDate = 0.0;
            long fileSize = 0;

            if (fileExists && !folderReq) {
                fileSize = f.length();
                long lastModified = f.lastModified();
                long timeStamp = new Date(lastModified).getTime();
                int timeZone = TimeZone.getDefault().getOffset(lastModified);
                // milliseconds to days since 1899-12-30
                fileDate = (timeStamp + timeZone) / 1000.0 / 86400.0
                        + 25569.0;
            }
            request.Exists = fileExists;
            request.FileSize = fileSize;
            request.FileDate = fileDate;

            if (fileExists) {
                if (!request.IsFolder) {
                    FileFragment ffParams = new FileFragment();
                    ffParams.path = request.FileName;
                    ffParams.totalSize = fileSize;
                    ffParams.chunkSize = request.FragSize;
                    request.FileHashes = FileUtils.computeFileHashes(ffParams);
                    request.FragCount = ffParams.chunkCount;
                } else {
                    request.FragCount = 0;
                    request.FileSize = 0;
                    request.FileHashes = FileUtils.newZeroHashes();
                }
            } else {
                request.FragCount = 0;
                request.FileSize = 0;
                request.FileHashes = FileUtils.newZeroHashes();
            }
            if (request.Command.equals("FILEEXSTQC")) {
                request.Command = "FILEEXSTAC";
            } else {
                request.Command = "FILEEXSTA";
            }
            byte[] tempData = request.toJsonByteArray();
            send(tempData);
        }

        if (lrvCommand.compareToIgnoreCase("FILEFRAG") == 0) {
            if (binaryMode && wideNamesMode) {
                getFileFragmentW(payload);
            } else {
                getFileFragment(payload);
            }
        }

        if (lrvCommand.compareToIgnoreCase("CMCHECKFILEHASHES") == 0) {
            TcmCheckFileHashes request = new TcmCheckFileHashes();
            request = (TcmCheckFileHashes) request.fromJsonString(new String(payload));
            if (this.wideNamesMode && !request.wFileName.isEmpty()) {
                request.FileName = request.wFileName;
            }
            request.FileName = AstUtils.normalizePath(request.FileName);
            String fName = request.FileName;

            File f = new File(fName);
            boolean fileExists = f.exists();
            double fileDate = 0.0;
            long fileSize = 0;

            if (fileExists) {
                fileSize = f.length();
                long lastModified = f.lastModified();
                long timeStamp = new Date(lastModified).getTime();
                int timeZone = TimeZone.getDefault().getOffset(lastModified);
                fileDate = (timeStamp + timeZone) / 1000.0 / 86400.0
                        + 25569.0;
            }

            if (fileExists) {
                FileFragment ffParams = new FileFragment();
                ffParams.path = request.FileName;
                ffParams.totalSize = fileSize;
                ffParams.chunkSize = request.FragSize;
                request.Diffs = FileUtils.compareHashes(
                        FileUtils.computeFileHashes(ffParams), request.FileHashes,
                        request.FragSize, ffParams.chunkCount, request.FragCount).diffs;

                if (request.Diffs) {
                    request.e_info = "Файл " + request.FileName + " не совпадает с исходным";
                    AstUtils.log("F", "File " + request.FileName + " differs by hashes from other side");

                    String oldName = request.RenameIfDiffs ?
                            FileUtils.renameToBadCopy(request.FileName) : "";

                    if (!oldName.isEmpty()) request.e_info += " (не переименован: " + oldName + ")";
                }
                request.FileHashes = FileUtils.newZeroHashes();
            }

            byte[] tempData = request.toJsonByteArray();
            send(tempData);
        }

        if (lrvCommand.compareToIgnoreCase("GETDIRFILELIST") == 0) {
            AstUtils.log("FileMan", "ip_GetDirFileList start");
            TcmGetDirFileList res = new TcmGetDirFileList();
            res = (TcmGetDirFileList) res.fromJsonString(new String(payload));
            // Older client builds do not support this command
            if ((flgCompact && (clientBuild < 2993)) || (this.buildThree && (clientBuild <= 3013))) {
                res.e_info = "Для поддержки этой функции необходимо обновить ваше приложение";
                byte[] tempData = res.toJsonByteArray();
                send(tempData);
            } else {
                res.Dir = AstUtils.normalizePath(res.Dir);
                AstUtils.log("FileMan", "res.Dir = " + res.Dir);

                if (res.FileMasks.isEmpty() || res.FileMasks.equals("*.*")) res.FileMasks = "*";
                File tempDir = new File(res.Dir);
                byte[] dirDataBytes = FileUtils.buildListingBytes(tempDir, flgCompact, res.ScanSubDirs);
                res.Data = new String(dirDataBytes);
                byte[] tempData = res.toJsonByteArray();
                send(tempData);
                AstUtils.log("FileMan", "ip_GetDirFileList end");
            }
        }

        if (lrvCommand.compareToIgnoreCase("FILERENAME") == 0) {
            TcmFileRename res = new TcmFileRename();
            res = (TcmFileRename) res.fromJsonString(new String(payload));
            res.OldName = AstUtils.normalizePath(res.OldName);
            res.NewName = AstUtils.normalizePath(res.NewName);

            String operationText = "Переименование " + res.OldName + " -> " + res.NewName;
            try {
                String operationError = FileUtils.renameFile(res.OldName, res.NewName);
                if (!operationError.isEmpty()) throw new Exception(operationError);
            } catch (Exception e) {
                Log.w(e.getMessage(), e);
                res.e_info = e.getMessage();
                res.NewName = "";
                AstUtils.writeUserLog(pending, operationText + ": " + res.e_info);
                AstUtils.log("F", operationText + ": " + res.e_info);
            }

            if (res.e_info != null && res.e_info.isEmpty()) {
                AstUtils.writeUserLog(pending, operationText);
                AstUtils.log("F", operationText);
            }
            if (res.e_info == null) res.e_info = "";
            NetworkHub.logDatabase.logEventByName
                    (
                            pending,
                            "Обмен файлами",
                            res.e_info.isEmpty() ? operationText :
                                    operationText + ": " + res.e_info
                    );
            byte[] tempData = res.toJsonByteArray();
            send(tempData);
        }
        AstUtils.log("FileMan", "FMTrsThread: " + lrvCommand + " processed");
    }

    public final void getFileFragment(byte[] payload) {
        AstUtils.log("FileMan", "ip_GetFileFragment start");
        long tStart = System.nanoTime();
        TcmFileFragment request = new TcmFileFragment();
        request = (TcmFileFragment) request.fromJsonString(new String(payload));
        request.ulMessage = "";
        request.slMessage = "";
        request.FileName_To = AstUtils.normalizePath(request.FileName_To);
        String fName = request.FileName_To;
        File localFile = new File(fName);
        boolean folderReq = request.IsFolder;
        String operationText;

        try {
            FileUtils.ensureDirectory(localFile.getParentFile().getAbsolutePath());

            if (folderReq) {
                operationText = "Загрузка папки " + request.FileName_To;
                if (FileUtils.ensureDirectory(request.FileName_To)) {
                    request.ulMessage = operationText;
                    request.slMessage = operationText;
                } else {
                    request.e_info = "Папка не создана";
                    request.ulMessage = operationText + ": " + request.e_info;
                    request.slMessage = operationText + ": " + request.e_info;
                }
            } else {
                if (request.ReqSize == -1) {
                    String deleteError = FileUtils.deleteFile(request.FileName_To);
                    if (deleteError.isEmpty()) {
                        request.slMessage = "Отменено, удален файл " + request.FileName_To;
                    } else {
                        request.slMessage = "Отменено, файл НЕ удален " + request.FileName_To;
                    }
                } else {
                    if (!lastFragmentName.equals(request.FileName_To)) {
                        request.ulMessage = "Загрузка файла: " + request.FileName_To;
                        lastFragmentName = request.FileName_To;
                    }
                    request.slMessage = "Загрузка файла: " + request.FileName_To;
                }

                FileFragment ffParams = new FileFragment();
                ffParams.path = request.FileName_To;
                ffParams.data = android.util.Base64.decode(request.MimeData, android.util.Base64.NO_WRAP);
                ffParams.offset = request.Offset;
                ffParams.totalSize = request.FullSize;
                if (request.ReqSize != -1 && !FileUtils.writeFileFragment(ffParams)) {
                    throw new Exception("Ошибка записи " + ffParams.error);
                }
            }

            request.Data = new int[1];
            request.MimeData = "";

            // A cancelled transfer gets no reply
            if (request.ReqSize == -1) return;

        } catch (Exception e) {
            request.e_info = e.getMessage();
            AstUtils.log("F", "ip_GetFileFragment: " +
                    request.e_info);
        }

        if (request.ulMessage != null && !request.ulMessage.isEmpty()) {
            AstUtils.writeUserLog(pending, request.ulMessage);
            NetworkHub.logDatabase.logEventByName
                    (
                            pending, "Обмен файлами", request.ulMessage
                    );
        }

        if (request.slMessage != null && !request.slMessage.isEmpty()) {
            AstUtils.log("F", request.slMessage);
        }

        request.Command = "FILEFRAGA";
        byte[] tempData = request.toJsonByteArray();
        send(tempData);
        AstUtils.log("D", "ip_GetFileFragment for " + (System.nanoTime() - tStart) / 1000000 + " ms");
    }


    public final void getFileFragmentW(byte[] payload) {
        AstUtils.log("FileMan", "ip_GetFileFragmentW start");
        long tStart = System.nanoTime();

        TcmFileFragmentW request = new TcmFileFragmentW();
        if (binaryMode) {
            FileFragmentCodec codec = new FileFragmentCodec(payload, false);
            request = codec.asTcmFileFragmentW();
        } else {
            request = (TcmFileFragmentW) request.fromJsonString(new String(payload));
        }

        request.ulMessage = "";
        request.slMessage = "";
        request.FileName_To = AstUtils.normalizePath(request.FileName_To);
        String fName = request.FileName_To;
        File localFile = new File(fName);
        boolean folderReq = request.IsFolder;

        try {
            FileUtils.ensureDirectory(localFile.getParentFile().getAbsolutePath());

            if (folderReq) {
                String operationText = "Загрузка папки " + request.FileName_To;
                if (FileUtils.ensureDirectory(request.FileName_To)) {
                    request.ulMessage = operationText;
                    request.slMessage = operationText;
                } else {
                    request.e_info = "Папка не создана";
                    request.ulMessage = operationText + ": " + request.e_info;
                    request.slMessage = operationText + ": " + request.e_info;
                }
            } else {
                if (request.ReqSize == -1) {
                    String deleteError = FileUtils.deleteFile(request.FileName_To);
                    if (deleteError.isEmpty()) {
                        request.slMessage = "Отменено, удален файл " + request.FileName_To;
                    } else {
                        request.slMessage = "Отменено, файл НЕ удален " + request.FileName_To;
                    }
                } else {
                    if (!lastFragmentName.equals(request.FileName_To)) {
                        request.ulMessage = "Загрузка файла: " + request.FileName_To;
                        lastFragmentName = request.FileName_To;
                    }
                    request.slMessage = "Загрузка файла: " + request.FileName_To;
                }

                FileFragment ffParams = new FileFragment();
                ffParams.path = request.FileName_To;
                ffParams.data = AstUtils.intArrayToBytes(request.Data);
                ffParams.offset = request.Offset;
                ffParams.totalSize = request.FullSize;
                if (request.ReqSize != -1 && !FileUtils.writeFileFragment(ffParams)) {
                    throw new Exception("Ошибка записи " + ffParams.error);
                }
            }

            request.Data = new int[1];
            request.MimeData = "";

            // A cancelled transfer gets no reply
            if (request.ReqSize == -1) return;

        } catch (Exception e) {
            request.e_info = e.getMessage();
            AstUtils.log("F", "ip_GetFileFragmentW: " +
                    request.e_info);
        }

        if (request.ulMessage != null && !request.ulMessage.isEmpty()) {
            AstUtils.writeUserLog(pending, request.ulMessage);
            NetworkHub.logDatabase.logEventByName
                    (
                            pending, "Обмен файлами", request.ulMessage
                    );
        }

        if (request.slMessage != null && !request.slMessage.isEmpty()) {
            AstUtils.log("F", request.slMessage);
        }

        request.Command = "FILEFRAGA";
        byte[] tempData = request.toJsonByteArray();
        send(tempData);
        AstUtils.log("D", "ip_GetFileFragmentW for " + (System.nanoTime() - tStart) / 1000000 + " ms");
    }

    @Override
    public final void run() {
        Seance actSeance = AstService.seances.get(index);

        clientBuild = actSeance.clientBuild;

        binaryMode = actSeance.flags.binaryFiles;
        wideNamesMode = actSeance.flags.wideNames;

        Thread.currentThread().setName("FMTrsThread");
        AstUtils.log("I", "FMTrsThread for " + actSeance.pair.name + " started");

        for (; ; ) {

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Log.w(e.getMessage(), e);
            }

            if (index >= 0 && actSeance.removed) {
                return;
            }

            if (ready) {
                if (!pending.isEmpty()) {
                    if (index >= 0 && actSeance.paused && !actSeance.outgoing) {
                        // обнулим происходящую у нас закачку файла
                        lastFragmentName = "";
                        TcmBaseCommand commCommand =
                                new TcmBaseCommand();
                        commCommand.Command = "CMSERVERPAUSED";
                        commCommand.e_info = "";
                        byte[] tempData = commCommand.toJsonByteArray();
                        send(tempData);
                    } else onPayload(payload);
                    pending = "";
                    ready = false;
                }
            }
        }
    }
}
