// Stand-in for the Plivo endpoint SDK, which no registry here serves: the events an endpoint reports.
package com.plivo.endpoint;

public interface EventListener {
    void onLogin();
    void onLogout();
    void onLoginFailed();
    void onIncomingCall(Incoming incoming);
    void onIncomingCallHangup(Incoming incoming);
    void onIncomingCallRejected(Incoming incoming);
    void onOutgoingCall(Outgoing outgoing);
    void onOutgoingCallAnswered(Outgoing outgoing);
    void onOutgoingCallHangup(Outgoing outgoing);
}
