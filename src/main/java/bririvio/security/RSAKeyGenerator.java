/*
 * Generates an RSA key pair with the given modulus size through KeyPairGenerator. It exposes the
 * public key as X.509 and the private key as PKCS#8, both as one-line Base64.
 */
package bririvio.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import bririvio.template.ErrorMsg;
import bririvio.util.Base64;

public class RSAKeyGenerator extends ErrorMsg {
	KeyPair keyPair = null;

	/**
	 * @return 0 성공, -1 실패
	 */
	public int generateKeys(int bits) {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			// A size the provider refuses throws here and yields -1; keyPair is assigned only on
			// success, so any earlier pair stays available.
			gen.initialize(bits);
			keyPair = gen.generateKeyPair();
			return 0;
		} catch(Exception e) {
			setErrMsg(e);
			return -1;
		}
	}

	/** X.509 */
	public String getEncodedPublicKeyBase64() {
		// Both getters return null until generateKeys has succeeded once.
		return keyPair == null ? null : Base64.encodeToString(keyPair.getPublic().getEncoded(), false);
	}

	/** PKCS#8 */
	public String getEncodedPrivateKeyBase64() {
		return keyPair == null ? null : Base64.encodeToString(keyPair.getPrivate().getEncoded(), false);
	}
}
