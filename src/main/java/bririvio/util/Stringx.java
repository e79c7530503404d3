package bririvio.util;

public class Stringx {

	/**
	 * fmt 의 {} 와 %s 자리를 왼쪽부터 args 로 채운다.
	 * 남는 인자는 버리고, 인자가 모자라면 자리 표시를 그대로 둔다. null 은 "null" 로 쓴다.
	 * String.format 과 달리 다른 % 문자는 그대로 둔다.
	 */
	public static String merge(CharSequence fmt, Object... args) {
		if(fmt == null) return null;
		String s = fmt.toString();
		if(args == null || args.length == 0) return s;

		StringBuilder sb = new StringBuilder(s.length() + 16 * args.length);
		int arg = 0;
		int len = s.length();
		for(int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if(arg < args.length && i + 1 < len
					&& ((c == '{' && s.charAt(i + 1) == '}') || (c == '%' && s.charAt(i + 1) == 's'))) {
				sb.append(args[arg++]);
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String mergeFast(String fmt, Object... args) {
		return merge(fmt, args);
	}
}
