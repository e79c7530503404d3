/*
 * Holds one database error as a code, a message and a category, starting empty with type NONE;
 * clear restores that state. errorType has no public setter, so DBErrorCodeMap in the same package
 * assigns it directly.
 */
package bririvio.sql.error;

/**
 * DB 에러 코드(제조사 코드), 메시지, 종류.
 */
public class DBErrorCode {
  String errorCode = "";
  String errorMessage = "";
  DBErrorType errorType = DBErrorType.NONE;

  public void clear() {
    errorCode = "";
    errorMessage = "";
    errorType = DBErrorType.NONE;
  }

  public String getErrorCode() { return errorCode; }
  public void setErrorCode(String code) { errorCode = code; }
  public String getErrorMessage() { return errorMessage; }
  public void setErrorMessage(String message) { errorMessage = message; }
  public DBErrorType getErrorType() { return errorType; }
}
