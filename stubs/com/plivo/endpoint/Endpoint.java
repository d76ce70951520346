// Stand-in for the Plivo endpoint SDK, which no registry here serves: it signs in with any
// non-empty username and password, and only a signed-in endpoint places calls.
package com.plivo.endpoint;

public class Endpoint {
    private final EventListener listener;
    private boolean loggedIn;

    private Endpoint(EventListener listener) {
        this.listener = listener;
    }

    public static Endpoint newInstance(boolean debug, EventListener listener) {
        return new Endpoint(listener);
    }

    /**
     * In this stub the listener runs before login returns, whereas the Plivo SDK reports login
     * later, asynchronously.
     */
    public void login(String username, String password) {
        loggedIn = username != null && !username.isEmpty() && password != null && !password.isEmpty();
        if (loggedIn) {
            listener.onLogin();
        } else {
            listener.onLoginFailed();
        }
    }

    public Outgoing createOutgoingCall() {
        return loggedIn ? new Outgoing(listener) : null;
    }
}
