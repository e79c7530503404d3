package bririvio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 날짜 형식 변환. 여러 thread 에서 같이 써도 된다.
 */
public class Time {
	SimpleDateFormat sdf;

	public Time(String pattern) {
		sdf = new SimpleDateFormat(pattern);
	}
	public String toFormat() {
		return toFormat(System.currentTimeMillis());
	}
	public synchronized String toFormat(long millis) {
		return sdf.format(new Date(millis));
	}
	/**
	 * @return 밀리초, 형식이 맞지 않으면 -1
	 */
	public synchronized long toMillis(String s) {
		try {
			return sdf.parse(s).getTime();
		} catch(Exception e) {
			return -1;
		}
	}
}
