/*
 * Runs the nio2 SelectorThread with handlers that are booked rather than registered. An acceptor
 * books an echo handler for each connection, and a client booked for writing sends a message and
 * reads the echo back. Further checks cover a null channel, a socket that is readable and writable
 * at once, and handler copies not sharing buffers from the pool.
 */
package bririvio.nio2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

import bririvio.collections.ByteBufferPool;
import bririvio.template.Statex;
import bririvio.util.Util;

class SelectorThreadTest {
	/**
	 * Stubs every callback. After each write, handlePostWrite returns the result of switching back
	 * to read interest.
	 */
	static abstract class Base extends SelectorHandler {
		public void handleConnect() {}
		public void handleAccept() {}
		public int handlePreWrite() { return 0; }
		public int handlePostWrite() { return interestRead(); }
		public int handleRead() { return S_READ_DONE; }
		public void handleTimeout() {}
		public void handleException(Exception e) { close(); }
	}

	/** Sends back what it reads. */
	static class Echo extends Base {
		public int handleRead() {
			// Flip, copy and flip again leave writeBuffer holding exactly the received bytes,
			// ready to send; interestWrite then asks for the write event.
			readBuffer.flip();
			writeBuffer.clear();
			writeBuffer.put(readBuffer);
			writeBuffer.flip();
			interestWrite();
			return S_READ_DONE;
		}
	}

	static class Acceptor extends Base {
		SocketChannel accepted;
		public void handleAccept() {
			try {
				// The accepted channel is kept so the test can close it; each connection is booked
				// for reads with its own Echo.
				SocketChannel sc = accepted = serverSocketChannel().accept();
				selectorThread().addBooking(sc, SelectionKey.OP_READ, new Echo());
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	static class Client extends Base {
		volatile String received = null;
		/**
		 * Runs before each write, so the buffer is refilled and flipped just before it is sent.
		 */
		public int handlePreWrite() {
			writeBuffer.clear();
			writeBuffer.put("ping nio2".getBytes());
			writeBuffer.flip();
			return 0;
		}
		public int handleRead() {
			// The read buffer is not flipped here, so its position is the number of bytes
			// received.
			received = new String(readBuffer.array(), 0, readBuffer.position());
			return S_READ_DONE;
		}
	}

	@Test
	void acceptorAndClientExchangeAMessage() throws Exception {
		SelectorThread st = new SelectorThread("nio2-test");
		Thread t = new Thread(st);
		t.start();
		for (int i = 0; i < 100 && st.getStatus() != Statex.NORMAL; i++) Util.sleep(20);
		Acceptor acceptor = new Acceptor();
		// Port 0 picks a free port; the short sleep lets the selector thread bind it before the
		// test reads it.
		assertEquals(1, st.addBookingAcceptor(acceptor, 0));
		Util.sleep(100);
		int port = acceptor.serverSocketChannel().socket().getLocalPort();

		Client client = new Client();
		// Booked for writing, so the first event sends "ping nio2" and the echo returns it to
		// handleRead.
		assertEquals(1, st.addBookingClient(client, "127.0.0.1", port, SelectionKey.OP_WRITE));
		for (int i = 0; i < 100 && client.received == null; i++) Util.sleep(20);
		assertEquals("ping nio2", client.received);
		// A null channel is rejected with -1.
		assertEquals(-1, st.addBooking(null, SelectionKey.OP_READ, client));

		// a socket readable and writable in the same select gets both handled
		ServerSocketChannel ssc = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel out = SocketChannel.open(ssc.socket().getLocalSocketAddress());
		SocketChannel in = ssc.accept();
		// The byte sent before booking makes the socket readable while it is also writable, so one
		// select reports both.
		out.write(ByteBuffer.wrap("x".getBytes()));
		Util.sleep(100);
		int[] events = new int[2];
		Base both = new Base() {
			public int handleRead() { events[0]++; return S_READ_DONE; }
			public int handlePreWrite() { writeBuffer.clear(); writeBuffer.put((byte) 'y').flip(); return 0; }
			public int handlePostWrite() { events[1]++; return interestRead(); }
		};
		assertEquals(1, st.addBooking(in, SelectionKey.OP_READ | SelectionKey.OP_WRITE, both));
		for (int i = 0; i < 100 && events[1] == 0; i++) Util.sleep(20);
		assertArrayEquals(new int[] {1, 1}, events);
		out.close();
		ssc.close();

		// a handler that copies another keeps its own buffers
		Client a = new Client(), b = new Client();
		a.allocateReadBuffer(1237);
		b.copy(a);
		a.close();
		// After a is closed, the pool's next 1237-byte buffer must not be b's, so copy gave b a
		// buffer of its own rather than a's.
		assertNotSame(b.readBuffer, ByteBufferPool.getInstance().getByteBuffer(1237));

		st.setStatus(Statex.REQUEST_STOP);
		t.join(3000);
		assertEquals(Statex.STOP, st.getStatus());
		client.close();
		acceptor.accepted.close();
		acceptor.serverSocketChannel().close();
	}
}
