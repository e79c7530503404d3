package bririvio.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bririvio.net.packet.YPacket;
import bririvio.net.packet.YPacketDecoder;
import bririvio.net.packet.YPacketEncoder;
import bririvio.net.packet.YPacketFileField;
import bririvio.net.packet.YPacketFileListMaker;
import bririvio.net.ypacket.YPacket2;
import bririvio.net.ypacket.YPacket2ContentsMaker;

class NetTest {
	@TempDir
	Path dir;
	ServerSocket server;

	@BeforeEach
	void listen() throws Exception {
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
	}

	int port() {
		return server.getLocalPort();
	}

	@Test
	void netLinesAndBytes() throws Exception {
		Net client = new Net("127.0.0.1", port());
		assertTrue(client.makeSocket(3000), client.getErrMsg());
		Net peer = new Net(server.accept());
		assertTrue(client.write("hello"));
		assertEquals("hello", peer.read());
		assertTrue(peer.write(new byte[] {1, 2, 3, 4}));
		byte[] buff = new byte[6];
		assertEquals(4, client.read(buff, 2, 4));
		assertEquals(3, buff[4]);
		assertEquals(-1, client.read(new byte[2], 0, 4));
		client.close();
		assertNull(peer.read());
		assertFalse(client.write("closed"));
		peer.close();

		Netx x = new Netx("127.0.0.1", port());
		assertTrue(x.makeSocket());
		Netx xpeer = new Netx(server.accept());
		x.write("line x");
		assertEquals("line x", xpeer.read());
		x.close();
		xpeer.close();

		// a text write after the peer reset the connection fails
		Net rn = new Net("127.0.0.1", port());
		Netx rx = new Netx("127.0.0.1", port());
		assertTrue(rn.makeSocket(3000) && rx.makeSocket());
		for (int i = 0; i < 2; i++) {
			java.net.Socket reset = server.accept();
			reset.setSoLinger(true, 0);
			reset.close();
		}
		Thread.sleep(200);
		assertFalse(rn.write("lost"));
		assertFalse(rx.write("lost"));
	}

	@Test
	void ypacketWithFiles() throws Exception {
		Path file = dir.resolve("data.bin");
		Files.write(file, "file body".getBytes());
		YPacket<String> client = new YPacket<String>("127.0.0.1", port());
		assertTrue(client.makeSocket(3000));
		YPacket<String> peer = new YPacket<String>(server.accept());
		Map<String, String> file_entry = new HashMap<String, String>();
		file_entry.put(YPacketFileField.FILEPATH, file.toString());
		assertEquals(1, client.Send("1001", Map.of("user", "kim"), List.of(file_entry)));
		assertEquals("1001", peer.waitMessage());
		assertEquals("kim", peer.getString("user"));
		assertEquals("data.bin", peer.getFiles().get(0).get(YPacketFileField.NAME));
		assertEquals(9, peer.copyFile(0, dir.resolve("out/copy.bin").toString()));
		assertEquals("file body", Files.readString(dir.resolve("out/copy.bin")));

		YPacketFileListMaker maker = new YPacketFileListMaker();
		maker.addStream("one".getBytes(), "a.txt");
		maker.addStream("two!".getBytes(), "b.txt");
		assertEquals(1, client.Send("1002", Map.of("n", "2"), maker));
		assertEquals("1002", peer.waitMessage());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		peer.copyFile(1, out);
		assertEquals("two!", out.toString());
		assertEquals("b.txt", peer.getFiles().get(1).get(YPacketFileField.NAME));

		// a packet longer than the read buffer is refused
		peer.setReadBufferSize(100);
		client.Send("1003", Map.of("big", "x".repeat(200)));
		assertEquals(YPacket.PACKET_ERROR, peer.waitMessage());
		// a read timeout gives NODATA
		YPacket<String> idle = new YPacket<String>("127.0.0.1", port());
		idle.makeSocket(3000);
		java.net.Socket silent = server.accept();
		idle.setSoTimeOut(200);
		assertEquals(YPacket.NODATA, idle.waitMessage());
		idle.close();
		silent.close();
		client.close();
		peer.close();
	}

	@Test
	void encoderAndDecoderAlone() throws Exception {
		byte[] buff = new byte[1024];
		Map<String, String> info = new HashMap<String, String>();
		info.put(YPacketFileField.NAME, "s.txt");
		int len = new YPacketEncoder().encode(buff, "2001", Map.of("k", "v"), List.of(info), List.of("stream".getBytes()));
		YPacketDecoder<String> decoder = new YPacketDecoder<String>();
		assertTrue(decoder.decode(buff, len) >= 0, decoder.getErrMsg());
		assertEquals("2001", decoder.getMsgType());
		assertEquals("v", decoder.getElements().get("k"));
		assertEquals(1, decoder.getFileCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(6, decoder.copyFile(0, out));
		assertEquals("stream", out.toString());
		assertEquals(-1, new YPacketEncoder().encode(new byte[90], "2001", Map.of("k", "v".repeat(20))));

		// a packet file decodes the same, and again with the same decoder
		Path file = dir.resolve("packet.yp");
		Files.write(file, java.util.Arrays.copyOf(buff, len));
		YPacketDecoder<String> from_file = new YPacketDecoder<String>();
		for (int i = 0; i < 2; i++) {
			assertEquals(0, from_file.decode(file.toString()), from_file.getErrMsg());
			assertEquals(1, from_file.getFiles().size());
			out.reset();
			assertEquals(6, from_file.copyFile(0, out));
			assertEquals("stream", out.toString());
		}
	}

	void ypacket2RoundTrip(byte[] session_key) throws Exception {
		YPacket2 client = new YPacket2("127.0.0.1", port());
		assertTrue(client.makeSocket(3000));
		YPacket2 peer = new YPacket2(server.accept());
		if (session_key != null) {
			for (YPacket2 p : new YPacket2[] {client, peer}) {
				assertEquals(0, p.setSessionKey(session_key));
				p.setmCipherMode(1);
			}
		}
		Path file = dir.resolve("content.txt");
		Files.writeString(file, "file content");
		YPacket2ContentsMaker maker = new YPacket2ContentsMaker();
		maker.addText("secret text", "t.txt", null, "utf-8");
		maker.addStream(new byte[] {9, 8, 7}, "s.bin", null, null);
		maker.addContent(file.toString());
		Map<String, Object> elements = new HashMap<String, Object>();
		elements.put("user", "lee");
		assertEquals(1, client.send("3001", elements, maker));
		assertEquals(session_key == null, new String(client.getLastWritePacket()).contains("secret text"));
		assertEquals("3001", peer.waitMessage(), peer.getErrMsg());
		assertEquals("lee", peer.getString("user"));
		assertEquals(3, peer.getContents().size());
		String[] expected = {"secret text", "\u0009\u0008\u0007", "file content"};
		for (int i = 0; i < 3; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(expected[i].length(), peer.copyFile(i, out));
			assertEquals(expected[i], out.toString());
		}
		assertEquals("content.txt", peer.getContents().get(2).get("nm"));
		client.close();
		peer.close();
	}

	@Test
	void ypacket2PlainAndEncrypted() throws Exception {
		ypacket2RoundTrip(null);
		ypacket2RoundTrip("0123456789abcdef".getBytes());

		YPacket2ContentsMaker maker = new YPacket2ContentsMaker();
		maker.addText("한글", "k.txt", null, "euc-kr");
		assertEquals("한글", new String((byte[]) maker.getContent(0).get("stream"), "euc-kr"));
	}
}
