/*
 * Browses and manages files on this device and on the peer of one seance, with one tab for each
 * side. Local folders are read straight from java.io.File. Remote actions go out as JSON commands
 * through client, and the peer's answers come back to eventHandler as message 408, which
 * onPeerPacket sends to the matching handler. A copy, move or delete runs on a separate thread
 * that waits on responseLock or lock. The static process* methods store each answer in a shared
 * field and then wake that thread with notify. The selections are static lists that listAdapter
 * also holds, and the seance in AstService.seances keeps the last folder of each side.
 */
package ru.sylenix.assistant;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

import app.chat.DialogButtonListener;
import app.chat.TaskDispatcher;
import ru.sylenix.assistant.AppState;
import app.core.ProtocolFlags;
import ru.sylenix.assistant.MessageHandler;
import app.core.Seance;
import app.core.SeanceList;
import app.fileops.ClickDispatcher;
import app.fileops.FileEntry;
import app.fileops.FileFragment;
import app.fileops.FileListAdapter;
import app.fileops.FileMessageSender;
import app.fileops.FileUtils;
import app.fileops.MessageBatch;
import app.fileops.NetResource;
import app.input.ActionHandler;
import app.json.JsonBuilder;
import app.remote.input.ActivityRunnable;
import app.remote.input.Peer;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.FileFragmentCodec;
import ru.sylenix.assistant.messages.FileFragmentData;
import ru.sylenix.assistant.messages.FilenameJsonMessage;
import ru.sylenix.assistant.messages.TcmCheckFileHashes;
import ru.sylenix.assistant.messages.TcmDelDirOrFile;
import ru.sylenix.assistant.messages.TcmExpandFileList;
import ru.sylenix.assistant.messages.TcmExpandFileListW;
import ru.sylenix.assistant.messages.TcmFileExistsQst;
import ru.sylenix.assistant.messages.TcmFileFragment;
import ru.sylenix.assistant.messages.TcmFileFragmentW;
import ru.sylenix.assistant.messages.TcmBaseCommand;
import ru.sylenix.assistant.messages.TcmGetDrivesList;
import ru.sylenix.assistant.messages.TcmGetFilesList;
import ru.sylenix.assistant.messages.TcmGetNetList;
import ru.sylenix.assistant.messages.TcmUseSystemAccount;

/**
 * Fields instance, listAdapter, eventHandler, seanceId and peerHwid are static and are overwritten
 * by each onCreate, so they refer to the latest activity and seance.
 */
public class FileManActivity extends LockableActivity {
	/**
	 * Created by startTask; its moveFiles flag decides the title of the progress dialog in message
	 * 1103.
	 */
	public FileCopyTask copyTask;
	/**
	 * Raised in onResume and lowered in onPause; isActive reports the file manager as resumed
	 * while this is above zero.
	 */
	public static int resumeCount;
	/**
	 * Starts as a format string from resources. onPrepareOptionsMenu formats it or replaces it,
	 * and menu item 16 shows it as a notice.
	 */
	public String warningText = AstUtils.getResString(R.string.fm_rights_title);
	/**
	 * Kept across activity recreation: onCreate builds a new adapter only when there is no saved
	 * state or no adapter yet.
	 */
	public static FileListAdapter listAdapter;
	/**
	 * Deletion progress; processDelDirOrFile and message 410 each advance it by one, and message
	 * 409 dismisses it.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Horizontal copy progress dialog created by message 1103, updated by 1104 and 1109, and
	 * cleared by 409.
	 */
	public ProgressDialog loadingDialog;
	/**
	 * Runs copyTask; stopCopy interrupts it when the peer stops answering or pauses.
	 */
	public Thread copyThread;
	/**
	 * -1: no system account request is needed, 0: the request is still to be sent,
	 * 1: the request has been sent
	 */
	public int systemAccountState;
	/**
	 * Set in onCreate from the peer's client build. It enables the drive list at "/", the network
	 * entry and the backslash path handling in goUp.
	 */
	public boolean isNetworkCapable;
	/**
	 * True when the seance mode is 3; hides most of the changing actions in both menus.
	 */
	public boolean isViewOnly = false;
	/**
	 * True when the seance mode is 5; hides copying into local, remote deletion and remote
	 * opening.
	 */
	public boolean isLimited = false;
	/**
	 * Spinner built anew by each tab switch in setLocalMode; showProgress uses it, so setLocalMode
	 * must have run once before any listing.
	 */
	public ProgressDialog busyDialog;
	public ImageView menuButton;
	public FileMessageSender client;
	/**
	 * Placed in AstUtils.handlers slot 3; onDestroy empties that slot only if it still holds this
	 * handler.
	 */
	public static MessageHandler eventHandler;
	/**
	 * Thread that waits for deletion answers; processDelDirOrFile interrupts it after the last
	 * expected answer.
	 */
	public ActivityWorkerThread workerThread;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Monitor for deletion answers. It starts null, and synchronizing on null throws
	 * NullPointerException, so it must be set before a non-copy deletion answer arrives.
	 */
	public ReentrantLock lock = null;
	/**
	 * Compared with the size of the remote selection to detect the last deletion answer; nothing
	 * in this class changes it.
	 */
	public int completedCount = 0;
	/**
	 * Raised for each deletion answer that carries an error text; a count above zero produces the
	 * summary notice.
	 */
	public int errorCount = 0;
	/**
	 * When true, a deletion answer only wakes the responseLock waiter, without the progress and
	 * selection handling of menu deletions.
	 */
	public boolean copyMode = false;
	/**
	 * Set together with lock.notify so the waiting thread can tell that its answer arrived.
	 */
	public boolean operationDone = false;
	/**
	 * True while the peer has paused the connection; checkBusy then refuses remote actions and
	 * disables pull to refresh.
	 */
	public boolean busy = false;
	/**
	 * Paths selected on the remote side; onCreate gives the same list object to
	 * listAdapter.remoteSelection.
	 */
	public static final ArrayList selectedRemotePaths = new ArrayList<>();
	/**
	 * Paths selected on this device; shared with listAdapter.localSelection in the same way.
	 */
	public static final ArrayList selectedLocalPaths = new ArrayList<>();
	/**
	 * Copied from the seance flag wideNames. It selects the W message variants and non-ANSI table
	 * parsing.
	 */
	public boolean useWideNames = false;
	/**
	 * Copied from the seance flag binaryFiles. writeFileFragment then takes the payload from the
	 * integer array Data instead of Base64 MimeData.
	 */
	public boolean isCompressed = false;
	/**
	 * Set by onPeerPacket for each packet: true only when the packet was recognised as a binary
	 * file fragment.
	 */
	public boolean isBinaryFragments = false;

	/**
	 * Monitor notified when a CMSPEEDTESTA answer arrives.
	 */
	public final ReentrantLock speedTestLock = new ReentrantLock();
    /**
     * Monitor the copy thread waits on; every answer handler stores its result and calls notify
     * while holding it.
     */
    public final ReentrantLock responseLock = new ReentrantLock();
    public final TcmFileExistsQst existsRequest = new TcmFileExistsQst();
    /**
     * Replaced by processFileExistsAnswer with the parsed answer before waking the waiter.
     */
    public TcmFileExistsQst existsResponse = new TcmFileExistsQst();
    /**
     * Replaced by processCheckFileHashes with the parsed answer before waking the waiter.
     */
    public TcmCheckFileHashes hashResponse = new TcmCheckFileHashes();
    // Incoming file fragments are stored here; access only under responseLock.
    public final FileFragmentData fragmentHolder = new FileFragmentData();
    public boolean overwriteAll = false;
    public boolean skipAll = false;
    // Answer to "file exists, replace it?": replace (replaceConfirmed), and the same for all files (replaceForAll)
    public boolean replaceConfirmed = false;
    /**
     * Reset to false each time a 1102 dialog opens, then follows its check box.
     */
    public boolean replaceForAll = false;

	public ArrayList pendingPaths = new ArrayList<>();
	/**
	 * Recomputed from File.canWrite on every local listing; canPerformOperation refuses local
	 * changes while it is false.
	 */
	public boolean canWriteHere = true;
	public String changedPath = "";
	public PopupMenu popupMenu;
	public ListView fileList;
	public TextView pathView;
	public TextView countView;
	/**
	 * Folder listed in the active tab; "/" means the root list of local shortcuts or of remote
	 * drives.
	 */
	public String filepath = "/";
	public boolean localMode = true;
	public ToggleButton localToggle;
	public ToggleButton remoteToggle;
	/**
	 * Index into AstService.seances, read from the "iSeanceId" intent extra with 0 as the default.
	 */
	public static int seanceId;
	/**
	 * Hardware id of the seance's peer; isActive compares request keys with it.
	 */
	public static String peerHwid = "";
	/**
	 * A listing clears the active side's selection only while this is true, and resets it to true
	 * afterwards. A tab switch sets it false so the selection survives.
	 */
	public boolean clearSelectionOnNav = true;
	/**
	 * Network nodes visited, deepest last. loadNetwork puts an empty root node at the bottom, and
	 * goUp pops entries as it climbs.
	 */
	public final ArrayList networkStack = new ArrayList<>();
	public PopupMenu sortPopup;
	public ImageView sortButton;
	/**
	 * Table parsed from an EXPANDFILELIST answer; the copy thread reads it after being woken on
	 * responseLock.
	 */
	public String[][] expandResult;
	public static FileManActivity instance;
	/**
	 * Preference value recorded in onPause, compared in onResume to see whether size display
	 * changed.
	 */
	public boolean sizeInBytes;

	public FileManActivity() {
		super(0);
	}

	/**
	 * Handles a DELDIRORFILE answer. An error text is always logged in red. For menu deletions,
	 * under lock, it counts the error, advances the progress, sets operationDone and wakes the
	 * worker. When completedCount equals the remote selection size and the worker is still
	 * running, it reports the error total, stops the worker, drops the finished paths and lists
	 * the folder again. Example: three paths and one failure give a notice with a count of 1 once
	 * completedCount reaches 3. During a copy or move it only wakes the responseLock waiter.
	 */
	public static void processDelDirOrFile(FileManActivity activity, String json) {
		AstUtils.log("D", "processDelDirOrFile call");
		TcmDelDirOrFile answer = (TcmDelDirOrFile) new TcmDelDirOrFile().fromJsonString(json);
		String error = answer.e_info;
		if (error != null && !error.isEmpty()) {
			String msg = "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 " + answer.FileName
					+ " \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e: " + answer.e_info;
			AstUtils.log("F", msg);
			appendLog(msg, true);
		}
		if (!activity.copyMode) {
			// notify may only be called while holding the monitor, so the state change and the
			// wake-up happen inside one synchronized block.
			synchronized (activity.lock) {
				String answerError = answer.e_info;
				if (answerError != null && !answerError.isEmpty()) {
					activity.errorCount++;
				}
				activity.progressDialog.incrementProgressBy(1);
				activity.operationDone = true;
				activity.lock.notify();
				if (activity.completedCount == listAdapter.remoteSelection.size()) {
					Thread worker = activity.workerThread;
					if (worker != null && !worker.isInterrupted()) {
						if (activity.errorCount > 0) {
							AstUtils.sendStatusNotice(1,
									"\u041f\u0440\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0438 \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u043e "
									+ activity.errorCount
									+ " \u043e\u0448\u0438\u0431\u043e\u043a, \u0438\u0445 \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0432 \u0436\u0443\u0440\u043d\u0430\u043b\u0435 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0439");
						}
						activity.workerThread.interrupt();
						// Removes the first completedCount entries of the active side's selection,
						// which are the paths already processed.
						activity.removeFirstN(activity.completedCount);
						activity.listDirectory(activity.filepath);
					}
				}
			}
			return;
		}
		synchronized (activity.responseLock) {
			activity.responseLock.notify();
		}
	}

	/**
	 * Parses the Data of an EXPANDFILELIST answer into a string table for the copy thread; ANSI
	 * parsing is used unless wide names are on. If parsing throws, expandResult keeps its old
	 * value and no notify is sent. The finally block hides the spinner in both cases.
	 */
	public static void processExpandFileList(FileManActivity activity, String json) {
		String data;
		if (!activity.useWideNames) {
			data = ((TcmExpandFileList) new TcmExpandFileList().fromJsonString(json)).Data;
		} else {
			data = ((TcmExpandFileListW) new TcmExpandFileListW().fromJsonString(json)).Data;
		}
		try {
			synchronized (activity.responseLock) {
				boolean ansi = !activity.useWideNames;
				JsonBuilder parser = new JsonBuilder(data, ansi);
				parser.parse(data, ansi);
				activity.expandResult = (String[][]) parser.table;
				activity.responseLock.notify();
			}
		} catch (Exception ex) {
			Log.w(ex.getMessage(), ex);
			AstUtils.logException("E", "processExpandFileList: " + ex.getLocalizedMessage(), ex);
		} finally {
			activity.showProgress(false);
		}
	}

	/**
	 * fromJsonString is called on the existing answer object and its result replaces it, all under
	 * responseLock, so the waiter sees a complete answer.
	 */
	public static void processFileExistsAnswer(FileManActivity activity, String json) {
		synchronized (activity.responseLock) {
			activity.existsResponse = (TcmFileExistsQst) activity.existsResponse.fromJsonString(json);
			activity.responseLock.notify();
		}
	}

	/**
	 * Decodes a FILEFRAGA answer with one of three decoders. Wide names with a binary packet use
	 * FileFragmentCodec. Wide names with JSON use TcmFileFragmentW. Anything else uses
	 * TcmFileFragment. The text forms are built with new String(data), which uses the platform's
	 * default charset.
	 */
	public static void processFileFragment(FileManActivity activity, byte[] data) {
		TcmFileFragment fragment = new TcmFileFragment();
		TcmFileFragmentW wideFragment = new TcmFileFragmentW();
		synchronized (activity.responseLock) {
			if (activity.useWideNames) {
				if (activity.isBinaryFragments) {
					activity.fragmentHolder.set_rec(new FileFragmentCodec(data, false).asTcmFileFragmentW());
				} else {
					activity.fragmentHolder.set_rec((TcmFileFragmentW) wideFragment.fromJsonString(new String(data)));
				}
			} else {
				activity.fragmentHolder.set_rec((TcmFileFragment) fragment.fromJsonString(new String(data)));
			}
			activity.responseLock.notify();
		}
	}

	/**
	 * Deletes the source of a move, on this device or on the peer; an empty message means success,
	 * and any other text is logged in red with the file name.
	 */
	public static void removeFileOrFolderWhileCopy(FileManActivity activity,
			String filename, boolean localMode) {
		String msg;
		if (localMode)
			msg = FileUtils.deleteFile(filename);
		else
			msg = activity.client.deleteDirOrFile(filename);

		if (!msg.isEmpty()) {
			showLog(String.format(AstUtils.getResString(R.string.fm_delete_error), filename, msg), true);
		}
	}

	/**
	 * Adds a line to the seance's operation log, prefixed with the time as HH:mm:ss and two
	 * spaces. With bold set, the line is wrapped in a red font tag rather than in bold markup.
	 */
	public static void appendLog(String info, boolean bold) {
		String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + info;
		String text = bold ? "<font color=\"red\">" + line + "</font>" : line;

		AstService.seances.get(seanceId).messages.add(text);
	}

	/**
	 * Same as appendLog, but also writes the text to the app log under tag "F".
	 */
	public static void showLog(String info, boolean bold) {
		appendLog(info, bold);
		AstUtils.log("F", info);
	}

	/**
	 * Looks at no more than the first two rows. Row 0 is usually the parent-folder row, so row 1
	 * decides when row 0 cannot be selected. An empty list gives false.
	 */
	public static boolean hasSelectableEntries() {
		if (listAdapter.entries.size() > 0
				&& ((FileEntry) listAdapter.entries.get(0)).isSelectable())
			return (true);

		if (listAdapter.entries.size() > 1)
			return (((FileEntry) listAdapter.entries.get(1)).isSelectable());

		return (false);
	}

	/**
	 * @param key peer key of a request, or empty
	 * @return whether the file manager is resumed and, for a non-empty key, whether the key is this seance's
	 */
	public static boolean isActive(String key) {
		boolean result = resumeCount > 0;

		if (!key.isEmpty()) {
			return result && peerHwid.equals(key);
		}
		return result;
	}

	public static FileMessageSender getRemote(FileManActivity activity) {
		return (activity.client);
	}

	public static void addLog(FileManActivity activity, String info, boolean bold) {
		showLog(info, bold);
	}

	/**
	 * Maps a path found under the folder last listed on the other side onto currentPath, the
	 * active folder or the cache folder. It returns "" when the result equals currentPath.
	 * listDirectory keeps the local folder in seance.rootPath and the remote one in
	 * seance.currentPath, so isLocal picks the remote folder as root and the reverse. The path
	 * must start with that root; substring throws if it is shorter. Example: root "/sdcard/Docs/",
	 * path "/sdcard/Docs/a/b.txt" and remote currentPath "C:\Work" on a build outside both checks
	 * give the tail "/a/b.txt" and the result "C:\Work\a\b.txt".
	 */
	public static String resolvePath(FileManActivity activity, String path,
                                      boolean isCacheRequest) {
		boolean isLocal = activity.localMode;
		String currentPath = activity.filepath;

		if (isCacheRequest) {
			currentPath = activity.getApplicationContext().getCacheDir().getAbsolutePath();
			isLocal = true;
		}

		Seance seance = AstService.seances.get(seanceId);
		String rootPath;
		if (isLocal)
			rootPath = seance.currentPath;
		else
			rootPath = seance.rootPath;

		// Drops one trailing separator so the cut below leaves the tail starting with a separator.
		if (rootPath.endsWith("/") || rootPath.endsWith("\\"))
			rootPath = rootPath.substring(0, rootPath.length() - 1);

		if (rootPath.startsWith("="))
			rootPath = "=".concat(rootPath);

		String result;
		// For builds accepted by this check, the parts are joined and then normalized. Other
		// remote builds get every "/" turned into a backslash instead.
		if (AstUtils.startsWithThreeOrFour((int) AstService.seances.get(seanceId).clientBuild)) {
			String fullPath;
			if (isLocal) {
				String tail = path.substring(rootPath.length());
				fullPath = AstUtils.startsWithThreeInt((int) AstService.seances.get(seanceId).clientBuild)
						? AstUtils.ensureTrailingSlash(currentPath, false) + tail
						: AstUtils.stripTrailingSlash(currentPath) + tail;
			} else {
				String tail = path.substring(rootPath.length());
				fullPath = AstUtils.stripTrailingSlash(currentPath) + tail;
			}
			result = AstUtils.normalizePath(fullPath);
		} else if (isLocal) {
			String tail = path.substring(rootPath.length());
			result = AstUtils.normalizePath(AstUtils.stripTrailingSlash(currentPath) + tail);
		} else {
			String tail = path.substring(rootPath.length());
			result = (AstUtils.stripTrailingSlash(currentPath) + tail).replace("/", "\\");
		}
		return result.equals(currentPath) ? "" : result;
	}

	/**
	 * Builds the file table of the locally selected paths.
	 */
	public static String[][] toRecvTable(FileManActivity activity) {
		MessageBatch batch = new MessageBatch();
		batch.ansi = false;
		batch.fileMask = "";
		batch.messages = new FilenameJsonMessage[listAdapter.localSelection.size()];

		for (int i = 0; i < batch.messages.length; i++) {
			batch.messages[i] = new FilenameJsonMessage((String) listAdapter.localSelection.get(i));
		}
		JsonBuilder target = new JsonBuilder(10);
		target.parse(FileUtils.collectCopyEntries(batch), false);
		return (String[][]) target.table;
	}

	/**
	 * Answers a FILEEXSTA question from this device by filling in qst. It reports whether the file
	 * exists, its size and local modified time, and the chunk hashes when the peer asks for them.
	 * Folders and missing files report size 0 and date 0.0. Example for the date: a modification
	 * time of 0 ms in a UTC zone gives 0 / 1000 / 86400 + 25569 = 25569.0, and a +3 h zone adds
	 * 10800000 ms, which is 0.125 day.
	 */
	public static void checkLocalFileExists(FileManActivity activity, TcmFileExistsQst qst) {
		qst.FileHashes = FileUtils.newZeroHashes();
		String fileName = qst.FileName = AstUtils.normalizePath(qst.FileName);
		qst.Command = "FILEEXSTA";
		// With wide names the file is opened by wFileName, which is not normalized; FileName is
		// normalized either way.
		String localName = activity.useWideNames ? qst.wFileName : fileName;
		boolean isFolder = qst.IsFolder;
		File file = new File(localName);
		boolean exists = file.exists();
		long length;
		double date;
		if (exists && !isFolder) {
			length = file.length();
			// local time as a Delphi TDateTime (days since 1899-12-30)
			date = (new Date(file.lastModified()).getTime() + TimeZone.getDefault().getOffset(file.lastModified())) / 1000.0 / 86400.0
					+ 25569.0;
		} else {
			date = 0.0;
			length = 0L;
		}
		qst.Exists = exists;
		qst.FileDate = date;
		qst.FileSize = length;
		// Hashes are computed per chunk of FragSize bytes, and FragCount reports how many chunks
		// that gave.
		if (exists && !qst.IsFolder && qst.NeedCalcHashes) {
			FileFragment fragment = new FileFragment();
			fragment.chunkSize = qst.FragSize;
			fragment.path = activity.useWideNames ? qst.wFileName : qst.FileName;
			qst.FileHashes = FileUtils.computeFileHashes(fragment);
			qst.FragCount = fragment.chunkCount;
			return;
		}
		qst.FragCount = 0;
		qst.FragSize = 0L;
		qst.FileHashes = FileUtils.newZeroHashes();
	}

	/**
	 * Writes one received fragment, or creates the folder for a folder entry. Offset, ResSize and
	 * FullSize tell FileUtils where the bytes go. Errors reported in fragment.error or thrown by
	 * the write both end up as e_info.
	 */
	public static void writeFileFragment(FileManActivity activity, FileFragmentData data) {
		if (data.IsFolder) {
			if (!FileUtils.ensureDirectory(data.FileName_To)) {
				data.e_info = AstUtils.getResString(R.string.fm_mkdir_failed);
			}
			return;
		}
		FileFragment fragment = new FileFragment();
		fragment.offset = data.Offset;
		fragment.chunkSize = data.ResSize;
		fragment.totalSize = data.FullSize;
		fragment.path = data.FileName_To;
		// Compressed transfers carry the bytes as an integer array; the others carry Base64 text
		// without line breaks.
		if (activity.isCompressed) {
			fragment.data = AstUtils.intArrayToBytes(data.Data);
		} else {
			fragment.data = Base64.decode(data.MimeData, Base64.NO_WRAP);
		}
		try {
			FileUtils.writeFileFragment(fragment);
			if (!fragment.error.isEmpty()) {
				throw new Exception(fragment.error);
			}
		} catch (Exception ex) {
			Log.w(ex.getMessage(), ex);
			data.e_info = ex.getMessage();
		}
		// Empties MimeData once written, so the record no longer holds the payload.
		data.MimeData = "";
	}

	/**
	 * Reads up to ReqSize bytes at Offset from FileName_From into data. Data always holds the
	 * bytes as unsigned integers. MimeData holds them as Base64 only when binary is false. ResSize
	 * is the number of bytes actually read, not the requested size. e_info is set last from
	 * fragment.error, so it is empty on success.
	 */
	public static void readFileFragment(FileManActivity activity, FileFragmentData data, boolean binary) {
		data.e_info = "";
		data.ulMessage = "";
		data.slMessage = "";
		FileFragment fragment = new FileFragment();
		fragment.path = data.FileName_From;
		fragment.chunkSize = data.ReqSize;
		fragment.offset = data.Offset;
		fragment.totalSize = data.FullSize;
		FileUtils.readFileFragment(fragment);
		if (fragment.error.isEmpty()) {
			data.Data = AstUtils.toUnsignedIntArray(fragment.data);
			if (binary) {
				data.MimeData = "";
			} else {
				data.MimeData = Base64.encodeToString(fragment.data, Base64.NO_WRAP);
			}
			data.FileDone = fragment.complete;
			data.ResSize = fragment.data.length;
		}
		data.e_info = fragment.error;
	}

	public static void processCheckFileHashes(FileManActivity activity, String json) {
		synchronized (activity.responseLock) {
			activity.hashResponse = (TcmCheckFileHashes) activity.hashResponse.fromJsonString(json);
			activity.responseLock.notify();
		}
	}

	/**
	 * Sends the request that lists a remote folder and returns at once. onPeerPacket later fills
	 * the list through showListing, which also hides the spinner. The fixed network label loads
	 * the network root, "/" on a capable peer asks for drives, and any other path asks for its
	 * files. The path becomes the seance's remote folder once the request is sent. On failure the
	 * spinner is hidden and false is returned, so listDirectory keeps the old folder.
	 */
	public final boolean navigateTo(String path) {
		showProgress(true);
		try {
			boolean isNetwork = path.equals("\u0421\u0435\u0442\u044c");
			String msg = "";
			if (isNetwork && isNetworkCapable) {
				msg = loadNetwork();
			} else if (path.equals("/") && isNetworkCapable) {
				try {
					TcmGetDrivesList request = new TcmGetDrivesList();
					request.Command = "CMGETDRIVESLIST";
					request.UpCase = false;
					client.sendPayload(request.toJsonByteArray());
				} catch (Exception ex) {
					Log.w(ex.getMessage(), ex);
					msg = ex.getMessage();
				}
			} else if (path.equals("/")) {
				msg = this.client.listFiles("/");
			} else {
				msg = this.client.listFiles(path);
			}
			if (!msg.isEmpty())
				throw new Exception("callListFiles: ".concat(msg));
			AstService.seances.get(seanceId).currentPath = path;
			return true;
		} catch (Exception ex) {
			Log.w(ex.getMessage(), ex);
			showProgress(false);
			return false;
		}
	}

	/**
	 * Asks the peer for the top of the network tree, with empty names and zero numbers. An empty
	 * node is pushed as the stack's bottom even if sending fails. Returns the error text, or "" on
	 * success.
	 */
	public final String loadNetwork() {
		TcmGetNetList request = new TcmGetNetList();
		String msg = "";

		request.lpRemoteName = "";
		request.lpLocalName = "";
		request.lpProvider = "";
		request.dwType = 0L;
		request.dwDisplayType = 0L;
		request.dwScope = 0L;
		request.dwUsage = 0L;
		request.Root = true;

		try {
			client.sendPayload(request.toJsonByteArray());
		} catch (Exception ex) {
			Log.w(ex.getMessage(), ex);
			msg = ex.getLocalizedMessage();
		}
		NetResource networkTree = new NetResource();
		networkStack.add(networkTree);
		if (!msg.isEmpty()) {
			AstUtils.log("E", "callLoadNet: ".concat(msg));
		}
		return msg;
	}

	/**
	 * Asks for the children of resource and pushes it on the stack only when the request goes out;
	 * on failure the spinner is hidden and the stack is unchanged.
	 */
	public final void loadNetworkNode(NetResource resource) {
		showProgress(true);
		try {
			String errorMessage = client.getNetList(resource);
			if (!errorMessage.isEmpty())
				throw new Exception(errorMessage);
			networkStack.add(resource);
		} catch (Exception e1) {
			AstUtils.logException("E",
					"callLoadNet: " + e1.getLocalizedMessage(), e1);
			Log.w(e1.getMessage(), e1);
			showProgress(false);
		}
	}

	/**
	 * Remote actions are always allowed here; a local action needs a writable current folder, or a
	 * notice is shown and false returned.
	 */
	public final boolean canPerformOperation() {
		if (!localMode) {
			return (true);
		} else if (canWriteHere) {
			return (true);
		} else {
			AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_no_write_access));
			return (false);
		}
	}

	/**
	 * Lists path in the active tab. A remote listing is refused while paused and is sent through
	 * navigateTo. A local listing is built at once from the file system, sorted and shown, then
	 * filepath, the path label and the saved folder are updated.
	 */
	public final void listDirectory(String path) {
		if (!localMode && checkBusy())
			return;

		if (localMode) {
			AstUtils.resetListViewState(fileList);
			listAdapter.entries.clear();

			if (path.equals("/")) {
				// Root of this device: up to seven shortcuts, each added only if its folder
				// exists. The fixed slots keep them in a set order, and empty slots are skipped
				// below.
				FileEntry[] rows = new FileEntry[8];
				String filesDirPath = FileUtils.getExternalStoragePath(AstUtils.appContext);

				if (!filesDirPath.isEmpty()) {
					rows[0] = new FileEntry(AstUtils.getResString(R.string.fm_sd_card), filesDirPath, false);
				}

				File internalStorage = AstUtils.appContext.getFilesDir();
				String internalPath = internalStorage.getAbsolutePath().trim();
				if (!internalPath.isEmpty() && internalStorage.exists()) {
					rows[1] = new FileEntry(AstUtils.getResString(R.string.fm_app_storage), internalPath, true);
				}

				File externalStorage = Environment.getExternalStorageDirectory();
				String externalPath = externalStorage.getAbsolutePath().trim();
				if (!externalPath.isEmpty() && externalStorage.exists()
						&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					rows[3] = new FileEntry(AstUtils.getResString(R.string.fm_shared_storage), externalPath, false);
				}

				String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath().trim();
				if (!downloadsPath.isEmpty() && new File(downloadsPath).exists()) {
					rows[4] = new FileEntry(AstUtils.getResString(R.string.fm_downloads), downloadsPath, false);
				}

				String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						.getAbsolutePath().trim();
				if (!picturesPath.isEmpty() && new File(picturesPath).exists()) {
					rows[5] = new FileEntry(AstUtils.getResString(R.string.fm_pictures), picturesPath, false);
				}

				String cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
						.getAbsolutePath().trim();
				if (!cameraPath.isEmpty() && new File(cameraPath).exists()) {
					rows[6] = new FileEntry(AstUtils.getResString(R.string.fm_camera), cameraPath, false);
				}

				String musicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
						.getAbsolutePath().trim();
				File folder = new File(musicPath);
				if (!musicPath.isEmpty() && folder.exists() && folder.canRead()) {
					rows[7] = new FileEntry(AstUtils.getResString(R.string.fm_music), musicPath, false);
				}

				for (int i = 0; i < 8; i++) {
					FileEntry row = rows[i];
					if (row != null) {
						// State 4 marks the root shortcuts, as remote root rows are marked in
						// onPeerPacket.
						row.state = 4;
						listAdapter.addEntry(row);
					}
				}
			} else {
				// The parent-folder row comes first in every local folder except when path is
				// "..".
				if (!path.equals("..")) {
					listAdapter.addEntry(new FileEntry(path));
				}

				File[] files = new File(path).listFiles();
				// listFiles returns null for a folder that cannot be read, leaving only the parent
				// row.
				if (files != null) {
					for (File file : files) {
						FileEntry row = new FileEntry(file.getName(), file.getName(), file.length(),
								new Date(file.lastModified()), file.isDirectory(), file.getAbsolutePath());
						listAdapter.entries.add(row);
					}
				}
			}

			if (clearSelectionOnNav) {
				selectedLocalPaths.clear();
			}

			updateCountLabel();
			listAdapter.sortEntries();
			listAdapter.notifyDataSetChanged();
			AstService.seances.get(seanceId).rootPath = path;

			clearSelectionOnNav = true;
		} else if (!navigateTo(path)) {
			return;
		}

		filepath = path;
		pathView.setText(path);

		if (localMode) {
			// A read-only folder is shown with the error colour, and canPerformOperation then
			// blocks local changes.
			canWriteHere = new File(filepath).canWrite();

			if (!canWriteHere) {
				pathView.setTextColor(AstUtils.getColorFromActivity(this, R.color.text_error_light));
			} else {
				pathView.setTextColor(AstUtils.getColorFromActivity(this, R.color.text_light));
			}
		}

		// The root has no real path, so a fixed label in the normal colour replaces "/".
		if (localMode && path.equals("/")) {
			pathView.setTextColor(AstUtils.getColorFromActivity(this, R.color.text_light));
			pathView.setText(R.string.fm_this_device);
		}
		if (localMode) {
			AstService.seances.get(seanceId).rootPath = path;
		} else {
			AstService.seances.get(seanceId).currentPath = path;
		}

		AstUtils.log("D", "Save last dir: " + path);
		appendLog("Просмотр " + filepath, false);
	}

	/**
	 * Keeps pull to refresh enabled only while the peer is not paused, and shows a notice when it
	 * is.
	 */
	public final boolean checkBusy() {
		refreshLayout.setEnabled(!busy);

		if (busy) {
			AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused).trim());
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Builds the popup for the menu button with the same item ids that onOptionsItemSelected
	 * handles; the third argument orders the items. Copy and move into the active folder need a
	 * selection on the other side and are left out at the root. Making a folder needs a shown path
	 * that starts with "/" or contains ":".
	 */
	public final void showFileMenu() {
		popupMenu = new PopupMenu(getApplicationContext(), menuButton);
		Menu menu = popupMenu.getMenu();
		int count = (!localMode ? selectedLocalPaths : selectedRemotePaths).size();

		if ((!isViewOnly || localMode) && !pathView.getText().toString().isEmpty()
				&& (pathView.getText().toString().startsWith("/") || pathView.getText().toString().contains(":"))) {
			menu.add(0, 0, 5, R.string.fm_make_folder);
		}
		if (!isViewOnly && count > 0) {
			menu.add(0, 5, 10, R.string.fm_selected_items);
		}
		if (!isViewOnly && !filepath.equals("/")) {
			if (localMode && !isLimited && !listAdapter.remoteSelection.isEmpty()) {
				menu.add(0, 1, 15, R.string.fm_copy_to_local);
				menu.add(0, 8, 16, R.string.fm_move_to_local);
			}
			if (!localMode && !listAdapter.localSelection.isEmpty()) {
				menu.add(0, 1, 15, R.string.fm_copy_to_remote);
				menu.add(0, 8, 16, R.string.fm_move_to_remote);
			}
		}
		menu.add(0, 12, 80, R.string.fm_refresh);
		if (!isViewOnly && hasSelectableEntries()) {
			menu.add(0, 13, 100, R.string.fm_invert_selection);
		}
		menu.add(0, 6, 150, R.string.settings);
		menu.add(0, 7, 1600, R.string.fm_operation_log);
		popupMenu.setOnMenuItemClickListener(new PopupMenuDispatcher(this, 0));
	}

	/**
	 * Acts only when the first row is the parent row. Locally it lists File.getParent. A peer
	 * without network support gets FileUtils.parentPath. For a network-capable peer, a drive path
	 * of three characters or fewer, such as "C:\", goes back to the drive list, and a deeper drive
	 * path goes to its parent.
	 */
	public final void goUp() {
		FileEntry row = (listAdapter.entries.size() > 0) ? (FileEntry) listAdapter.entries.get(0)
				: null;

		if (row != null && row.label.equals("..")) {
			if (localMode) {
				listDirectory(new File(filepath).getParent());
				return;
			}
			if (isNetworkCapable) {
				if (row.netResource == null && !pathView.getText().toString().startsWith("\\\\")) {
					if (filepath.length() <= 3) {
						listDirectory("/");
						return;
					}
					listDirectory(FileUtils.parentPath(filepath, true));
					return;
				}
				// Inside the network tree. With fewer than two nodes the drive list is shown.
				// Under a share, backslashes are counted: "\\srv\docs" has three, fewer than four,
				// so the top node is loaded again and the push made by loadNetworkNode is removed.
				// "\\srv\docs\sub" has four and goes to its parent folder. Otherwise the second
				// node from the top is loaded, and the two removals drop that new push and the old
				// top, so the stack shrinks by one.
				ArrayList stack = this.networkStack;
				if (stack.size() < 2) {
					navigateTo("/");
					return;
				}
				if (((NetResource) stack.get(stack.size() - 1)).lpRemoteName.startsWith("\\\\")
						&& pathView.getText().toString().lastIndexOf("\\") > 2) {
					String text = pathView.getText().toString();
					if (text.length() - text.replace("\\", "").length() < 4) {
						loadNetworkNode((NetResource) stack.get(stack.size() - 1));
						stack.remove(stack.size() - 1);
						return;
					}
					listDirectory(FileUtils.parentPath(filepath, true));
					return;
				}
				loadNetworkNode((NetResource) stack.get(stack.size() - 2));
				stack.remove(stack.size() - 1);
				stack.remove(stack.size() - 1);
				return;
			}
			listDirectory(FileUtils.parentPath(filepath, false));
		}
	}

	/**
	 * Inverts the active side's selection over every selectable row: with rows a and b and only a
	 * selected, afterwards only b is.
	 */
	public final void toggleSelection() {
		if (!localMode && checkBusy())
			return;

		for (int i = 0; i < listAdapter.entries.size(); i++) {
			FileEntry row = (FileEntry) listAdapter.entries.get(i);

			if (row.isSelectable()) {
				if (localMode) {
					if (!selectedLocalPaths.contains(row.fullPath))
						selectedLocalPaths.add(row.fullPath);
					else {
                        selectedLocalPaths.remove(row.fullPath);
                    }
				} else {
					if (!selectedRemotePaths.contains(row.fullPath))
						selectedRemotePaths.add(row.fullPath);
					else {
                        selectedRemotePaths.remove(row.fullPath);
                    }
				}
			}
		}

		listAdapter.notifyDataSetChanged();
		updateCountLabel();
	}

	/**
	 * Opens a local file in another app through the FileProvider. The MIME type comes from the
	 * extension: text after "?" is dropped, the part after the last dot is cut at "%" or "/" and
	 * lowercased. Example: "/x/report.PDF?v=1" gives "pdf". A missing handler produces a notice
	 * instead of a crash.
	 */
	public final void openFile(String path) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		Intent intent = new Intent(Intent.ACTION_VIEW);

		String name = path;
		if (name.contains("?")) {
			name = name.substring(0, name.indexOf("?"));
		}

		String type;
		if (name.lastIndexOf(".") == -1) {
			type = null;
		} else {
			String ext = name.substring(name.lastIndexOf(".") + 1);
			if (ext.contains("%")) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.contains("/")) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			type = ext.toLowerCase();
		}

		type = map.getMimeTypeFromExtension(type);

		intent.setDataAndType(FileProvider.getUriForFile(this, "ru.sylenix.assistant.fileProvider", new File(path)),
				type);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			AstUtils.sendStatusNotice(0, "No handler for this type of file.");
		}
	}

	/**
	 * Runs a copy, or a move when move is set, on a new thread. openAfterCopy is used when a
	 * remote file is opened from the context menu.
	 */
	public final void startTask(boolean move, boolean openAfterCopy) {
		if (checkBusy() || !canPerformOperation())
			return;

		copyTask = new FileCopyTask(this);
		copyTask.moveFiles = move;
		copyTask.openAfterCopy = openAfterCopy;
		copyThread = new Thread(copyTask);
		copyThread.start();
	}

	/**
	 * Asks for a new folder name. The one-element array lets MakeDirClickListener hand the entered
	 * name back, and the dialog cannot be cancelled by touching outside.
	 */
	public final void showPathDialog() {
		if ((!localMode && checkBusy()) || !canPerformOperation())
			return;

		String[] nameHolder = { "" };

		EditText field = new EditText(this);
		field.setInputType(InputType.TYPE_CLASS_TEXT);

		ViewGroup container = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		);
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		field.setLayoutParams(params);
		container.addView(field);

		ui.AlertBuilder builder = new ui.AlertBuilder(this);
		ui.AlertParams p = (ui.AlertParams) builder.params;
		builder.setTitle(R.string.fm_make_folder);
		p.message = p.context.getText(R.string.fm_enter_folder_name);
		p.cancelable = false;
		builder.setPositiveButton(android.R.string.yes, null);
		builder.setNegativeButton(android.R.string.no, new DialogButtonListener(6));
		p.view = container;
		ui.AppAlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new SoftInputShowListener(this, field, 0));
		alertDialog.show();
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new MakeDirClickListener(this, nameHolder, field, alertDialog));
	}

	/**
	 * Removes the first n entries of the active side's selection; n must not exceed its size, or
	 * remove(0) throws.
	 */
	public final void removeFirstN(int n) {
		if (n != 0) {
			for (int i = 0; i < n; ++i) {
				if (localMode)
					selectedLocalPaths.remove(0);
				else
					selectedRemotePaths.remove(0);
			}
		}
	}

	/**
	 * Switches between the local and remote tab. First, if the seance allows it, a one-time
	 * request to work under the system account is sent to the peer, encrypted, moving the state
	 * from 0 to 1. Nothing more happens unless the mode changes or force is set. Then the tabs are
	 * restyled, the menu rebuilt, a fresh spinner made, and the side's saved folder restored and,
	 * when listFiles is set, listed.
	 */
	public final void setLocalMode(boolean isLocal, boolean force, boolean listFiles) {
		Seance seance = AstService.seances.get(seanceId);
		// A state of -1 becomes 0 once the seance allows the system account, so the request can
		// still go out later.
		if (systemAccountState == -1 && !seance.restricted && seance.canUseSystemAccount)
			systemAccountState = 0;

		if (systemAccountState == 0) {
			systemAccountState = 1;
			FileMessageSender sender = this.client;
			try {
				TcmUseSystemAccount account = new TcmUseSystemAccount();
				account.Command = "CMUSESYSTEMACCOUNTF";
				account.UseSystemAccount = true;
				byte[] data = account.toJsonByteArray();
				String channel = (String) sender.owner;
				Peer connection = (Peer) sender.receiver;
				SendRecvDataTags tags = new SendRecvDataTags();
				tags.data = data;
				AstUtils.sendEncryptedTags((String) connection.hwid, channel, tags);
				AstUtils.log("D", "FMPaksC2S.useSystemAccount: ".concat(new String(account.toJsonByteArray())));
			} catch (Exception ex) {
				Log.w(ex.getMessage(), ex);
			}
		}

		if (localMode == isLocal && !force)
			return;

		localMode = isLocal;
		listAdapter.localMode = isLocal;

		if (isLocal) {
			localToggle.setChecked(true);
			localToggle.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_local_active, null));

			remoteToggle.setChecked(false);
			remoteToggle.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_remote_inactive, null));
		} else {
			localToggle.setChecked(false);
			localToggle.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_local_inactive, null));

			remoteToggle.setChecked(true);
			remoteToggle.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_remote_active, null));
		}
		invalidateOptionsMenu();

		// The local folder is kept in seance.rootPath and the remote one in seance.currentPath.
		String path;
		if (localMode) {
			path = AstService.seances.get(seanceId).rootPath;
		} else {
			path = AstService.seances.get(seanceId).currentPath;
		}

		busyDialog = new ProgressDialog(this);
		busyDialog.setMessage(AstUtils.getResString(R.string.loading));
		busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		busyDialog.setIndeterminate(true);
		busyDialog.setCancelable(false);
		if (Build.VERSION.SDK_INT > 23)
			busyDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_spinner, null));

		filepath = path;

		if (listFiles) {
			listDirectory(path);
		}
		updateCountLabel();
	}

	/**
	 * Acts only on a change, adding the paused word to the title while busy.
	 */
	public final void setBusy(boolean isBusy) {
		if (busy != isBusy) {
			busy = isBusy;

			base.TitleBar bar = getActionBarCompat();
			if (bar != null) {
				String title = AstUtils.getResString(R.string.file_manager);
				bar.setTitle(isBusy ? title + " (" + AstUtils.getResString(R.string.paused) + ")" : title);
			}
		}
	}

	public final void showProgress(boolean loading) {
		if (loading) {
			busyDialog.show();
		} else {
			busyDialog.dismiss();
		}
	}

	public final void updateCountLabel() {
		int count = (localMode ? listAdapter.localSelection
				: listAdapter.remoteSelection).size();
		countView.setText(String.format(AstUtils.getResString(R.string.fm_selected_count), Integer.valueOf(count)));
	}

	/**
	 * Lists the other side's selection, which is what a copy into this folder would take, with
	 * every item checked. The one-element invalidate flag is shared by the item listener and the
	 * OK handler.
	 */
	public final void showSelectionDialog() {
		ui.AlertBuilder builder = new ui.AlertBuilder(this);
		ui.AlertParams params = (ui.AlertParams) builder.params;
		builder.setTitle(!localMode ? R.string.fm_selected_local : R.string.fm_selected_remote);
		params.cancelable = false;

		int count = !localMode ? selectedLocalPaths.size() : selectedRemotePaths
				.size();

		boolean[] checks = new boolean[count];
		Arrays.fill(checks, true);
		String[] entries = new String[count];
		entries = (String[]) (!localMode ? selectedLocalPaths.toArray(entries)
				: selectedRemotePaths.toArray(entries));

		boolean[] invalidate = new boolean[1];
		SelectedItemsListener listener = new SelectedItemsListener(this, invalidate, entries);
		params.items = entries;
		params.multiChoiceListener = listener;
		params.checkedItems = checks;
		params.multiChoice = true;
		DialogClickListener onOk = new DialogClickListener(this, invalidate, 2);
		params.positiveText = "OK";
		params.positiveListener = onOk;
		FileManClickListener onClear = new FileManClickListener(this, 4);
		params.negativeText = params.context.getText(R.string.fm_clear_selection);
		params.negativeListener = onClear;

		builder.create().show();
	}

	/**
	 * Back goes up one folder while a parent row exists, and leaves the screen at the top.
	 */
	@Override
	public final void onBackPressed() {
		FileEntry row = (listAdapter.entries.size() > 0) ? (FileEntry) listAdapter.entries.get(0)
				: null;

		if (row != null && row.label.equals("..")) {
			goUp();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Tab buttons, the menu button and the sort button. The remote tab is refused while paused.
	 * Both tab switches keep the current selection for the next listing.
	 */
	public void onClick(View view) {
		int viewId = view.getId();

		if (viewId == R.id.toggle_local) {
			clearSelectionOnNav = false;
			setLocalMode(true, false, true);
		} else if (viewId == R.id.toggle_remote) {
			if (!checkBusy()) {
				clearSelectionOnNav = false;
				setLocalMode(false, false, true);
			}
		} else if (viewId == R.id.menu_button) {
			showFileMenu();
			popupMenu.show();
		} else if (viewId == R.id.sort_button) {
			PopupMenu popup = new PopupMenu(this, sortButton);
			Menu menu = popup.getMenu();
			new MenuInflater(this).inflate(R.menu.menu_file_sort, menu);

			sortPopup = popup;
			popup.setForceShowIcon(true);
			Seance seance = AstService.seances.get(seanceId);
			// Marks the saved sort choice in bold, with an icon for its direction.
			MenuItem item = menu.getItem(seance.selectedIndex);
			SpannableString spanText = new SpannableString(item.getTitle());
			spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, spanText.length(), 0);
			item.setTitle(spanText);
			if (seance.sortAscending) {
				item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_ascending, null));
			} else {
				item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_descending, null));
			}
			popup.setOnMenuItemClickListener(new FileSortMenuListener(seance));
			sortPopup.show();
		}
	}

	/**
	 * Runs the item chosen in a row's context menu; the ids match those added in
	 * onCreateContextMenu. If the row cannot be read, the event is consumed without action.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FileEntry selected;

		try {
			selected = (FileEntry) fileList.getItemAtPosition(info.position);
		} catch (Exception ex) {
			return true;
		}

		String path;
		switch (item.getItemId()) {
		case 0:
			showPathDialog();
			break;
		case 3:		// delete
			if (selected != null) {
				path = selected.fullPath;

				if ((localMode || !checkBusy()) && canPerformOperation()) {
					int numItems = (localMode ? listAdapter.localSelection
							: listAdapter.remoteSelection).size();
					String description;
					boolean single;

					// With nothing selected, the pressed row is added to the selection so the
					// deletion covers it; single tells the cancel listener that this happened.
					if (numItems == 0) {
						description = String.format(AstUtils.getResString(R.string.fm_delete_one), selected.label);
						if (localMode) {
							selectedLocalPaths.add(path);
						} else {
							selectedRemotePaths.add(path);
						}
						single = true;
					} else {
						description = String.format(AstUtils.getResString(R.string.fm_delete_many), Integer.valueOf(numItems));
						single = false;
					}

					ui.AlertBuilder builder = new ui.AlertBuilder(this);
					builder.setTitle(R.string.fm_deleting);
					ui.AlertParams params = (ui.AlertParams) builder.params;
					params.message = description;
					params.cancelable = false;
					builder.setPositiveButton(android.R.string.yes, new FileManClickListener(this, 0));
					builder.setNegativeButton(android.R.string.no, new DeleteCancelListener(this, single));
					builder.create().show();
				}
			}
			break;
		case 4:		// rename single file
			if (selected != null) {
				String name = selected.label;
				if ((localMode || !checkBusy()) && canPerformOperation()) {
					String[] nameHolder = { "" };

					EditText field = new EditText(this);
					field.setInputType(InputType.TYPE_CLASS_TEXT);
					field.setText(name);

					ViewGroup container = new FrameLayout(this);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
					);
					params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
					params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
					field.setLayoutParams(params);
					container.addView(field);

					// Preselects the name without its extension: "photo.jpg" selects "photo". A
					// name like ".profile" has its dot at 0 and is selected whole.
					int dot = name.lastIndexOf(".");

					if (dot > 0) {
						field.setSelection(0, dot);
					} else {
						field.selectAll();
					}

					ui.AlertBuilder builder = new ui.AlertBuilder(this);
					ui.AlertParams p = (ui.AlertParams) builder.params;
					builder.setTitle(R.string.fm_rename);
					p.message = String.format(AstUtils.getResString(R.string.fm_enter_new_name), name);
					p.cancelable = false;
					builder.setPositiveButton(android.R.string.yes, null);
					builder.setNegativeButton(android.R.string.no, new DialogButtonListener(7));
					p.view = container;
					ui.AppAlertDialog alertDialog = builder.create();

					alertDialog.setOnShowListener(new SoftInputShowListener(this, field, 1));
					alertDialog.show();
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
							new RenameClickListener(this, nameHolder, field, name, alertDialog, selected));
				}
			}
			break;
		case 9:
			startTask(false, false);
			break;
		case 10:
			startTask(true, false);
			break;
		case 11:
			showSelectionDialog();
			break;
		case 12:
			listDirectory(filepath);
			break;
		case 13:
			toggleSelection();
			break;
		case 17:
			// A remote file is opened by making it the only selected path and copying it with
			// openAfterCopy set.
			if (!localMode) {
				selectedRemotePaths.clear();
				selectedRemotePaths.add(selected.fullPath);
			}
			path = selected.fullPath;
			if (localMode)
				openFile(path);
			else
				startTask(false, true);
			break;
		default:
			break;
		}

		return (true);
	}

	/**
	 * Sets up the views, the shared adapter, the sender for the seance's peer and the message
	 * handler, then selects the tab. The sender takes its flags from the seance, and the activity
	 * mirrors them in useWideNames and isCompressed. The dispatcher in AppState is created once
	 * and kept while it exists. A fresh start lists the local root side; a restore only restores
	 * the tab, without listing.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);
		instance = this;

		AstUtils.applyWindowStyle(this, R.string.file_manager, true);

		localToggle = (ToggleButton) findViewById(R.id.toggle_local);
		localToggle.setOnClickListener(new ClickDispatcher(this, 4));
		remoteToggle = (ToggleButton) findViewById(R.id.toggle_remote);
		remoteToggle.setOnClickListener(new ClickDispatcher(this, 4));

		pathView = (TextView) findViewById(R.id.path_text);
		countView = (TextView) findViewById(R.id.count_text);
		menuButton = (ImageView) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new ClickDispatcher(this, 4));
		sortButton = (ImageView) findViewById(R.id.sort_button);
		sortButton.setOnClickListener(new ClickDispatcher(this, 4));
		fileList = (ListView) findViewById(R.id.file_list);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		sortButton.post(new ActivityRunnable(sortButton, 15));
		menuButton.post(new ActivityRunnable(menuButton, 15));

		if (savedInstanceState == null || listAdapter == null) {
			listAdapter = new FileListAdapter(getApplicationContext());
			listAdapter.localSelection = selectedLocalPaths;
			listAdapter.remoteSelection = selectedRemotePaths;
		}
		listAdapter.activity = this;
		fileList.setAdapter(listAdapter);
		fileList.setItemsCanFocus(true);

		seanceId = getIntent().getIntExtra("iSeanceId", 0);
		Seance seance = AstService.seances.get(seanceId);

		FileMessageSender sender = new FileMessageSender("{4F0EAEEF-9DCF-4E14-97B2-DC80D2596824}");
		sender.useExtendedNames = false;
		sender.encodeFragments = false;
		sender.speedTestData = new byte[0];
		client = sender;

		ProtocolFlags flags = seance.flags;
		Peer pair = seance.pair;
		// Chained assignments set the sender flag and a local copy in one step.
		boolean compressed = sender.encodeFragments = flags.binaryFiles;
		boolean extended = sender.useExtendedNames = flags.wideNames;

		Peer connection = new Peer(3);
		sender.receiver = connection;
		connection.hwid = (String) pair.hwid;

		useWideNames = extended;
		isCompressed = compressed;
		isNetworkCapable = AstUtils.isWindowsBuild(seance.clientBuild);

		// The system-account request is prepared only for an unrestricted seance that allows it;
		// otherwise -1 stops it.
		if (!seance.restricted && seance.canUseSystemAccount)
			systemAccountState = 0;
		else
			systemAccountState = -1;

		peerHwid = (String) pair.hwid;

		fileList.setOnItemClickListener(new ListItemClickListener(this, 1));
		fileList.setOnTouchListener(new DeferredActivityAction(this, getApplicationContext(), this, 0));

		eventHandler = new MessageHandler(this, 10);
		AstUtils.handlers[3] = eventHandler;
		if (AppState.fileManDispatcher == null) {
			AppState.fileManDispatcher = new TaskDispatcher(1);
			AppState.fileManDispatcher.start();
		}
		listAdapter.sortType = seance.selectedIndex;
		listAdapter.sortAscending = seance.sortAscending;

	    byte state = seance.state.mode;
		isViewOnly = state == 3;
		isLimited = state == 5;

		if (savedInstanceState == null) {
			setLocalMode(true, true, true);
		} else {
			setLocalMode(savedInstanceState.getBoolean("localMode"), true, false);
		}

		showFileMenu();
		refreshLayout.setOnRefreshListener(new ActionHandler(this, 3));
	}

	/**
	 * Builds a row's context menu from the view-only and limited modes, the row and both
	 * selections. checkCount is the other side's selection, used for copying into this folder.
	 * selectCount is the active side's, used for delete, open and refresh. Group 1 holds the
	 * folder-wide items, and from API 28 a divider separates the groups.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AstUtils.log("D", "FileManActivity.onCreateContextMenu(): viewMode = " + isViewOnly);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FileEntry row = (FileEntry) fileList.getItemAtPosition(info.position);

		boolean isParent = row.label.equals("..");

		int checkCount = !localMode
				? selectedLocalPaths.size()
				: selectedRemotePaths.size();

		int selectCount =
				localMode ? selectedLocalPaths.size()
							: selectedRemotePaths.size();

		if (!isViewOnly && checkCount > 0)
			menu.add(0, 11, 10, R.string.fm_selected_items);

		if (!filepath.equals("/")) {
			if (localMode && !isViewOnly
					&& !isLimited
					&& !listAdapter.remoteSelection.isEmpty()) {
				menu.add(0, 9, 15, R.string.fm_copy_to_local);
				menu.add(0, 10, 16, R.string.fm_move_to_local);
			}

			if (!isViewOnly && !localMode
					&& !listAdapter.localSelection.isEmpty()) {
				menu.add(0, 9, 15, R.string.fm_copy_to_remote);
				menu.add(0, 10, 16, R.string.fm_move_to_remote);
			}
		}

		if ((!isViewOnly || localMode && row.isOpenable()) && !isParent)
			menu.add(0, 4, 50, R.string.fm_rename);

		if ((!isViewOnly && !isLimited || localMode)
				&& (selectCount > 0 || !isParent && row.isOpenable())) {
			menu.add(0, 3, 80, R.string.fm_delete);
		}

		if (row.isOpenable() && !row.directory) {
			boolean viewOnly = isViewOnly;
			if ((!viewOnly && selectCount > 0 || !isParent)
					&& (localMode || !viewOnly && !isLimited))
				menu.add(0, 17, 85, R.string.fm_open);
		}

		if (!isViewOnly || localMode)
			menu.add(1, 0, 86, R.string.fm_make_folder);
		if (selectCount > 0 || !isParent)
			menu.add(1, 12, 90, R.string.fm_refresh);

		if ((!isViewOnly || localMode) && hasSelectableEntries())
			menu.add(1, 13, 100, R.string.fm_invert_selection);

		if (Build.VERSION.SDK_INT >= 28)
			menu.setGroupDividerEnabled(true);
	}

	/**
	 * The reply timer is cancelled only when the activity is really finishing. The handler slot is
	 * emptied only if no newer activity has taken it.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();

		if (isFinishing()) {
			Timer timer = client.timeoutTimer;
			if (timer != null)
				timer.cancel();
		}
		unregisterForContextMenu(fileList);
		if (AstUtils.handlers[3] == eventHandler)
			AstUtils.handlers[3] = null;
	}

	/**
	 * Handles the popup and action bar items: the ids come from showFileMenu, 16 is the warning
	 * icon and home closes the screen.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			showPathDialog();
			break;
		case 1:
			startTask(false, false);
			break;
		case 5:
			showSelectionDialog();
			break;
		case 6:
		    Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.putExtra("showDesktopSettings", 2);
            settingsIntent.putExtra("seanceId", seanceId);
            startActivity(settingsIntent);
			break;
		case 7:
            Intent logIntent = new Intent(this, ViewActivity.class);
            logIntent.putExtra("seanceId", seanceId);
            startActivity(logIntent);
            break;
		case 8:
			startTask(true, false);
			break;
		case 12:
			listDirectory(filepath);
			break;
		case 13:
			toggleSelection();
			break;
		case 16:
			AstUtils.sendStatusNotice(1, warningText);
			break;
		case android.R.id.home:
			finish();
			return (true);
		}

		return (super.onOptionsItemSelected(item));
	}

	@Override
	public final void onPause() {
		super.onPause();

		// Records the size preference so onResume can detect a change made in settings.
		resumeCount--;
		sizeInBytes = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fileSizeInBytes", false);
	}

	/**
	 * Adds the warning icon, id 16, at most once. A rights warning appears in the remote tab while
	 * the system-account request applies, and warningText is formatted with the root or system
	 * word. Otherwise, with hash checking on and the assistant installed, an old-version warning
	 * appears. It is left out when the build is below 17, or passes startsWithThreeInt, and is
	 * either below 3003 or fails that check.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		Seance seance = AstService.seances.get(seanceId);

		boolean isNetHidden = !localMode && systemAccountState != -1;

		boolean haveWarning = menu.findItem(16) != null;
		if (!haveWarning && isNetHidden) {
			MenuItem rightsWarning = menu.add(0, 16, 0, "");

			rightsWarning.setIcon(R.drawable.ic_warning_rights);
			rightsWarning.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (AstUtils.startsWithThreeInt((int) seance.clientBuild))
				warningText = String.format(warningText, AstUtils.getResString(R.string.fm_rights_root));
			else
				warningText = String.format(warningText, AstUtils.getResString(R.string.fm_rights_system));
		}

		if (!haveWarning
				&& !localMode
				&& seance.state.checkHashes
				&& !isNetHidden) {
			int level = (int) seance.clientBuild;
			if (level < 17 || AstUtils.startsWithThreeInt(level)) {
				if (level < 3003) {
					return super.onCreateOptionsMenu(menu);
				}
				if (!AstUtils.startsWithThreeInt(level)) {
					return super.onCreateOptionsMenu(menu);
				}
			}
			if (seance.assistantInstalled) {
				MenuItem warning = menu.add(0, 16, 0, "");
				warning.setIcon(R.drawable.ic_warning_version);
				warning.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				warningText = AstUtils.getResString(R.string.fm_old_remote_version);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Marks the screen resumed, clears the seance list's file manager busy flag and takes the
	 * paused state from the seance. It reloads the size preference and registers the context menu
	 * again, since onDestroy unregisters it.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		resumeCount++;
		SeanceList seances = AstService.seances;
		seances.fileManagerBusy = false;
		setBusy(seances.get(seanceId).paused);

		app.core.FileManagerSettings.fileSizeInBytes = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fileSizeInBytes", false);
		if (sizeInBytes != app.core.FileManagerSettings.fileSizeInBytes) {
			listAdapter.notifyDataSetChanged();
		}
		listAdapter.notifyDataSetChanged();

        registerForContextMenu(fileList);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the tab is saved; setLocalMode restores the folder from the seance.
		outState.putBoolean("localMode", localMode);
	}

	/**
	 * Messages of eventHandler (MessageHandler mode 10): 408 a packet of the peer ("jsonData",
	 * "jsonByteData"), 409 an operation has ended, 410 one more object deleted, 1101 the peer did not
	 * answer in time, 70/71 the connection was paused/resumed, 1102 "replace the file?" ("msg", "fileFrom"), 1103 the copy progress dialog
	 * ("max"), 1104 its title and message ("title", "message"), 1109 the transfer of the files begins.
	 */
	public final void handleEvent(android.os.Message msg) {
		switch (msg.what) {
		case 408:
			onPeerPacket(msg.getData().getString("jsonData"), msg.getData().getByteArray("jsonByteData"));
			break;
		case 409:
			// An operation ended: its dialogs are closed and the folder is listed again.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			showProgress(false);
			listDirectory(filepath);
			break;
		case 70:
		case 71:
			// the peer paused (70) or resumed (71) the connection
			setBusy(msg.what == 70);
			break;
		case 410:
			if (progressDialog != null)
				progressDialog.incrementProgressBy(1);
			break;
		case 1101:
			showProgress(false);
			appendLog(AstUtils.getResString(R.string.fm_no_answer), true);
			AstUtils.sendStatusNotice(1, AstUtils.getResString(R.string.fm_no_answer));
			// No answer came, so a copy thread still waiting is interrupted.
			stopCopy();
			break;
		case 1102: {
			final String fileFrom = msg.getData().getString("fileFrom");
			final android.widget.CheckBox forAll = new android.widget.CheckBox(this);
			forAll.setText(R.string.fm_for_all_files);
			// The check box writes replaceForAll directly; the Yes and No listeners act on the
			// answer.
			forAll.setOnCheckedChangeListener((button, checked) -> replaceForAll = checked);
			replaceForAll = false;
			new android.app.AlertDialog.Builder(this)
					.setMessage(msg.getData().getString("msg"))
					.setView(forAll)
					.setCancelable(false)
					.setPositiveButton(R.string.fm_yes, new FileManClickListener(this, 2))
					.setNegativeButton(R.string.fm_no, new DialogClickListener(this, fileFrom, 1))
					.show();
			break;
		}
		case 1103:
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Falls back to 100 steps when the message has no "max".
			loadingDialog.setMax(msg.getData().getInt("max", 100));
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setTitle(copyTask != null && copyTask.moveFiles ? R.string.fm_moving : R.string.fm_copying);
			loadingDialog.setMessage("");
			loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AstUtils.getResString(R.string.cancel),
					new FileManClickListener(this, 3));
			loadingDialog.show();
			break;
		case 1104:
			if (loadingDialog != null) {
				loadingDialog.setTitle(msg.getData().getString("title"));
				loadingDialog.setMessage(msg.getData().getString("message"));
			}
			break;
		case 1109:
			if (loadingDialog != null)
				loadingDialog.setProgress(0);
			break;
		default:
			break;
		}
	}

	/**
	 * An answer of the peer's file manager.
	 */
	public final void onPeerPacket(String json, byte[] data) {
		// An answer arrived, so the no-answer timer is cancelled. A null json becomes "", and null
		// bytes are taken from json.
		Timer timer = client.timeoutTimer;
		if (timer != null)
			timer.cancel();
		if (json == null)
			json = "";
		if (data == null)
			data = json.getBytes();
		String command = "";
		// Binary fragments exist only with wide names and compression, so the codec is tried only
		// then. Any other packet falls back to the command field.
		if (useWideNames && isCompressed)
			command = new FileFragmentCodec(data, true).isFileFragment();
		isBinaryFragments = !command.isEmpty();
		if (command.isEmpty())
			command = AstUtils.parseCommand(data);
		AstUtils.log("FileMan", "FileManActivity answer: " + command);
		switch (command.toUpperCase()) {
		case "DELDIRORFILE":
			processDelDirOrFile(this, json);
			break;
		case "EXPANDFILELIST":
			processExpandFileList(this, json);
			break;
		case "FILEEXSTA":
		case "FILEEXSTAC":
			processFileExistsAnswer(this, json);
			break;
		case "FILEFRAGA":
			processFileFragment(this, data);
			break;
		case "CMCHECKFILEHASHES":
			processCheckFileHashes(this, json);
			break;
		case "CMSPEEDTESTA":
			synchronized (speedTestLock) {
				speedTestLock.notify();
			}
			break;
		case "GETTFILESLIST": {
			TcmGetFilesList answer = (TcmGetFilesList) new TcmGetFilesList().fromJsonString(json);
			if (answer.e_info != null && !answer.e_info.isEmpty()) {
				showProgress(false);
				showLog(answer.e_info, true);
				AstUtils.sendStatusNotice(1, answer.e_info);
				break;
			}
			JsonBuilder parser = new JsonBuilder(answer.Data, !useWideNames);
			parser.parse(answer.Data, !useWideNames);
			boolean root = filepath.equals("/");
			ArrayList rows = new ArrayList<>();
			// Rows with fewer than 10 columns are skipped. A ".." row becomes the parent row. The
			// name is taken from column 0, or from column 1 when column 0 is empty. At the root,
			// rows get state 4.
			for (String[] row : (String[][]) parser.table) {
				if (row.length < 10)
					continue;
				FileEntry entry;
				if (row[1].equals("..")) {
					entry = new FileEntry(filepath);
				} else {
					entry = new FileEntry(row[0].isEmpty() ? row[1] : row[0], row[3], row[4], row[5], row[8]);
					if (root)
						entry.state = 4;
				}
				rows.add(entry);
			}
			showListing(rows);
			break;
		}
		case "CMGETDRIVESLIST": {
			TcmGetDrivesList answer = (TcmGetDrivesList) new TcmGetDrivesList().fromJsonString(json);
			JsonBuilder parser = new JsonBuilder(answer.Data, !useWideNames);
			parser.parse(answer.Data, !useWideNames);
			ArrayList rows = new ArrayList<>();
			for (String[] row : (String[][]) parser.table) {
				// Empty drive names are skipped; drives get state 1, and the network entry added
				// for a capable peer gets state 2.
				if (row.length == 0 || row[0].isEmpty())
					continue;
				FileEntry drive = new FileEntry(row[0], "0", "", "D", row[0]);
				drive.state = 1;
				rows.add(drive);
			}
			if (isNetworkCapable) {
				FileEntry network = new FileEntry("\u0421\u0435\u0442\u044c", "0", "", "D", "\u0421\u0435\u0442\u044c");
				network.state = 2;
				rows.add(network);
			}
			showListing(rows);
			break;
		}
		case "GETTNETLIST": {
			TcmGetNetList answer = (TcmGetNetList) new TcmGetNetList().fromJsonString(json);
			JsonBuilder parser = new JsonBuilder(answer.Data, !useWideNames);
			parser.parse(answer.Data, !useWideNames);
			ArrayList rows = new ArrayList<>();
			rows.add(new FileEntry(filepath));
			for (String[] row : (String[][]) parser.table) {
				// Rows with fewer than 7 columns are skipped. The label is the remote name, or the
				// provider when that is empty. Display type 3 gets state 6 and any other type
				// state 5.
				if (row.length < 7)
					continue;
				NetResource resource = new NetResource();
				resource.lpRemoteName = row[0];
				resource.lpLocalName = row[1];
				resource.lpProvider = row[2];
				resource.dwType = parseLong(row[3]);
				resource.dwDisplayType = parseLong(row[4]);
				resource.dwScope = parseLong(row[5]);
				resource.dwUsage = parseLong(row[6]);
				String label = resource.lpRemoteName.isEmpty() ? resource.lpProvider : resource.lpRemoteName;
				FileEntry entry = new FileEntry(label, "0", "", "D", resource.lpRemoteName);
				entry.netResource = resource;
				entry.state = resource.dwDisplayType == 3 ? 6 : 5;
				rows.add(entry);
			}
			showListing(rows);
			break;
		}
		case "MAKEDIR":
		case "FILERENAME": {
			String error = new TcmBaseCommand().getError(json);
			if (error != null && !error.isEmpty()) {
				showProgress(false);
				showLog(error, true);
				AstUtils.sendStatusError(1, error);
			}
			// The folder is listed again after a new folder or rename, whether or not the peer
			// reported an error.
			listDirectory(filepath);
			break;
		}
		case "CMSERVERPAUSED":
			showProgress(false);
			setBusy(true);
			AstUtils.sendStatusNotice(1, AstUtils.getResString(R.string.fm_server_paused));
			stopCopy();
			break;
		default:
			showProgress(false);
			break;
		}
	}

	// A copy waiting for an answer that will not come is interrupted.
	public final void stopCopy() {
		if (copyThread != null && copyThread.isAlive())
			copyThread.interrupt();
	}

	/**
	 * Any text that is not a whole number, including "", gives 0.
	 */
	public static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Shows the listing of the peer's folder filepath.
	 */
	public final void showListing(ArrayList rows) {
		AstUtils.resetListViewState(fileList);
		listAdapter.entries.clear();
		listAdapter.entries.addAll(rows);
		if (clearSelectionOnNav)
			selectedRemotePaths.clear();
		clearSelectionOnNav = true;
		setBusy(false);
		listAdapter.sortEntries();
		listAdapter.notifyDataSetChanged();
		updateCountLabel();
		showProgress(false);
	}

}
