/*
 * Parses small XML messages into maps keyed by slash-separated element paths, and checks typed
 * lookups, an euc-kr declaration and a malformed document.
 */
package bririvio.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class XmlParserTest {
	@Test
	void parsesPathsToText() {
		byte[] msg = "<msg><head><type>1001</type></head><body><text> hi &amp; bye </text></body></msg>".getBytes();
		XmlParser p = new XmlParser();
		HashMap<String, String> map = p.parse(msg, 0, msg.length);
		assertEquals("1001", map.get("/msg/head/type"));
		assertEquals(1001, p.getInt("/msg/head/type"));
		// Text is trimmed and &amp; is decoded; a missing path gives an empty string, not null.
		assertEquals("hi & bye", p.get("/msg/body/text"));
		assertEquals("", p.get("/msg/none"));

		byte[] kr = "<?xml version=\"1.0\" encoding=\"euc-kr\"?><msg><name>한글</name></msg>".getBytes(java.nio.charset.Charset.forName("euc-kr"));
		assertEquals("한글", p.parse(kr, 0, kr.length).get("/msg/name"));

		// Mismatched tags make parseXml return null and set an error message.
		assertNull(p.parseXml(new ByteArrayInputStream("<a><b></a>".getBytes())));
		assertFalse(p.getErrMsg().isEmpty());
	}
}
