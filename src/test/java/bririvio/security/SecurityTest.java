/*
 * Round-trips text through the AES, RSA and TripleDes wrappers with freshly generated keys, and
 * checks a SHA-256 digest against a fixed Base64 value. Failed decryption is expected to return
 * null, as with a wrong AES key or input that is not Base64.
 */
package bririvio.security;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class SecurityTest {
	@Test
	void aesRoundTrip() {
		AESKeyGenerator gen = new AESKeyGenerator();
		assertEquals(0, gen.generateKey(256));
		AES aes = new AES();
		assertEquals(0, aes.setKey(gen.getEncodedKeyBase64()));
		String enc = aes.encryptToBase64("happy new year 한글");
		assertNotEquals("happy new year 한글", enc);
		assertEquals("happy new year 한글", aes.decrypt(enc));

		AES cbc = new AES("AES/CBC/PKCS5Padding");
		cbc.setKey(gen.getEncodedKeyBase64());
		// An all-zero 16-byte IV is used in both directions, because CBC needs the same IV to
		// decrypt.
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		assertEquals("cbc text", new String(cbc.decrypt(cbc.encrypt("cbc text".getBytes(), iv), iv)));

		AES other = new AES();
		gen.generateKey(128);
		other.setKey(gen.getEncodedKeyBase64());
		// A 128-bit key differs from the 256-bit key used to encrypt, so decrypt fails.
		assertNull(other.decrypt(enc));
		assertFalse(other.getErrMsg().isEmpty());
	}

	@Test
	void rsaRoundTripBothWays() {
		RSAKeyGenerator gen = new RSAKeyGenerator();
		assertEquals(0, gen.generateKeys(1024));
		RSA pub = new RSA(), pri = new RSA();
		assertEquals(0, pub.setPublicKey(gen.getEncodedPublicKeyBase64()));
		assertEquals(0, pri.setPrivateKey(gen.getEncodedPrivateKeyBase64()));
		assertEquals("to private", pri.decrypt(pub.encryptToBase64("to private")));
		assertEquals("to public", pub.decrypt(pri.encryptToBase64("to public")));
		assertNull(pri.decrypt("not base64!"));
	}

	@Test
	void shaDigest() {
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", new SHA(256).encryptToBase64("abc"));
	}

	@Test
	void tripleDesRoundTrip() {
		TripleDes des = new TripleDes("1234567812345678");
		assertTrue(des.isValid());
		assertEquals("BEGIN CONNECT", des.decrypt(des.encrypt("BEGIN CONNECT")));
		// The 13 bytes pad to two 8-byte blocks, written as 32 hex digits.
		assertEquals(32, des.encrypt2HexString("BEGIN CONNECT").length());
		assertEquals("BEGIN CONNECT", des.decrypt(des.encrypt2HexString("BEGIN CONNECT")));
		// a whole block still gets a block of 0xFF padding
		assertEquals(48, des.encrypt2HexString("BEGIN CONNECT!!!").length());
	}
}
