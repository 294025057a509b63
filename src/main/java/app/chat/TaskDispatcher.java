package app.chat;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import app.core.SendThread;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.classes.SendRecvDataTags;

/**
 * Task dispatcher: takes the packets of module channels (from = peer hwid, taskSessionId = module
 * GUID) that the receive loop posts, and hands each to the worker of its channel (SendThread).
 * Several dispatchers may run; they take packets one at a time, in the order they came.
 */
public final class TaskDispatcher extends Thread {
    public static final LinkedBlockingQueue<SendRecvDataTags> queue = new LinkedBlockingQueue<>();
    public static final Object takeLock = new Object();
    // dispatchers that are running
    public static final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();

    public final int kind;

    public TaskDispatcher(String name) {
        this.kind = 0;
        setName("TaskDispatcher " + name);
    }

    public TaskDispatcher(int kind) {
        this.kind = kind;
        setName("TaskDispatcher " + kind);
    }

    /**
     * Called by the receive loop for a packet of a module channel.
     */
    public static void post(String from, SendRecvDataTags srd) {
        SendRecvDataTags packet = new SendRecvDataTags();
        packet.from = from;
        packet.taskSessionId = srd.taskSessionId;
        packet.data = srd.data;
        queue.add(packet);
        // a packet that came before any dispatcher was started still gets one
        if (running.get() == 0) {
            new TaskDispatcher("post").start();
        }
    }

    @Override
    public void run() {
        running.incrementAndGet();
        try {
            dispatch();
        } finally {
            running.decrementAndGet();
        }
    }

    public void dispatch() {
        while (!isInterrupted()) {
            try {
                synchronized (takeLock) {
                    SendRecvDataTags packet = queue.take();
                    if (!SendThread.dispatch(packet.from, packet.taskSessionId, packet.data)) {
                        AstUtils.log("W", "TaskDispatcher: no worker of " + packet.taskSessionId + " for " + packet.from);
                    }
                }
            } catch (InterruptedException e) {
                Log.w(e.getMessage(), e);
                return;
            }
        }
    }
}
