// Stand-in for the Plivo endpoint SDK's outgoing call: it rings, the far end answers, and it ends
// on hangup, each reported to the endpoint's listener.
package com.plivo.endpoint;

public class Outgoing {
    private final EventListener listener;

    Outgoing(EventListener listener) {
        this.listener = listener;
    }

    public void call(String number) {
        listener.onOutgoingCall(this);
        listener.onOutgoingCallAnswered(this);
    }

    public void hangup() {
        listener.onOutgoingCallHangup(this);
    }
}
