/*
 * Holds one channel registration request (channel, interest ops, handler) so that
 * registerByOtherThread can queue it and the selector thread's doNormal can register it later.
 */
package bririvio.nio.udp;

import java.nio.channels.SelectableChannel;

/**
 * Internal class carrying a channel registration request across threads.
 */
class RegItem {
	SelectableChannel channel;
	int interest;
	UDPSelectorHandler handler;

	public RegItem(SelectableChannel channel, int interest, UDPSelectorHandler handler) {
		this.channel = channel;
		this.interest = interest;
		this.handler = handler;
	}

	public SelectableChannel getChannel() {
		return channel;
	}

	public int getInterest() {
		return interest;
	}

	public UDPSelectorHandler getHandler() {
		return handler;
	}
}
