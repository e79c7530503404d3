/*
 * Renders bytes as upper-case two-digit hex, stopping at off+len or the array end, whichever comes
 * first; bytes 0x0A,0xFF give "0AFF".
 */
package bririvio.util;

public class Hex {
	public static String getHexStr(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for(int i = off; i < off + len && i < b.length; i++) {
			sb.append(String.format("%02X", b[i]));
		}
		return sb.toString();
	}
}
