/*
 * Runs a UDPSelectorThread with a handler that decodes each YPacket2 datagram and replies to the
 * sender with the message type plus one and the request's elements plus "answer". A YPacket2UDP
 * client checks synchronous and asynchronous exchange and a bad host. A second handler checks that
 * a channel both readable and writable is served for each event.
 */
package bririvio.nio.udp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import bririvio.net.ypacket.YPacket2Decoder;
import bririvio.net.ypacket.YPacket2Encoder;
import bririvio.net.ypacket.YPacket2UDP;
import bririvio.template.Statex;
import bririvio.util.Util;

class UDPSelectorThreadTest {
	/** Answers each request with type + 1 and the request's elements plus "answer". */
	static class Responder extends UDPSelectorHandler {
		Responder(UDPSelectorThread st, DatagramChannel dc) {
			super(st, dc, 2048, 2048, 20000);
		}
		public int handleRead(SocketAddress sa) {
			YPacket2Decoder decoder = new YPacket2Decoder();
			// Decodes only the bytes received so far, up to the buffer position.
			decoder.decode(readBuffer.array(), readBuffer.position());
			// Copying the user elements echoes them back, so the client can match "seq" to its
			// request.
			Map<String, Object> reply = new HashMap<String, Object>(decoder.getUserElements());
			reply.put("answer", "ok");
			// The reply type is the request type parsed as an integer plus one, so "1000" is
			// answered with 1001.
			int len = new YPacket2Encoder().encode(writeBuffer.array(), (Util.atoi(decoder.getMsgType()) + 1) + "", reply);
			try {
				// The reply goes to the address the datagram came from; a send failure goes to
				// handleException.
				datagramChannel.send(ByteBuffer.wrap(writeBuffer.array(), 0, len), sa);
			} catch (Exception e) {
				handleException(e);
			}
			// Read interest is set again so the channel keeps taking requests.
			return setOPRead();
		}
		public void handleConnect() {}
		public void handleAccept() {}
		public int handleWrite() { return 0; }
		public void handleClose() {}
	}

	@Test
	void answersSendSync() throws Exception {
		UDPSelectorThread st = new UDPSelectorThread("udp-test");
		Thread t = new Thread(st);
		t.start();
		for (int i = 0; i < 100 && st.getStatus() != Statex.NORMAL; i++) Util.sleep(20);
		DatagramChannel dc = DatagramChannel.open();
		dc.bind(new InetSocketAddress("127.0.0.1", 0));
		st.registerByOtherThread(dc, SelectionKey.OP_READ, new Responder(st, dc));

		YPacket2UDP client = new YPacket2UDP();
		client.setHost("127.0.0.1", dc.socket().getLocalPort());
		client.setSoTimeout(3000);
		for (int i = 0; i < 2; i++) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("seq", "" + i);
			// sendSync returns the reply type as a number, so a 1000 request expects 1001,
			// carrying back the same seq and "ok".
			assertEquals(1001, client.sendSync("1000", data), client.getErrMsg());
			assertEquals("" + i, client.getResponseElements().get("seq"));
			assertEquals("ok", client.getResponseElements().get("answer"));
		}
		// sendAsync returns 0 without waiting; the 1003 reply is then picked up by a separate
		// read.
		assertEquals(0, client.sendAsync("1002", new HashMap<String, String>()));
		assertTrue(client.read() > 0);
		// A host in the .invalid domain cannot resolve, so setHost returns a negative value.
		assertTrue(client.setHost("no-such-host.invalid", 1) < 0);
		client.close();

		// a datagram waiting while a send is pending: both the read and the write are handled
		DatagramChannel peer = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		DatagramChannel own = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		// Connecting gives the write a fixed destination. The datagram from peer and the short
		// sleep leave it queued before registration, so read and write are both ready at the first
		// select.
		own.connect(peer.getLocalAddress());
		peer.send(ByteBuffer.wrap("in".getBytes()), own.getLocalAddress());
		Util.sleep(100);
		int[] events = new int[2];
		UDPSelectorHandler both = new Responder(st, own) {
			public int handleRead(SocketAddress sa) { events[0]++; return 0; }
			public int handleWrite() { events[1]++; return 0; }
		};
		// Flipped so "out" is ready to be sent when the write event fires.
		both.writeBuffer.put("out".getBytes()).flip();
		st.registerByOtherThread(own, SelectionKey.OP_READ | SelectionKey.OP_WRITE, both);
		for (int i = 0; i < 100 && events[1] == 0; i++) Util.sleep(20);
		// Each handler ran exactly once.
		assertArrayEquals(new int[] {1, 1}, events);
		st.setStatus(Statex.REQUEST_STOP);
		t.join(3000);
		assertEquals(Statex.STOP, st.getStatus());
		dc.close();
		own.close();
		peer.close();
	}
}
