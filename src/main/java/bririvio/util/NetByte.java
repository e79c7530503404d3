/*
 * Encoders write into a caller-supplied array at an offset, and decoders read the same layout back
 * from that offset. Bounds are left to Java array indexing, so a short array throws.
 */
package bririvio.util;

/**
 * 숫자와 문자열을 byte 배열에 big-endian(RandomAccessFile, DataOutput 과 같은 순서)으로 쓰고 읽는다.
 */
public class NetByte {

	public static void encodeInt(int v, byte[] dst, int off) {
		// The low byte goes to the highest index first, so 0x01020304 becomes 01 02 03 04 from off
		// upward.
		for(int i = 3; i >= 0; i--) {
			dst[off + i] = (byte) v;
			v >>>= 8;
		}
	}
	public static void encodeLong(long v, byte[] dst, int off) {
		for(int i = 7; i >= 0; i--) {
			dst[off + i] = (byte) v;
			v >>>= 8;
		}
	}
	public static void encodeFloat(float v, byte[] dst, int off) {
		encodeInt(Float.floatToIntBits(v), dst, off);
	}
	public static void encodeDouble(double v, byte[] dst, int off) {
		encodeLong(Double.doubleToLongBits(v), dst, off);
	}

	public static int decodeInt(byte[] src, int off) {
		int v = 0;
		for(int i = 0; i < 4; i++) {
			// The & 0xff mask stops sign extension; without it byte 0xFF would set every higher
			// bit of v.
			v = (v << 8) | (src[off + i] & 0xff);
		}
		return v;
	}
	public static long decodeLong(byte[] src, int off) {
		long v = 0;
		for(int i = 0; i < 8; i++) {
			v = (v << 8) | (src[off + i] & 0xff);
		}
		return v;
	}
	public static float decodeFloat(byte[] src, int off) {
		return Float.intBitsToFloat(decodeInt(src, off));
	}
	public static double decodeDouble(byte[] src, int off) {
		return Double.longBitsToDouble(decodeLong(src, off));
	}

	/**
	 * 값을 len 만큼 쓰고(넘치면 자른다) 나머지는 0으로 채운다.
	 */
	public static void encodeString(String v, byte[] dst, int off, int len) {
		// getBytes uses the platform default charset, and the cut is by bytes, so len 10 keeps the
		// first 10 bytes of the encoded value.
		byte[] b = v == null ? new byte[0] : v.getBytes();
		int n = Math.min(b.length, len);
		System.arraycopy(b, 0, dst, off, n);
		// Zero-filling the rest of the field keeps stale bytes from an earlier, longer value out
		// of it.
		java.util.Arrays.fill(dst, off + n, off + len, (byte) 0);
	}
	/**
	 * 앞뒤 공백과 0 채움을 지운 문자열. 중간의 0 에서 멈추지는 않는다.
	 */
	public static String decodeString(byte[] src, int off, int len) {
		// String.trim removes characters at or below U+0020, which covers the zero padding written
		// by encodeString.
		return new String(src, off, len).trim();
	}

	public static void clear(byte[] b) {
		java.util.Arrays.fill(b, (byte) 0);
	}
	public static void arraycopy(byte[] src, int sp, byte[] dst, int dp, int len) {
		System.arraycopy(src, sp, dst, dp, len);
	}
	/**
	 * off 부터 첫 0 앞까지의 byte 수. 최대 max.
	 */
	public static int strlen(byte[] b, int off, int max) {
		int n = 0;
		while(n < max && off + n < b.length && b[off + n] != 0) n++;
		return n;
	}
}
