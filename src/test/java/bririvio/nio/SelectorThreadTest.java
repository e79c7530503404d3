/*
 * Runs a SelectorThread on its own thread with handlers that accept connections, echo
 * newline-ended text and count events. Handlers are registered from the test thread through
 * registerByOtherThread, and the test follows the thread's status from NORMAL to REQUEST_STOP and
 * STOP. A second test registers a channel before the thread starts, then forces the ABNORMAL path
 * and checks that the channel is still served afterwards.
 */
package bririvio.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

import bririvio.net.Net;
import bririvio.template.Statex;
import bririvio.util.Util;

class SelectorThreadTest {
	/** Sends back every line it reads. */
	static class Echo extends SelectorHandler {
		public int handleRead() {
			// Looks at the last byte read; until it is a newline the handler asks for more data
			// and the buffer keeps growing.
			if (mReadBuffer.get(mReadBuffer.position() - 1) != '\n') return S_NEED_MORE_DATA;
			// Flipping makes the read bytes readable from the start, so put copies exactly the
			// received line into the cleared write buffer. setOPWrite is then given the number of
			// bytes to send.
			mReadBuffer.flip();
			mWriteBuffer.clear();
			mWriteBuffer.put(mReadBuffer);
			setOPWrite(mWriteBuffer.position());
			return S_READ_DONE;
		}
		public int handleWrite() {
			// Once the echo has been written, interest goes back to reading the next line.
			return setOPRead();
		}
		public void handleException(Exception e) {
			close();
		}
	}

	static class Acceptor extends SelectorHandler {
		public void handleAccept() {
			try {
				SocketChannel sc = mServerSocketChannel.accept();
				Echo echo = new Echo();
				// Each accepted channel gets its own Echo with 1024-byte buffers and is registered
				// for reads on the same selector.
				echo.init(mSelector, sc, 1024, 1024, 20000);
				mSelector.register(sc, SelectionKey.OP_READ, echo);
			} catch (Exception e) {
				handleException(e);
			}
			// Accept interest is set again after every call, whether or not the accept succeeded.
			mSelector.interestOps(mServerSocketChannel, SelectionKey.OP_ACCEPT);
		}
	}

	/** Counts reads and finished writes, then waits for the next read. */
	static class ReadWrite extends Echo {
		/**
		 * Volatile because the selector thread increments these while the test thread polls them.
		 */
		volatile int reads = 0, writes = 0;
		public int handleRead() {
			reads++;
			return setOPRead();
		}
		public int handleWrite() {
			writes++;
			return setOPRead();
		}
	}

	static void waitNormal(Statex s) {
		// Polls up to 100 times at 20 ms, roughly two seconds, before asserting.
		for (int i = 0; i < 100 && s.getStatus() != Statex.NORMAL; i++) Util.sleep(20);
		assertEquals(Statex.NORMAL, s.getStatus());
	}

	@Test
	void echoServerAnswersNetClient() throws Exception {
		SelectorThread st = new SelectorThread("nio-test");
		Thread t = new Thread(st);
		t.start();
		waitNormal(st);
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress("127.0.0.1", 0));
		Acceptor acceptor = new Acceptor();
		acceptor.init(st, ssc, 20000);
		// The selector loop runs on another thread, so registration goes through
		// registerByOtherThread.
		st.registerByOtherThread(ssc, SelectionKey.OP_ACCEPT, acceptor);

		// Two clients connect in turn, and each makes two round trips on one connection to show
		// the echo handler returns to reading after a write.
		for (int i = 0; i < 2; i++) {
			Net client = new Net("127.0.0.1", ssc.socket().getLocalPort());
			assertTrue(client.makeSocket(3000));
			assertTrue(client.write("hello " + i));
			assertEquals("hello " + i, client.read());
			assertTrue(client.write("again"));
			assertEquals("again", client.read());
			client.close();
		}
		st.setStatus(Statex.REQUEST_STOP);
		t.join(3000);
		assertEquals(Statex.STOP, st.getStatus());
		ssc.close();
	}

	@Test
	void readAndWriteReadyTogetherAndReopenedSelector() throws Exception {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		ssc.bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel client = SocketChannel.open(ssc.socket().getLocalSocketAddress());
		SocketChannel peer = ssc.accept();
		// Data is sent before registration, so the peer is both readable and writable at its first
		// select.
		client.write(ByteBuffer.wrap("x\n".getBytes()));
		SelectorThread st = new SelectorThread("nio-rw");
		ReadWrite rw = new ReadWrite();
		rw.init(st, peer, 1024, 1024, 20000);
		// Flipped so the one byte 'y' is ready to be sent when the write event fires.
		rw.mWriteBuffer.put((byte) 'y').flip();
		// queued before the selector thread has opened its selector
		st.registerByOtherThread(peer, SelectionKey.OP_READ | SelectionKey.OP_WRITE, rw);
		Thread t = new Thread(st);
		t.start();
		waitNormal(st);
		for (int i = 0; i < 100 && rw.writes == 0; i++) Util.sleep(20);
		assertEquals(1, rw.reads);
		assertEquals(1, rw.writes);

		// the abnormal path reopens the selector and keeps the registered channel
		st.setStatus(Statex.ABNORMAL);
		// waitNormal gives up after about two seconds, so a fixed wait comes first to let the
		// selector be reopened.
		Util.sleep(5000);
		waitNormal(st);
		// One socket still registered means the peer channel carried over to the new selector; the
		// next line it receives produces the second read.
		assertEquals(1, st.socketCount());
		client.write(ByteBuffer.wrap("z\n".getBytes()));
		for (int i = 0; i < 100 && rw.reads < 2; i++) Util.sleep(20);
		assertEquals(2, rw.reads);
		st.setStatus(Statex.REQUEST_STOP);
		t.join(3000);
		client.close();
		ssc.close();
	}
}
