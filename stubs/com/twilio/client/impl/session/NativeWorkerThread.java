// Stand-in for attaching the current thread to the native user agent library, which this build
// doesn't have: there is nothing to attach, so neither member does anything.
package com.twilio.client.impl.session;

public class NativeWorkerThread {
    public NativeWorkerThread() {
    }

    public void destroy() {
    }
}
