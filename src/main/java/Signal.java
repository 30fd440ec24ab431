/**
 * Signaler
 */

class Signal {
    private boolean	signaled = false;

    public Signal() {
    }

    public synchronized void setSignaled(boolean s) {
	signaled = s;
	notify();
    }

    /**
     * Blocks until setSignaled(true) has been called, rechecking after each wait, where a timeout
     * of 0 waits for a notify; interrupts are ignored and the flag is never cleared here.
     */
    public synchronized boolean awaitSignal(long timeout) {
	while (!signaled) {
	    try {
		this.wait(timeout);
	    }
	    catch (InterruptedException wu) {
	    }
	}

	return signaled;
    }
}
