package com.mforma.mserver.jci;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stand-in for the mServer client library's base MIDlet, which cannot be had. It keeps the
 * application name and lets a subclass call the start and destroy hooks; it does nothing else.
 */
public abstract class BaseMIDlet extends MIDlet {

	protected String appName;

	protected void startApp() throws MIDletStateChangeException {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
}
