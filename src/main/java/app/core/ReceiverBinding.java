package app.core;

/**
 * A channel of a module: owner is the channel GUID, receiver the peer it talks to
 * (an app.remote.input.Peer).
 */
public class ReceiverBinding {
    public Object owner;
    public Object receiver;

    public ReceiverBinding(Object owner) {
        this.owner = owner;
    }
}
