package app.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.classes.SendRecvDataTags;

/**
 * Worker of one module channel (channel = module GUID) of the seance at index. Packets of the
 * channel are handed to it by the task dispatcher (deliver): payload, the sender's hwid in
 * pending, then ready. The worker takes them in run() and answers with send().
 */
public abstract class SendThread extends Thread {
    // Workers that may take packets, newest last
    public static final CopyOnWriteArrayList<SendThread> running = new CopyOnWriteArrayList<>();

    public final int index;
    public final String channel;
    public volatile String pending = "";
    public volatile byte[] payload = new byte[0];
    public volatile boolean ready = false;
    // The peer is of the build line below 3 / of the build line 3
    public boolean windowsBuild;
    public boolean buildThree;

    public SendThread(int index, String channel) {
        this.index = index;
        this.channel = channel;
        Seance seance = AstService.seances.get(index);
        if (seance != null) {
            windowsBuild = AstUtils.isWindowsBuild(seance.clientBuild);
            buildThree = AstUtils.startsWithThree(seance.clientBuild);
        }
        running.add(this);
    }

    public abstract void onPayload(byte[] payload);

    /**
     * Sends data to the peer of the seance on this channel.
     */
    public final boolean send(byte[] data) {
        Seance seance = AstService.seances.get(index);
        if (seance == null) {
            return false;
        }
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.data = data;
        return AstUtils.sendEncryptedTags((String) seance.pair.hwid, channel, tags);
    }

    /**
     * Hands one packet to the worker, after it has taken the previous one.
     */
    public final void deliver(String from, byte[] data) throws InterruptedException {
        while (ready) {
            Thread.sleep(1);
        }
        payload = data;
        pending = from;
        ready = true;
    }

    /**
     * Finds the live worker of channel for the seance with the peer from and hands it data.
     * Returns false when there is none.
     */
    public static boolean dispatch(String from, String channel, byte[] data) throws InterruptedException {
        for (int i = running.size() - 1; i >= 0; i--) {
            SendThread worker = running.get(i);
            if (!worker.isAlive()) {
                if (worker.getState() == State.TERMINATED) {
                    running.remove(worker);
                }
                continue;
            }
            if (!worker.channel.equals(channel)) {
                continue;
            }
            Seance seance = AstService.seances.get(worker.index);
            if (seance != null && from.equals(seance.pair.hwid)) {
                worker.deliver(from, data);
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        Seance seance = AstService.seances.get(index);
        while (seance != null && !seance.removed) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Log.w(e.getMessage(), e);
                return;
            }
            if (ready) {
                if (!pending.isEmpty()) {
                    onPayload(payload);
                }
                pending = "";
                ready = false;
            }
        }
    }
}
