// Stand-in for the Plivo endpoint SDK's incoming call; this stand-in places no incoming calls.
package com.plivo.endpoint;

public class Incoming {
}
