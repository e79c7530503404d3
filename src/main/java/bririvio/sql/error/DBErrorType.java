package bririvio.sql.error;

/**
 * DB 에러의 종류.
 */
public enum DBErrorType {
  /** 에러 없음 */
  NONE,
  /** 중복 키 */
  DUPLICATE_KEY,
  /** 그 외 */
  UNKNOWN
}
