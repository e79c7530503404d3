/*
 * Holds a channel, its interest ops and the SelectorHandler to attach, as one registration
 * request. Unlike RegItem, setters can replace each field, and toString prints all three for
 * logging.
 */
package bririvio.nio2;

import java.nio.channels.SelectableChannel;

/**
 * Internal class carrying a channel registration request.
 */
class Booking
{
	SelectableChannel channel;
	int interests;
	SelectorHandler handler;
	
	public Booking(SelectableChannel channel, int interests, SelectorHandler handler) {
		super();
		this.channel = channel;
		this.interests = interests;
		this.handler = handler;
	}

	public SelectableChannel getChannel() {
		return channel;
	}

	public void setChannel(SelectableChannel channel) {
		this.channel = channel;
	}

	public int getInterests() {
		return interests;
	}

	/**
	 * Replaces the interest set despite the method name.
	 */
	public void setOperation(int operation) {
		this.interests = operation;
	}

	public SelectorHandler getHandler() {
		return handler;
	}

	public void setHandler(SelectorHandler handler) {
		this.handler = handler;
	}

	@Override
	public String toString() {
		return "Booking [channel=" + channel + ", interests=" + interests + ", handler=" + handler + "]";
	}
}
