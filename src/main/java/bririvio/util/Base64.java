/*
 * Wraps java.util.Base64. Encoding uses the MIME encoder when line separators are wanted and the
 * basic one otherwise. Both directions turn null input, and decode also malformed input, into
 * null.
 */
package bririvio.util;

public class Base64 {
	public static String encodeToString(byte[] b, boolean line_sep) {
		if(b == null) return null;
		return (line_sep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(b);
	}
	/**
	 * @return 잘못된 입력이면 null
	 */
	public static byte[] decode(String s) {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch(Exception e) {
			return null;
		}
	}
}
