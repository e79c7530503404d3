/*
 * Runs a single-threaded NIO event loop whose steps are driven by the Statex status callbacks.
 * Callers queue Bookings with addBooking, directly or through the client and acceptor helpers.
 * Each call then wakes the selector. doNormal drains that queue, registers the channels, runs the
 * throttled timeout and deferred-interest pass, selects with a bounded wait and passes each ready
 * key to the SelectorHandler attached to it. doAbnormal creates or reopens the selector and
 * switches to NORMAL, and a failed select switches back to ABNORMAL. addBooking and
 * tryExecuteExtendWorks use the selector, so doAbnormal must have opened it first.
 */
package bririvio.nio2;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import bririvio.queue.Que;
import bririvio.template.Statex;
import bririvio.util.Debug;
import bririvio.util.Util;

public class SelectorThread extends Statex implements Runnable {
	/**
	 * Select timeout in milliseconds, so an idle loop still reaches tryExecuteExtendWorks at least
	 * this often.
	 */
	int maxWaitTime2Select = 500;
	int extendWorksMinPeriod = 100; // sub class에서 아무 방해 없이 사용하는 extend loop interval.
	/**
	 * Time of the last full extend pass; 0 lets the first call run at once.
	 */
	long extendWorksRunTime = 0;

	Selector selector;
	/**
	 * Carries bookings from any thread to the selector thread, because SelectableChannel.register
	 * blocks while another thread sits in select on the same selector.
	 */
	Que<Booking> que2register = new Que<Booking>();
	/**
	 * Counts failed selector opens in a row; stack traces print only from the seventh failure on.
	 */
	int errorCount = 0;
	public SelectorThread(String id) {
		setName(id);
		setStatus(ABNORMAL);
	}
	public SelectorThread() {
		setStatus(ABNORMAL);
	}
	
	public String toString() {
		return new StringBuilder().append("id=(").append(getName()).append(") period=(").append(maxWaitTime2Select)
				.append(") socket count=(").append(socketCount()).append(")").toString();
	}


	/**
	 * Clamps the period, e.g. 5000 becomes 1000 and -3 becomes 1, while 0 is kept and makes the
	 * pass run on every loop.
	 */
	public void setExtendWorksMinPeriod(int period) {
		if(period > 1000) {
			extendWorksMinPeriod = 1000;
		} else {
			if(period < 0) {
				extendWorksMinPeriod = 1;
			} else {
				extendWorksMinPeriod = period;
			}
		}
	}

	/**
	 * Returns -1 when the selector is null or closed, since keys() then throws.
	 */
	public int socketCount() {
		try {
			return selector.keys().size();
		} catch(Exception e) {}

		return -1;
	}


	public void run() {
		startStatex();
	}
	/* NetworkListener --------------------------------------------------------*/
	/**
	 * Client로 connect하고 selector thread에 register한다.
	 * */
	public int addBookingClient(SelectorHandler client_handler, String ip, int port, int operation) {
		SocketChannel sc = null;
		try {
			sc = SocketChannel.open();
			sc.configureBlocking(false);
			boolean is_conn = sc.connect( new InetSocketAddress(ip, port) );
			// A false result means the connect is still pending, so OP_CONNECT is added and
			// finishConnect runs later in processSelectionKey.
			if(!is_conn) {
				operation = operation | SelectionKey.OP_CONNECT;
			}

			client_handler.channel(sc);
			return addBooking(sc, operation, client_handler);
		}catch(Exception e) {
			e.printStackTrace();
			// On any failure the half-opened socket is closed and -1 returned, so the handler is
			// left without a registered key.
			try { if(sc != null) sc.close(); } catch(Exception e2) {}
		}
		return -1;
	}
	public int addBookingAcceptor(SelectorHandler acceptor_handler, int listen_port) {
		ServerSocketChannel ssc = null;
		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			ssc.socket().bind(new InetSocketAddress(listen_port));


			acceptor_handler.channel(ssc);
			return addBooking(ssc, SelectionKey.OP_ACCEPT, acceptor_handler);
		}catch(Exception e) {
			e.printStackTrace();
			try { if(ssc != null) ssc.close(); } catch(Exception e2) {}
		}
		return -1;
	}

	public int addBooking(SelectableChannel channel, int interest, SelectorHandler handler) {
		if(channel == null) {
			Debug.log("channel is null");
			return -1;
		}
		if(interest < 0) {
			Debug.log("interest is invalid");
			return -1;
		}
		if(handler == null) {
			Debug.log("handler is null");
			return -1;
		}

		handler.channel(channel);
		que2register.push(new Booking(channel, interest, handler));
		// Makes a blocked select return at once, so the booking is registered without waiting out
		// maxWaitTime2Select.
		selector.wakeup();
		return 1;
	}




	/* Statex -----------------------------------------------------------------*/
	public void doAbnormal() {
		if(selector != null) {
			// Waits only when a selector already existed, so the first start is immediate and
			// repeated failures retry every 5 s instead of spinning.
			Util.sleep(5000);
		}

		try {
			if(selector != null) {
				selector.close();
			}
			selector = null;
			selector = Selector.open();
			errorCount = 0;
			setStatus(NORMAL);
		} catch(Exception e) {
			errorCount++;
			if( errorCount > 6 ) {e.printStackTrace();}
			setErrMsg(e.getMessage());
		}
	}


	public void doRequestStop() {
		try {
			// Closing the selector ends a blocked select, which lets the loop see the stop
			// request.
			selector.close();
		}catch(Exception e) {
			setErrMsg(e.getMessage());
		}
	}

	
	public void tryExecuteExtendWorks() {
		// With a period of 100, a last run at 10,000 and now at 10,050, the pass is skipped.
		if( (System.currentTimeMillis() - extendWorksRunTime) < extendWorksMinPeriod ) {return;}

		Iterator<SelectionKey> keys = selector.keys().iterator();
		while( keys.hasNext() ) {
			SelectionKey sk = keys.next();
			SelectorHandler sh  = (SelectorHandler) sk.attachment();
			if( sh == null ) {continue;}
			if( sh.lastActiveTime() <= 0 /* register 되었지만 accept나 connect가 아직 완료되지 않았음 */) {continue;}

			// E.g. last activity at 1,000, timeout 3,000 and now 4,500 gives 3,500 > 3,000, so
			// handleTimeout runs and the deferred interest check is skipped for this key.
			if( (System.currentTimeMillis() - sh.lastActiveTime()) > sh.timeout() ) {
				try {
					sh.handleTimeout();
				} catch(Exception e) {
					sh.handleException( e );
				}
				
				continue;
			}
			
			// A pending interest set parks the key with no interest until it is due, then replaces
			// the whole interest set once and clears the request.
			if( sh.nextActiveOption() > 0 ) {
				if( sh.nextActiveTime() <= System.currentTimeMillis() ) {
					sk.interestOps( sh.nextActiveOption() );
					sh.nextActiveOperation(0, 0);
				} else {
					sk.interestOps( 0 );
				}
			}

		}
		extendWorksRunTime = System.currentTimeMillis();
	}
	
	public void maxWaitTime2Select(int waitTime) {
		maxWaitTime2Select = waitTime;
	}
	public int maxWaitTime2Select() {
		return maxWaitTime2Select;
	}
	
	int selectedCount = 0;
	public void doNormal() {
		while(true) {
			// Every pending booking is registered before select, so new channels take part in this
			// round.
			Booking booking = que2register.pop();
			if(booking == null) {break;}
			register(booking);
		}

		tryExecuteExtendWorks();
		try {
			selectedCount = selector.select( maxWaitTime2Select );
		} catch(Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			// Falls back to ABNORMAL, the status the constructors set before any selector exists.
			setStatus( ABNORMAL );
			return;
		}
		// Zero means a timeout or a wakeup with nothing ready.
		if(selectedCount < 1) {return;}

		for(Iterator<SelectionKey> iter = selector.selectedKeys().iterator(); iter.hasNext(); ) {
			SelectionKey sk = iter.next();
			processSelectionKey(sk);
			// The selector never clears selectedKeys itself, so a key left in the set would be
			// dispatched again next round.
			iter.remove();
		}
	}
	
	/**
	 * Builds a space-prefixed list, e.g. OP_READ|OP_WRITE (1|4 = 5) gives " OP_READ OP_WRITE"; 0
	 * gives an empty string.
	 */
	public String getOptions(int ops) {
		String s_res = "";
		if((ops & SelectionKey.OP_ACCEPT) > 0) {
			s_res += " OP_ACCEPT";
		}
		if((ops & SelectionKey.OP_READ) > 0) {
			s_res += " OP_READ";
		}
		if((ops & SelectionKey.OP_WRITE) > 0) {
			s_res += " OP_WRITE";
		}
		if((ops & SelectionKey.OP_CONNECT) > 0) {
			s_res += " OP_CONNECT";
		}
		return s_res;
	}
	
	
	public void processSelectionKey(SelectionKey sk) {
		int readyOps = 0;
		SelectableChannel channel = sk.channel();
		SelectorHandler sh = (SelectorHandler) sk.attachment();
		// Interest of a server channel is not touched, so OP_ACCEPT stays armed.
		if(channel instanceof ServerSocketChannel) {
			sh.markActiveTime();
			sh.handleAccept();
		} else {
			readyOps = sk.readyOps();
			// Ready ops are taken out of the interest set so an event fires once; they stay off
			// until set again through the key.
			sk.interestOps( sk.interestOps() & ~readyOps );

			// Read comes first; a key also ready for write lost OP_WRITE above, so its write is
			// handled after the read. Activity time is updated only when the handler returns more
			// than 0.
			if(sk.isReadable() ) {
				if( sh.handleReadEvent() > 0 ) {sh.markActiveTime();}
				if( sk.isValid() && sk.isWritable() && sh.handleWriteEvent() > 0 ) {sh.markActiveTime();}
			} else if(sk.isWritable()) {
				if( sh.handleWriteEvent() > 0 ) {sh.markActiveTime();}
			} else if(sk.isConnectable()) {
				try {
					SocketChannel sc = (SocketChannel)channel;
					// On success the ready ops other than OP_CONNECT are re-armed, e.g. readyOps 8
					// (OP_CONNECT) adds nothing; if still pending, OP_CONNECT is re-armed.
					if(sc.finishConnect()) {
						sh.markActiveTime();
						sh.handleConnect();
						sk.interestOps( sk.interestOps() | (readyOps & ~SelectionKey.OP_CONNECT) );
					} else {
						sk.interestOps( sk.interestOps() | readyOps);
					}
				} catch(Exception e) {
					// finishConnect throws when the connection is refused, and the handler gets
					// that exception.
					sh.handleException(e);
					return;
				}
			}
		}
	}





	/* register ---------------------------------------------------------------*/
	public void wakeup() {
		if(selector != null) {
			selector.wakeup();
		}
	}


	/**
	 * Runs only on the selector thread inside doNormal, so register cannot block against select.
	 */
	int register(Booking booking) {
		try {
			SelectorHandler handler = booking.getHandler();
			SelectableChannel channel = booking.getChannel();
			// Registering a channel in blocking mode would throw IllegalBlockingModeException.
			channel.configureBlocking(false);
			channel.register(selector, booking.getInterests(), handler);
			handler.selectorThread(this);
			handler.selectionKey( channel.keyFor(selector) );
			
			SelectionKey sk = channel.keyFor(selector);
			if(sk != null) {
				SelectorHandler h = (SelectorHandler) sk.attachment();
				if(h != null) {
					handler.copy(h);
				}
			}
			return 1;
		}catch(Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			return -1;
		}
	}

}
