package bririvio.util;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class Util {

	/**
	 * 10진수 문자열을 int로 변환한다. null 이나 숫자가 아닌 값은 -1 을 돌려준다.
	 */
	public static int atoi(Object o) {
		try {
			return Integer.parseInt(o.toString().trim());
		} catch(Exception e) {
			return -1;
		}
	}
	public static long atol(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch(Exception e) {
			return -1;
		}
	}
	public static double atod(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch(Exception e) {
			return -1;
		}
	}
	public static float atof(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch(Exception e) {
			return -1;
		}
	}

	public static void llog(Object o) {
		System.out.println(o);
	}
	public static void llog(String fmt, Object... args) {
		System.out.println(Stringx.merge(fmt, args));
	}
	public static void log(Object o) {
		System.out.println(o);
	}

	/**
	 * 메세지 앞에 붙일 클래스 이름과 호출한 메소드 이름. ex) FileQue.launch2FileSystem()
	 */
	public static String getMethodName(Object o) {
		StackTraceElement[] arrs = new Exception().getStackTrace();
		String method = arrs.length > 1 ? arrs[1].getMethodName() : "";
		return o.getClass().getSimpleName() + "." + method + "()";
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
		}
	}

	/**
	 * 구분자를 정규식이 아닌 문자 그대로 사용하여 나눈다. 빈 항목도 자리를 지킨다.
	 */
	public static String[] explode(String s, String delim) {
		return s.split(Pattern.quote(delim), -1);
	}

	static String hint(StackTraceElement ste) {
		return ste.getClassName() + "(" + ste.getMethodName() + ":" + ste.getLineNumber() + ")";
	}
	public static String getExceptionHint(Exception e) {
		StackTraceElement[] arrs = e.getStackTrace();
		return arrs.length > 0 ? hint(arrs[0]) : "";
	}
	public static String getExceptionHintAll(Exception e) {
		StringBuilder sb = new StringBuilder(e.toString());
		for(StackTraceElement ste : e.getStackTrace()) {
			sb.append(getLineSeparator()).append(hint(ste));
		}
		return sb.toString();
	}

	/**
	 * 숫자만 골라낸다. ex) SMS01 -> 01
	 */
	public static String getNumbers(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	/**
	 * -key value 형식의 인자를 key(대시 제외)와 value 로 나눈다. 값이 없는 key 는 "" 를 가진다.
	 */
	public static Hashtable<String, String> parseArguments(String[] args) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		for(int i = 0; i < args.length; i++) {
			if(!args[i].startsWith("-")) continue;
			String key = args[i].substring(1);
			String value = "";
			if(i + 1 < args.length && !args[i + 1].startsWith("-")) {
				value = args[++i];
			}
			ht.put(key, value);
		}
		return ht;
	}
}
