/*
 * Formats times as 14-digit yyyyMMddHHmmss text through one shared Time instance, whose
 * synchronized methods serialise concurrent callers.
 */
package bririvio.util;

public class Timex {
	static Time time14 = new Time("yyyyMMddHHmmss");

	public static String toFormat14() {
		return time14.toFormat();
	}
	public static String toFormat14(long millis) {
		return time14.toFormat(millis);
	}
}
