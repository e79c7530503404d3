package bririvio.mime;

/**
 * Conf 가 classpath 의 설정 리소스를 찾을 때 쓰는 class.
 */
public class MimeMap {
}
