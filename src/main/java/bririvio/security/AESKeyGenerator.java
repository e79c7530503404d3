/*
 * Generates an AES secret key of the requested bit size through the standard KeyGenerator and
 * returns its raw bytes as one-line Base64. A failure records the error and leaves any earlier key
 * in place. The getter returns null until a generation succeeds.
 */
package bririvio.security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import bririvio.template.ErrorMsg;
import bririvio.util.Base64;

public class AESKeyGenerator extends ErrorMsg {
	SecretKey key = null;

	/**
	 * @return 0 성공, -1 실패
	 */
	public int generateKey(int bits) {
		try {
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(bits);
			key = gen.generateKey();
			return 0;
		} catch(Exception e) {
			setErrMsg(e);
			return -1;
		}
	}

	public String getEncodedKeyBase64() {
		return key == null ? null : Base64.encodeToString(key.getEncoded(), false);
	}
}
