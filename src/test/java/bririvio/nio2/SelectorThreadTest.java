package bririvio.nio2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

import bririvio.template.Statex;
import bririvio.util.Util;

class SelectorThreadTest {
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
				SocketChannel sc = accepted = serverSocketChannel().accept();
				selectorThread().addBooking(sc, SelectionKey.OP_READ, new Echo());
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	static class Client extends Base {
		volatile String received = null;
		public int handlePreWrite() {
			writeBuffer.clear();
			writeBuffer.put("ping nio2".getBytes());
			writeBuffer.flip();
			return 0;
		}
		public int handleRead() {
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
		assertEquals(1, st.addBookingAcceptor(acceptor, 0));
		Util.sleep(100);
		int port = acceptor.serverSocketChannel().socket().getLocalPort();

		Client client = new Client();
		assertEquals(1, st.addBookingClient(client, "127.0.0.1", port, SelectionKey.OP_WRITE));
		for (int i = 0; i < 100 && client.received == null; i++) Util.sleep(20);
		assertEquals("ping nio2", client.received);
		assertEquals(-1, st.addBooking(null, SelectionKey.OP_READ, client));

		st.setStatus(Statex.REQUEST_STOP);
		t.join(3000);
		assertEquals(Statex.STOP, st.getStatus());
		client.close();
		acceptor.accepted.close();
		acceptor.serverSocketChannel().close();
	}
}
