/*
 * Copies or moves a list of files and folders between this device and a connected peer on a worker
 * thread, carrying file data in fragments. run() takes its entries (path, size) from
 * activity.expandResult, which it either reads after requestFileList's wait returns or assigns
 * from toRecvTable. It then sizes fragments from a speed test and walks the entries, downloading
 * peer data into local files or uploading local data to the peer. After each request to the peer,
 * the code blocks on activity.responseLock until another thread notifies it and reads the answer
 * from shared holders such as fragmentHolder, existsResponse and hashResponse. Optional hash
 * comparison skips unchanged files or resends only differing fragments, optional verification
 * checks a finished copy, and UI work goes through FileManActivity.eventHandler messages.
 */
package ru.sylenix.assistant;

import android.content.pm.ActivityInfo;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import app.fileops.FileMessageSender;
import app.fileops.FileUtils;
import app.fileops.CopySettings;
import app.result.HashDiff;
import app.remote.input.Peer;
import ru.sylenix.assistant.messages.FilenameJsonMessage;
import ru.sylenix.assistant.messages.TcmCheckFileHashes;
import ru.sylenix.assistant.messages.TcmExpandFileList;
import ru.sylenix.assistant.messages.TcmFileExistsQst;
import ru.sylenix.assistant.messages.TcmSpeedTest;

/**
 * One copy or move run, configured through its public fields before run() starts; run must execute
 * off the UI thread because it sleeps and blocks on the activity's locks.
 */
public final class FileCopyTask implements Runnable {
    /**
     * When true, each source is deleted after a good copy or after it is found unchanged; a path
     * already in pendingPaths is never deleted again, and failures add their path there so the
     * source stays.
     */
    public boolean moveFiles;
    public final FileManActivity activity;
    /**
     * Read only in run's InterruptedException handler: when true, the interruption is not counted
     * as an error.
     */
    public boolean interrupted;

    /**
     * Read once from the current seance, so that seance must already be in AstService.seances when
     * the task is built; the download branch stamps it into fragmentHolder.hwid_From for every
     * file.
     */
    public final String sourceHwid;
    /**
     * When true, run always fetches the list with requestFileList, always takes the download
     * branch, replaces existing files without asking and opens each file once it is fully
     * received.
     */
    public boolean openAfterCopy;

    public FileCopyTask(FileManActivity activity) {
        this.activity = activity;
        interrupted = false;
        // The seance is looked up by FileManActivity's static seanceId, so the task follows
        // whatever seance is current at construction time.
        this.sourceHwid = (String) AstService.seances.get(FileManActivity.seanceId).pair.hwid;
        openAfterCopy = false;
    }

    public static void showDialog(String title, String msg) {
        // Posts message 1104 carrying "title" and "message" in its data bundle and returns at once
        // without waiting for the UI, so the worker thread can call it between blocking waits.
        Message message = new Message();
        message.getData().putString("title", title);
        message.getData().putString("message", msg);
        message.what = 1104;
        FileManActivity.eventHandler.sendMessage(message);
    }

    /**
     * Sends five speed-test messages, each waiting for speedTestLock to be notified. Returns the
     * estimated bytes per second and also shows it to the user.
     */
    public final int measureSpeed() {
        int size = 0;
        int totalTime = 0;
        // Each of the five rounds times one send plus the wait until speedTestLock is notified, so
        // reply latency is part of the measurement.
        for (int i = 0; i < 5; ++i) {
            long start = System.currentTimeMillis();
            FileMessageSender client = activity.client;
            TcmSpeedTest test = new TcmSpeedTest();
            test.Command = "CMSPEEDTEST";
            try {
                //random payload is created once and reused
                if (client.speedTestData.length == 0) {
                    // The payload is 10240 bytes with values 0 to 127, since nextInt's upper bound
                    // is exclusive; it is stored on the client so later runs reuse it.
                    client.speedTestData = new byte[10240];
                    for (int j = 0; j < client.speedTestData.length; ++j) {
                        client.speedTestData[j] = (byte) ThreadLocalRandom.current().nextInt(0, 128);
                    }
                }
                test.Data = client.speedTestData;
                byte[] bytes = test.toJsonByteArray();
                client.sendPayload(bytes);
                // size takes the length of the encoded message that is actually sent, not the
                // 10240 raw payload bytes.
                size = bytes.length;
            } catch (Exception e) {
                Log.w(e.getMessage(), e);
                size = -1;
            }
            synchronized (activity.speedTestLock) {
                try {
                    // The round ends only when another thread calls notify on speedTestLock; this
                    // method holds the lock only while waiting.
                    activity.speedTestLock.wait();
                } catch (InterruptedException e) {
                    Log.w(e.getMessage(), e);
                    // the copy stops at its next wait
                    Thread.currentThread().interrupt();
                }
            }
            // totalTime sums the five round durations in milliseconds; the first round also
            // includes building the random payload.
            totalTime += System.currentTimeMillis() - start;
        }
        // Bytes per second from the average of five round trips: the encoded message length
        // times 5000 ms over the total (at least 1 ms). A 500 ms total gives 10 times the length.
        // size holds the length of the last message sent, or -1 if that send threw.
        int speed = (int) (5000L * size / Math.max(totalTime, 1));
        FileManActivity.showLog("Тест скорости: " + String.format("%d", speed) + " байт в секунду", false);
        return speed;
    }

    /**
     * Sends every path in selectedRemotePaths as one expand request with mask "*", then blocks on
     * responseLock; a non-empty error from expandFileList is thrown only to be logged, and the
     * wait below runs either way.
     */
    public final void requestFileList() {
        TcmExpandFileList expand = new TcmExpandFileList();
        // The array is sized from the list's current size, so the list must not change while the
        // loop below fills it.
        expand.Files = new FilenameJsonMessage[FileManActivity.selectedRemotePaths.size()];
        for (int i = 0; i < FileManActivity.selectedRemotePaths.size(); ++i) {
            expand.Files[i] = new FilenameJsonMessage((String) FileManActivity.selectedRemotePaths.get(i));
        }
        expand.FileMasks = "*";
        //send request
        try {
            String e_info = activity.client.expandFileList(expand);
            if (!e_info.isEmpty())
                throw new Exception(e_info);
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        //wait for response
        try {
            synchronized (activity.responseLock) {
                // The InterruptedException is caught here rather than thrown, so run continues and
                // stops at its next wait, which sees the restored flag.
                activity.responseLock.wait();
            }
        } catch (InterruptedException e) {
            Log.w(e.getMessage(), e);
            // the copy stops at its next wait
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends a run that cannot go on: dismisses the progress dialog, logs a non-empty message as an
     * error, posts a level-0 status notice and schedules message 409 after 50 ms. run's closing
     * steps still run afterwards and dismiss the dialog and post 409 again.
     */
    public final void onFinished(String e_info) {
        activity.loadingDialog.dismiss();
        if (!e_info.isEmpty())
            FileManActivity.showLog(e_info, true);
        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_done_with_errors));
        FileManActivity.eventHandler.sendEmptyMessageDelayed(409, 50);
    }

    /**
     * The blocking point after each request to the peer: it holds responseLock only while waiting
     * and returns once another thread notifies it. InterruptedException propagates so that run's
     * catch handles a cancelled copy.
     */
    public final void waitForResponse() throws InterruptedException {
        synchronized (activity.responseLock) {
            activity.responseLock.wait();
        }
    }

    @Override
    public final void run() {
        // Failure counter; any positive value leads to the level-1 status notice at the end of
        // run.
        int errors = 0;
        // The activity's shared existence request, reused for every file; after each
        // checkLocalFileExists call the code reads its Exists, FragCount, FileHashes and e_info
        // for the current file.
        TcmFileExistsQst localFileExists = activity.existsRequest;
        // Declared outside the loop so the interruption handler can remove the destination that
        // was being written when the wait was interrupted.
        String dstPath = "";
        activity.copyMode = true;
        // Both replace answers are reset so that a "replace all" from an earlier run does not
        // carry over into this one.
        activity.replaceForAll = false;
        activity.replaceConfirmed = false;
        HashDiff compareResult = new HashDiff(3);
        // With empty offsets, diffSlice stays false until a hash comparison returns per-fragment
        // offsets.
        compareResult.offsets = new long[0];
        // Paths listed here are never deleted by a move step: sources already deleted and sources
        // whose copy failed.
        activity.pendingPaths = new ArrayList<>();
        // Orientation is pinned for the whole copy and released at the end.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // The catch below sends the same notice with true; the closing steps send it with false
        // again.
        FileManActivity.getRemote(activity).sendFileCopyFinish(false);
        //show progress dialog
        Message message = new Message();
        message.what = 1103;
        // Progress is a per-file percentage: each entry resets the bar to 0 of 100.
        message.getData().putInt("max", 100);
        FileManActivity.eventHandler.sendMessage(message);
        //wait for progress dialog
        try {
            // Polls every 10 ms until the UI thread has created loadingDialog, because run calls
            // its methods directly from here on.
            while (activity.loadingDialog == null) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Log.w(e.getMessage(), e);
        }

        // Cases: openAfterCopy or localMode means expandResult is read after requestFileList's
        // wait; otherwise it is assigned from toRecvTable.
        if (!openAfterCopy) {
            if (activity.localMode) {
                requestFileList();
            } else {
                activity.expandResult = FileManActivity.toRecvTable(activity);
            }
        } else {
            requestFileList();
        }
        //get file count, maxSize
        long maxSize = 0;
        int fileCount = 0;
        // 102400 bytes is the default speed and also the threshold for the test: fragments are
        // sized from it whenever no file is larger.
        int speed = 1024*100;
        for (String[] f : activity.expandResult) {
            // "=" marks a folder entry and ".." the parent entry; neither counts as a file, and
            // the size column is not parsed for them here.
            if (f[0].startsWith("=") || f[0].equals(".."))
                continue;
            ++fileCount;
            // The second column must be a decimal number; Long.parseLong throws
            // NumberFormatException otherwise, and run does not catch it.
            long sz = Long.parseLong(f[1]);
            if (sz > maxSize) {
                maxSize = sz;
            }
        }
        // Example: with a largest file of 200000 bytes the speed test runs; if every file is at
        // most 102400 bytes, speed stays 102400 and fragments are at most 71680 bytes.
        if (maxSize > speed) {
            //speed test
            speed = measureSpeed();
        }
        // In localMode data flows from the peer to this device, and otherwise the other way; the
        // download branch overwrites both fields again for each file.
        activity.fragmentHolder.hwid_From = activity.localMode ? (String) ((Peer) FileManActivity.getRemote(activity).receiver).hwid : AppState.deviceId;
        activity.fragmentHolder.hwid_To = activity.localMode ? AppState.deviceId : (String) ((Peer) FileManActivity.getRemote(activity).receiver).hwid;

        // compareFiles turns on hash exchange during existence checks. checkFiles turns on
        // verification after the copy, and only for files smaller than checkSizeLimit.
        CopySettings settings = FileUtils.loadCopySettings();
        final boolean doHash = settings.compareFiles;
        final long checkSizeLimit = settings.checkSizeLimit;

        FileManActivity.eventHandler.sendEmptyMessage(1109);

        //fragment download
        try {
            // The file's 1-based position, shown as "n of fileCount"; it counts exactly the
            // entries fileCount counted above.
            int count = 0;
            // Only non-folder entries recompute fragSize, so a folder entry keeps the previous
            // file's value.
            int fragSize = speed;
            for (String[] r : activity.expandResult) {
                if (!r[0].startsWith("=") && !r[0].equals("..")) ++count;
                if (r[0].equals(".."))
                    continue;
                // Parsed for every entry except "..", including "=" folder entries, so those rows
                // need a numeric size as well.
                long fsize = Long.parseLong(r[1]);
                String pathFrom = r[0];
                // An empty destination ends the whole run. onFinished dismisses the dialog, and
                // the closing steps at the end of run follow.
                dstPath = FileManActivity.resolvePath(activity, pathFrom, openAfterCopy);
                if (dstPath.isEmpty()) {
                    onFinished("Ошибка при получении списка для копирования, не определено имя источника");
                    break;
                }
                // A path counts as a folder if it starts with "=" or ends in a slash or backslash.
                boolean isFolder = pathFrom.startsWith("=") || pathFrom.endsWith("/") || pathFrom.endsWith("\\");
                if (!activity.localMode && !isFolder) isFolder = pathFrom.endsWith("/");
                AstUtils.log("D", "pathFrom = " + pathFrom + ", isFolder = " + isFolder + ", localMode = " + activity.localMode);
                //folder entry: only the source is removed
                if (pathFrom.startsWith("=")) {
                    String folder = pathFrom.substring(1);
                    // The folder is removed at most once; the third argument is true only outside
                    // localMode.
                    if (moveFiles && !activity.pendingPaths.contains(folder)) {
                        AstUtils.log("D", "removeFileOrFolderWhileCopy: localMode = " + activity.localMode);
                        FileManActivity.removeFileOrFolderWhileCopy(activity, folder, !activity.localMode);
                        if (activity.localMode) {
                            FileManActivity.showLog("Удаление " + folder, false);
                            // the peer's answer to the delete must not be taken for the next one
                            waitForResponse();
                        }
                    }
                    continue;
                }
                // Stays 1 so the fragment loops run until a break; only the upload branch sets it
                // to 0, once the whole file has been sent.
                int fragCount = 1;
                activity.loadingDialog.setMax(100);
                activity.loadingDialog.setProgress(0);

                if (!pathFrom.startsWith("="))
                    if (!r[0].equals("..")) {
                        // For the third of seven files, the title ends with " (3", the fm_of text,
                        // "7)".
                        String additional = " (" + count + AstUtils.getResString(R.string.fm_of) + fileCount + ")";
                        if (moveFiles)
                            FileCopyTask.showDialog(AstUtils.getResString(R.string.fm_moving) + additional, r[0]);
                        else
                            FileCopyTask.showDialog(AstUtils.getResString(R.string.fm_copying) + additional, r[0]);
                    }

                if (!isFolder) //if not folder
                {
                    // 70% of the measured speed, capped at the file size: with speed 102400, a
                    // 30000-byte file gives 30000 and a 500000-byte file gives 71680; a zero-byte
                    // file gives 0.
                    fragSize = (int) Math.min(Math.round(speed * 0.7), fsize);
                    AstUtils.log("F", "\t\tfragSize = " + fragSize);
                }
                // Byte offset where the next sequential fragment starts.
                long offset = 0;
                // a file's own comparison, if any, fills the offsets again
                compareResult.offsets = new long[0];
                boolean doHashLoc = settings.checkFiles && (fsize < checkSizeLimit);
                // Download branch: fragments are requested from the peer and written to dstPath.
                if (activity.localMode || openAfterCopy) {
                    FileManActivity.addLog(activity, "Загрузка " + pathFrom + " -> " + dstPath, false);
                    //send Check dstFile Exist
                    localFileExists.FileName = dstPath;
                    if (activity.useWideNames)
                        localFileExists.wFileName = dstPath;
                    // Hashes of the existing destination are calculated only when compareFiles is
                    // set, per fragSize.
                    localFileExists.NeedCalcHashes = doHash;
                    localFileExists.FragSize = fragSize;
                    FileManActivity.checkLocalFileExists(activity, localFileExists);

                    //request for rem. Check removeFileFrom Exist
                    if ((!isFolder) && (localFileExists.Exists) && (localFileExists.FragCount > 0) && fragSize > 0) {
                        activity.existsResponse.FileName = pathFrom;
                        if (activity.useWideNames)
                            activity.existsResponse.wFileName = pathFrom;
                        activity.existsResponse.IsFolder = false;
                        activity.existsResponse.NeedCalcHashes = doHash;
                        activity.existsResponse.FileSize = fsize;
                        activity.existsResponse.FragSize = fragSize;
                        activity.existsResponse.FileHashes = new int[1];
                        // Integer division: 250000 bytes with fragSize 71680 gives 3, and the
                        // partial tail fragment is not counted.
                        activity.existsResponse.FragCount = (int) (fsize / fragSize);

                        // The peer's answer for the source is read from existsResponse once the
                        // wait returns.
                        FileManActivity.getRemote(activity).checkFileExists(activity.existsResponse);

                        //wait for response
                        waitForResponse();
                        AstUtils.log("D", "Compare hashes: " + activity.existsResponse.FileName);

                        // Destination hashes come first and source hashes second, as in the upload
                        // branch. Judging by the loop below, a negative entry in offsets marks a
                        // fragment that already matches, and any other entry is the offset to
                        // fetch.
                        compareResult = FileUtils.compareHashes(localFileExists.FileHashes, activity.existsResponse.FileHashes, fragSize, localFileExists.FragCount, activity.existsResponse.FragCount);
                        // An unchanged file is never transferred; with moveFiles its source is
                        // deleted, and this branch waits for the peer's reply before going on.
                        if (!compareResult.diffs) {
                            FileManActivity.addLog(activity, "Файл не изменялся: " + pathFrom, false);
                            compareResult.offsets = new long[0];
                            if (moveFiles && !activity.pendingPaths.contains(pathFrom)) {
                                activity.pendingPaths.add(pathFrom);
                                FileManActivity.removeFileOrFolderWhileCopy(activity, pathFrom, false);
                                FileManActivity.showLog("Удаление " + pathFrom, false);
                                waitForResponse();
                            }
                            continue;
                        }
                    }

                    //ask if exists and not overwriteAll or skipAll
                    boolean ifExistsAndAsk = (!activity.replaceForAll || !activity.replaceConfirmed) && (localFileExists.Exists && !isFolder);
                    if (ifExistsAndAsk && openAfterCopy) {
                        // replaceConfirmed stays true for every later entry of this run.
                        activity.replaceConfirmed = true;
                        ifExistsAndAsk = false;
                    }
                    if (ifExistsAndAsk) {
                        Message message2 = new Message();
                        message2.getData().putString("msg", "Файл " + dstPath + " существует. Заменить его?");
                        message2.getData().putString("fileFrom", pathFrom);
                        message2.what = 1102;
                        FileManActivity.eventHandler.sendMessage(message2);
                        // The answer comes back in replaceConfirmed, which the next check reads.
                        waitForResponse();
                    }
                    //skip existing file unless overwrite is confirmed
                    if (!activity.replaceConfirmed && localFileExists.Exists) {
                        // A skipped file fills the bar to 100 because its maximum is 100.
                        activity.loadingDialog.incrementProgressBy(100);
                        continue;
                    }
                    // When true, only the listed fragments are fetched instead of the whole file.
                    boolean diffSlice = ((long[]) compareResult.offsets).length > 0;
                    AstUtils.log("D", "compareHashesResult.offsets: " + Arrays.toString((long[]) compareResult.offsets));
                    int doffset = 0;
                    activity.fragmentHolder.IsFolder = isFolder;
                    // For downloads the holder always names the seance peer as source and this
                    // device as target.
                    activity.fragmentHolder.hwid_From = sourceHwid;
                    activity.fragmentHolder.hwid_To = AppState.deviceId;
                    activity.fragmentHolder.FileName_From = pathFrom;
                    activity.fragmentHolder.FileName_To = dstPath;
                    activity.fragmentHolder.FullSize = fsize;
                    // Count is reset for each new file.
                    activity.fragmentHolder.Count = 0;
                    // A folder entry makes one pass; a file loops until it completes or fails,
                    // because fragCount never changes in this branch.
                    while (isFolder || (fragCount > 0)) {
                        long fragOffset = offset;
                        if (diffSlice)
                            fragOffset = ((long[]) compareResult.offsets)[doffset];
                        // A matching fragment is skipped without a request: offset moves by the
                        // current ReqSize and the next slot is read.
                        if (fragOffset < 0) { //no diffs
                            offset += activity.fragmentHolder.ReqSize;
                            ++doffset;
                            continue;
                        }
                        activity.fragmentHolder.ReqSize = fragSize;
                        activity.fragmentHolder.Offset = fragOffset;
                        activity.fragmentHolder.IsFolder = (isFolder);
                        // Cleared so that an error left over from the previous fragment is not
                        // taken as this one's.
                        activity.fragmentHolder.e_info = "";
                        activity.fragmentHolder.Data = new int[1];
                        //send request
                        String e_info = "";
                        // The wide-name variant is used whenever useWideNames is set, and the same
                        // flag chose wFileName above.
                        if (activity.useWideNames) {
                            e_info = FileManActivity.getRemote(activity).sendFileFragmentRequestW(activity.fragmentHolder.recW());
                        } else
                            e_info = FileManActivity.getRemote(activity).sendFileFragmentRequest(activity.fragmentHolder.rec());

                        if (!e_info.isEmpty())
                            FileManActivity.showLog(e_info, true);
                        //wait for response
                        waitForResponse();
                        // A peer error deletes the partly written destination and leaves the
                        // fragment loop; the file loop then goes on to the next entry.
                        if (activity.fragmentHolder.e_info != null && !activity.fragmentHolder.e_info.isEmpty()) {
                            FileManActivity.addLog(activity, "Ошибка при получении фрагмента файла: " + activity.fragmentHolder.e_info, true);
                            FileUtils.deleteFile(dstPath);
                            ++errors;
                            break; //error exit from fragment loop
                        }

                        FileManActivity.writeFileFragment(activity, activity.fragmentHolder);

                        // writeFileFragment reports through fragmentHolder.e_info, so the same
                        // field is checked again; the source joins pendingPaths so a move keeps
                        // it.
                        if (activity.fragmentHolder.e_info != null && !activity.fragmentHolder.e_info.isEmpty()) {
                            activity.pendingPaths.add(pathFrom);
                            FileManActivity.addLog(activity, activity.fragmentHolder.e_info, true);
                            ++errors;
                            break; //error exit from fragment loop
                        }
                        // A folder entry needs only this single request and write.
                        if (isFolder) break; //exit from fragment loop
                        boolean fileDone = activity.fragmentHolder.FileDone;
                        if (diffSlice)
                            ++doffset;
                        // Example: a fragment at 143360 with ReqSize 71680 moves offset to 215040,
                        // which for a 250000-byte file sets progress to 86.
                        offset = fragOffset + activity.fragmentHolder.ReqSize;
                        if (fsize > 0)
                            activity.loadingDialog.setProgress((int) ((double) offset / fsize * 100.0));
                        // The file is done when the holder reports FileDone or when the offset
                        // reaches FullSize.
                        if (fileDone || offset >= activity.fragmentHolder.FullSize) {
                            // Verification recomputes the received file's hashes with FragCount 0
                            // and sends them to the peer in hashResponse; RenameIfDiffs is false
                            // here, so a bad copy is renamed locally below.
                            if (doHashLoc && fsize > 0) {
                                //recalculate hashes of the received file
                                localFileExists.FileName = dstPath;
                                localFileExists.IsFolder = false;
                                localFileExists.FileSize = fsize;
                                localFileExists.FragSize = fragSize;
                                localFileExists.NeedCalcHashes = true;
                                localFileExists.FragCount = 0;
                                FileManActivity.checkLocalFileExists(activity, localFileExists);
                                if (localFileExists.e_info != null && !localFileExists.e_info.isEmpty()) {
                                    FileManActivity.addLog(activity, localFileExists.e_info, true);
                                    ++errors;
                                    break;
                                }
                                activity.hashResponse.FileName = pathFrom;
                                if (activity.useWideNames)
                                    activity.hashResponse.wFileName = pathFrom;
                                activity.hashResponse.FragSize = fragSize;
                                activity.hashResponse.RenameIfDiffs = false;
                                activity.hashResponse.Diffs = false;
                                activity.hashResponse.FileHashes = localFileExists.FileHashes;

                                FileManActivity.getRemote(activity).sendCheckFileHashes(activity.hashResponse);
                                waitForResponse();
                            } else {
                                // Without verification the result is cleared so the checks below
                                // treat the file as good.
                                activity.hashResponse.Diffs = false;
                                activity.hashResponse.e_info = "";
                            }

                            // A null e_info is replaced by an empty string so that isEmpty and the
                            // append below can be used.
                            if (activity.hashResponse.e_info == null) activity.hashResponse.e_info = "";
                            if (activity.hashResponse.Diffs || !activity.hashResponse.e_info.isEmpty()) {
                                // A mismatch or a verification error renames the destination; only
                                // a failed rename adds to errors, and then " (не переименован)" is
                                // appended to the logged message.
                                String renameError = FileUtils.renameToBadCopy(dstPath);
                                if (!renameError.isEmpty()) {
                                    activity.hashResponse.e_info += " (не переименован)";
                                    ++errors;
                                }
                                FileManActivity.addLog(activity, activity.hashResponse.e_info, true);
                            } else {
                                if (doHashLoc && fsize > 0)
                                    FileManActivity.addLog(activity, "Проверка " + dstPath + " прошла успешно", false);
                                // The source is deleted only after a good check, and the wait
                                // keeps the delete's reply from being taken for the next request.
                                if (moveFiles && !activity.pendingPaths.contains(pathFrom)) {
                                    activity.pendingPaths.add(pathFrom);
                                    FileManActivity.removeFileOrFolderWhileCopy(activity, pathFrom, false);
                                    FileManActivity.showLog("Удаление " + pathFrom, false);
                                    waitForResponse();
                                }
                            }
                            // With openAfterCopy the received file is opened once it is complete.
                            if (openAfterCopy) activity.openFile(dstPath);
                            // Ends this file's loop after it completes, whether it was verified or
                            // not.
                            break;
                        }
                    } //fragment loop
                    // Cleared after each downloaded entry; the closing steps clear it again in
                    // localMode.
                    FileManActivity.selectedRemotePaths.clear();
                } else { //remote
                    FileManActivity.addLog(activity, "Выгрузка " + pathFrom + " -> " + dstPath, false);
                    //send Check dstFile Exist
                    activity.existsResponse.FileName = dstPath;
                    if (activity.useWideNames)
                        activity.existsResponse.wFileName = dstPath;
                    activity.existsResponse.IsFolder = isFolder;
                    activity.existsResponse.NeedCalcHashes = doHash;
                    activity.existsResponse.FileSize = fsize;
                    activity.existsResponse.FragSize = fragSize;
                    //send
                    String e_info = FileManActivity.getRemote(activity).checkFileExists(activity.existsResponse);
                    if (!e_info.isEmpty())
                        FileManActivity.showLog(e_info, true);
                    //wait for response
                    waitForResponse();
                    if (!doHash) {
                        // Without compareFiles, FragCount is forced to 0 so the hash comparison
                        // below is skipped.
                        activity.existsResponse.FragCount = 0;
                    }
                    //check hash overwrite if different with remote
                    if (!isFolder) {
                        localFileExists.FileName = pathFrom;
                        localFileExists.wFileName = pathFrom;
                        localFileExists.IsFolder = false;
                        localFileExists.FileSize = fsize;
                        localFileExists.FragSize = fragSize;
                        // Source hashes are needed when the copy will be verified, or when the
                        // destination exists and compareFiles is on; && binds tighter than ||.
                        localFileExists.NeedCalcHashes = (doHashLoc) || activity.existsResponse.Exists && doHash;
                        localFileExists.FileHashes = FileUtils.newZeroHashes();
                        //send Check sourceFile Exists
                        FileManActivity.checkLocalFileExists(activity, localFileExists);
                        // A failed check of the source counts as an error and skips the file
                        // entirely.
                        if (localFileExists.e_info != null && !localFileExists.e_info.isEmpty()) {
                            FileManActivity.addLog(activity, pathFrom + " -> " + localFileExists.e_info, true);
                            ++errors;
                            continue;
                        }
                    } else
                        localFileExists.FileHashes = FileUtils.newZeroHashes();
                    //compareResult hashes
                    AstUtils.log("D", "overwrite: isFolder = " + isFolder + ", rem.exists = " + activity.existsResponse.Exists + "localExists=" + localFileExists.Exists);
                    if (!isFolder && activity.existsResponse.Exists && (activity.existsResponse.FragCount > 0)) {
                        // Destination hashes come first and source hashes second, matching the
                        // download branch's order.
                        compareResult = FileUtils.compareHashes(activity.existsResponse.FileHashes, localFileExists.FileHashes, fragSize, activity.existsResponse.FragCount, localFileExists.FragCount);
                        AstUtils.log("D", "overwrite: diffs = " + compareResult.diffs);
                        if (!compareResult.diffs) {
                            FileManActivity.addLog(activity, "Файл не изменялся: " + pathFrom, false);
                            compareResult.offsets = new long[0];
                            // Here the unchanged source is removed with true and run does not wait
                            // for a reply, unlike the download branch.
                            if (moveFiles && !activity.pendingPaths.contains(pathFrom)) {
                                activity.pendingPaths.add(pathFrom);
                                FileManActivity.removeFileOrFolderWhileCopy(activity, pathFrom, true);
                                if (activity.localMode)
                                    FileManActivity.showLog("Удаление " + pathFrom, false);
                            }
                            continue; //file not uploaded
                        }
                    }
                    //with fileTo exists and overwrite confirm
                    AstUtils.log("D", "overwrite: " + activity.replaceForAll + "," + activity.replaceConfirmed + "," + activity.existsResponse.Exists + "," + isFolder);
                    // Asks unless both replaceForAll and replaceConfirmed are set; openAfterCopy
                    // never reaches this branch, so there is no automatic replace here.
                    if  (!(activity.replaceForAll && activity.replaceConfirmed) && (activity.existsResponse.Exists) && (!isFolder)) {
                        Message message2 = new Message();
                        message2.getData().putString("msg", String.format(AstUtils.getResString(R.string.fm_file_exists_replace), dstPath));
                        message2.getData().putString("fileFrom", pathFrom);
                        message2.what = 1102;
                        FileManActivity.eventHandler.sendMessage(message2);
                        waitForResponse();
                    }
                    if (!activity.replaceConfirmed && (activity.existsResponse.Exists)) {
                        // The cast applies before the division: a skipped 512000-byte file adds
                        // 500 to a bar whose maximum is 100.
                        activity.loadingDialog.incrementProgressBy((int) fsize / 1024);
                        continue; //file not uploaded
                    }

                    // When true, only the fragments the comparison marked as different are sent.
                    boolean diffSlice = ((long[]) compareResult.offsets).length > 0;
                    int doffset = 0;
                    AstUtils.log("D", "isFolder = " + isFolder);
                    activity.fragmentHolder.IsFolder = isFolder;
                    while (isFolder || (fragCount > 0)) {
                        long fragOffset = offset;
                        if (diffSlice)
                            fragOffset = ((long[]) compareResult.offsets)[doffset];
                        // A matching slot is not sent: the position moves one fragSize ahead, so
                        // offset 0 with fragSize 71680 becomes 71680.
                        if (fragOffset < 0) { //no diffs
                            ++doffset;
                            activity.fragmentHolder.ReqSize = fragSize;
                            fragOffset = offset + fragSize;
                        } else {
                            activity.fragmentHolder.FileName_From = r[0]; //originalFrom
                            activity.fragmentHolder.Offset = fragOffset;
                            activity.fragmentHolder.IsFolder = isFolder;
                            activity.fragmentHolder.ReqSize = fragSize;
                            activity.fragmentHolder.Command = "FILEFRAGREQ";
                            if (!isFolder) {
                                activity.fragmentHolder.FullSize = fsize;
                                //get data from local file
                                FileManActivity.readFileFragment(activity, activity.fragmentHolder, activity.isCompressed);
                                if (activity.fragmentHolder.e_info != null && !activity.fragmentHolder.e_info.isEmpty()) {
                                    activity.pendingPaths.add(pathFrom);
                                    FileManActivity.addLog(activity, activity.fragmentHolder.e_info, true);
                                    ++errors;
                                    break; //error exit
                                }
                            } else
                                activity.fragmentHolder.Data = new int[1];
                            int dataLength = activity.fragmentHolder.Data.length;
                            // Both sizes take the length of Data after the read, so the offset
                            // below advances by that length; without compression, Data is then
                            // replaced by a one-element array before the send.
                            activity.fragmentHolder.ResSize = activity.fragmentHolder.ReqSize = dataLength;
                            if (!activity.isCompressed) activity.fragmentHolder.Data = new int[1];
                            //send request
                            activity.fragmentHolder.FileName_To = dstPath;
                            String sendError = "";
                            if (activity.useWideNames)
                                sendError = FileManActivity.getRemote(activity).sendFileFragmentW(activity.fragmentHolder.recW());
                            else
                                sendError = FileManActivity.getRemote(activity).sendFileFragment(activity.fragmentHolder.rec());
                            if (!sendError.isEmpty())
                                FileManActivity.addLog(activity, sendError, true);
                            //wait for response
                            waitForResponse();
                            // The peer's answer for this fragment comes back in
                            // fragmentHolder.e_info; an error keeps the source and ends this file.
                            if (activity.fragmentHolder.e_info != null && !activity.fragmentHolder.e_info.isEmpty()) {
                                activity.pendingPaths.add(pathFrom);
                                FileManActivity.addLog(activity, activity.fragmentHolder.e_info, true);
                                ++errors;
                                break; //remote error exit
                            }
                            if (!isFolder) {
                                // ReqSize goes back to fragSize only while more slots remain in
                                // offsets.
                                if (diffSlice) {
                                    ++doffset;
                                    if ((doffset) < ((long[]) compareResult.offsets).length)
                                        activity.fragmentHolder.ReqSize = fragSize;
                                }
                                fragOffset += activity.fragmentHolder.ReqSize;
                            }
                        }
                        if (isFolder) break; //exit from fragment loop
                        offset = fragOffset;
                        double progressState = fsize > 0 ? (double) offset / fsize * 100 : 0;
                        if (fsize > 0)
                            activity.loadingDialog.setProgress((int) progressState);
                        // A zero-byte file finishes on its first pass, because any offset is at
                        // least 0.
                        boolean fileLoaded = (offset >= fsize);
                        if (fileLoaded) {
                            //request Check srcFile Diffs
                            if (doHashLoc && fsize > 0) {
                                TcmCheckFileHashes hashes = new TcmCheckFileHashes();
                                hashes.FileName = dstPath;
                                if (activity.useWideNames)
                                    hashes.wFileName = dstPath;
                                hashes.FragSize = fragSize;
                                hashes.FileHashes = localFileExists.FileHashes;
                                hashes.FragCount = localFileExists.FragCount;
                                hashes.RenameIfDiffs = true;
                                hashes.Diffs = false;
                                String e_info_1 = FileManActivity.getRemote(activity).sendCheckFileHashes(hashes);
                                if (!e_info_1.isEmpty())
                                    FileManActivity.showLog(e_info_1, true);
                                waitForResponse();
                            } else {
                                activity.hashResponse.Diffs = false;
                                activity.hashResponse.e_info = "";
                            }
                            if (activity.hashResponse.Diffs || (activity.hashResponse.e_info != null && !activity.hashResponse.e_info.isEmpty())) {
                                // the source stays: its copy is bad
                                activity.pendingPaths.add(pathFrom);
                                FileManActivity.addLog(activity, "Проверка " + dstPath + activity.hashResponse.e_info, true);
                            } else if (doHashLoc && fsize > 0)
                                FileManActivity.addLog(activity, "Проверка " + dstPath + " прошла успешно", false);
                            if (moveFiles && !activity.pendingPaths.contains(pathFrom)) {
                                activity.pendingPaths.add(pathFrom);
                                FileManActivity.removeFileOrFolderWhileCopy(activity, pathFrom, true);
                                if (activity.localMode)
                                    FileManActivity.showLog("Удаление " + pathFrom, false);
                            }
                            // Setting fragCount to 0 is the only normal way out of the upload
                            // loop.
                            fragCount = 0;
                        }
                    }//fragmentLoop
                    // Cleared after each uploaded entry; the closing steps clear it again outside
                    // localMode.
                    FileManActivity.selectedLocalPaths.clear();
                }//remote
            }//for file list
        } catch (InterruptedException e) {
            // An interrupted wait ends the whole run: the client's timeout timer is cancelled, and
            // in localMode the destination being written is removed.
            if (activity.client.timeoutTimer != null) activity.client.timeoutTimer.cancel();
            Log.w(e.getMessage(), e);
            if (activity.localMode)
                FileManActivity.removeFileOrFolderWhileCopy(activity, dstPath, true);
            FileManActivity.addLog(activity, "Операция прервана", true);
            // An interruption counts as an error unless interrupted was set; a non-empty reply to
            // the cancel notice counts as one more.
            if (!interrupted) ++errors;
            String e_info_1 = FileManActivity.getRemote(activity).sendFileCopyFinish(true);
            if (!e_info_1.isEmpty()) ++errors;
        }
        // The closing steps run after the loop finishes, after a break, and after an interruption.
        activity.loadingDialog.dismiss();
        // A level-1 status notice is sent only when errors were counted.
        if (errors > 0)
            AstUtils.sendStatusNotice(1, AstUtils.getResString(R.string.fm_done_with_errors));
        if (activity.localMode)
            FileManActivity.selectedRemotePaths.clear();
        else
            FileManActivity.selectedLocalPaths.clear();
        FileManActivity.getRemote(activity).sendFileCopyFinish(false);
        FileManActivity.eventHandler.sendEmptyMessage(409);
        // Releases the orientation that was pinned at the start of run.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
