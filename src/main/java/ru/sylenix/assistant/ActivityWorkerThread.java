/*
 * Runs one of three background jobs chosen by taskType for an activity. Job 0 turns the thread
 * into a looper thread and publishes its Handler as the MainActivity mainHandler. Job 1 polls the
 * display size while capture runs and rebuilds the virtual display when the size changes,
 * registering a ProjectionCallback on that handler. Any other value deletes the FileManActivity's
 * selected local or remote paths, after resetting its counters and flags. Jobs 0 and 1 record
 * their thread ids in AppState, and job 1 stops once another thread's id replaces its own.
 */
package ru.sylenix.assistant;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.fileops.FileUtils;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public final class ActivityWorkerThread extends Thread {
    /**
     * Cast to MainActivity or FileManActivity depending on taskType, so the activity passed in
     * must match the job chosen.
     */
    public final LockableActivity target;
    /**
     * 0 selects the looper job, 1 the screen watcher, and every other value the deletion job.
     */
    public final int taskType;

    /**
     * This constructor always starts the screen watcher job, with an empty thread name.
     */
    public ActivityWorkerThread(MainActivity target) {
        this.taskType = 1;
        this.target = target;
        setName("");
    }

    public ActivityWorkerThread(LockableActivity target, int taskType) {
        this.taskType = taskType;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                AstUtils.log("", "Screen capture thread (" + Thread.currentThread().getId() + ") for mHandler create");
                AppState.captureThreadId = Thread.currentThread().getId();
                try {
                    setName("Scr\u0421apture thread");
                    // Looper.prepare must run before new Handler(), which binds to the current
                    // thread's looper; loop() then blocks for the rest of the thread's life, so
                    // break is reached only after the looper quits.
                    Looper.prepare();
                    ((MainActivity) target).mainHandler = new Handler();
                    Looper.loop();
                } catch (Exception e) {
                    Log.w(e.getMessage(), e);
                }
                break;

            case 1:
                final MainActivity ac = (MainActivity) target;
                final long threadId = Thread.currentThread().getId();
                AstUtils.log("Screen", "ScreenChangedThread started (" + threadId + ")");
                // Publishing this id lets a newer watcher take over: once AppState holds a
                // different positive id, this loop returns on its next pass.
                AppState.screenWatcherThreadId = threadId;
                final Point screenSize = new Point();

                while (true) {
                    try {
                        // another screen watcher thread has taken over
                        if (AppState.screenWatcherThreadId > 0 && AppState.screenWatcherThreadId != threadId)
                            return;

                        // While capture is not running, the loop only sleeps, so size changes
                        // during that time are picked up on the first poll after capture resumes.
                        if (MainActivity.captureRunning) {
                            try {
                                ac.fillScreenSize(screenSize);
                            } catch (Exception e) {
                                // If the display can't be read, the stored size is left untouched
                                // and the poll is retried after 300 ms.
                                AstUtils.log("", "Cant get display: " + e.getMessage());
                                Thread.sleep(300);
                                continue;
                            }

                            // Either dimension counts, so a rotation from 1080x2400 to 2400x1080
                            // differs in x and triggers a rebuild.
                            if (AppState.displaySize.x != screenSize.x || AppState.displaySize.y != screenSize.y) {
                                AstUtils.log("Screen", "Screen changed (" + Thread.currentThread().getId() + "), call createVirtualDisplay()");
                                // On API 33 and later this thread does not release the old display
                                // before calling createVirtualDisplay.
                                if (ac.virtualDisplay != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                    ac.virtualDisplay.release();
                                }
                                if (ac.imageReader != null) {
                                    // Detaching the listener stops the old reader from delivering
                                    // frames to the activity while the display is rebuilt.
                                    ac.imageReader.setOnImageAvailableListener(null, null);
                                }
                                MainActivity.mediaProjection.registerCallback(new ProjectionCallback(ac), ac.mainHandler);
                                ac.createVirtualDisplay();
                                // The new size is recorded only after the rebuild, and this stored
                                // value is what the next poll compares against.
                                AppState.displaySize.x = screenSize.x;
                                AppState.displaySize.y = screenSize.y;
                            }
                        }
                        Thread.sleep(370);
                    } catch (InterruptedException e) {
                        // An interrupt during either sleep lands here and ends the watcher; only
                        // InterruptedException is caught by this outer handler.
                        break;
                    }
                }
                AstUtils.log("Screen", "Thread screenChangedThread interrupted");
                break;

            default:
                final FileManActivity fma = (FileManActivity) target;

                fma.copyMode = false;
                fma.lock = new ReentrantLock();
                fma.completedCount = 0;
                fma.errorCount = 0;
                // Starting with operationDone true lets the first remote deletion go ahead without
                // waiting.
                fma.operationDone = true;

                try {
                    // Orientation stays fixed while deleting and is set back to unspecified in the
                    // finally block.
                    fma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

                    // With zero selected paths the loop is skipped, but the finally block still
                    // dismisses the dialog.
                    int pathCount = fma.localMode ? FileManActivity.listAdapter.localSelection.size()
                            : FileManActivity.listAdapter.remoteSelection.size();

                    for (int i = 0; i != pathCount; i++) {
                        if (!fma.localMode) {
                            // The lock object's monitor is used here, which wait and notify
                            // require.
                            synchronized (fma.lock) {
                                // wait until the previous remote deletion has been handled
                                while (!fma.operationDone) {
                                    fma.lock.wait();
                                }
                                String remotePath = FileManActivity.listAdapter.remoteSelection.get(i);
                                fma.client.deleteDirOrFile(remotePath);
                                FileManActivity.appendLog("\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 " + remotePath, false);
                                // Marking the operation pending means the next iteration blocks in
                                // wait until operationDone is set back to true and the lock is
                                // notified.
                                fma.operationDone = false;
                                fma.lock.notify();
                                fma.completedCount++;
                            }
                        } else {
                            // A failed local delete is only logged; the finally block still counts
                            // it and sends 410, so completedCount counts attempted items. For
                            // example, 3 paths with one failure still give 3.
                            try {
                                File f = new File(FileManActivity.listAdapter.localSelection.get(i));
                                FileManActivity.appendLog("\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 " + f.getAbsolutePath(), false);
                                FileUtils.deleteRecursively(f);
                            } catch (Exception e) {
                                Log.w(e.getMessage(), e);
                            } finally {
                                fma.completedCount++;
                                FileManActivity.eventHandler.sendEmptyMessage(410);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting abandons the remaining remote paths.
                    Log.w(e.getMessage(), e);
                } finally {
                    // For local mode the first completedCount entries are removed and 409 is sent;
                    // for 3 attempted paths, removeFirstN(3) runs.
                    fma.progressDialog.dismiss();
                    if (fma.localMode) {
                        fma.removeFirstN(fma.completedCount);
                        FileManActivity.eventHandler.sendEmptyMessage(409);
                    }
                    fma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
        }
    }
}
