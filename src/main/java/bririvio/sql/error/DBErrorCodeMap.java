/*
 * Turns a SQLException into a DBErrorCode for one vendor. The constructor picks that vendor's
 * duplicate-key codes. getDBErrorCode reads the exception's code as text and compares it against
 * them to choose DUPLICATE_KEY or UNKNOWN.
 */
package bririvio.sql.error;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * 제조사별로 SQLException 을 DBErrorCode 로 바꾼다.
 */
public class DBErrorCodeMap {
  DBVendorName vendor;
  List<String> duplicateKeyCodes;

  public DBErrorCodeMap(DBVendorName vendor) {
    this.vendor = vendor;
    switch (vendor) {
      case ORACLE:     duplicateKeyCodes = Arrays.asList("1"); break;        // ORA-00001
      case MYSQL:      duplicateKeyCodes = Arrays.asList("1062"); break;
      case POSTGRESQL: duplicateKeyCodes = Arrays.asList("23505"); break;    // SQLState
      case MSSQL:      duplicateKeyCodes = Arrays.asList("2627", "2601"); break;
      case DB2:        duplicateKeyCodes = Arrays.asList("-803"); break;
      // Vendors without a list get an empty one, so every error they raise classifies as UNKNOWN.
      default:         duplicateKeyCodes = Arrays.asList(); break;
    }
  }

  /**
   * @param database_id mybatis database id. ex) mysql
   */
  public static DBVendorName getVendorName(String database_id) {
    // DBVendorName matches by lower-cased substring, so "mysql" and "org.mariadb.jdbc.Driver" both
    // give MYSQL and a null id gives UNKNOWN.
    return DBVendorName.getVendorName(database_id);
  }

  /**
   * @return 새 DBErrorCode. 코드는 제조사 에러 코드(PostgreSQL 은 SQLState)
   */
  public DBErrorCode getDBErrorCode(SQLException e) {
    DBErrorCode code = new DBErrorCode();
    // PostgreSQL is matched on SQLState text and the others on the numeric vendor code turned into
    // a string. For example, MySQL error 1062 becomes "1062", is found in the list and is classed
    // DUPLICATE_KEY; Oracle's ORA-00001 arrives as code 1 and becomes "1".
    code.setErrorCode(vendor == DBVendorName.POSTGRESQL ? e.getSQLState() : String.valueOf(e.getErrorCode()));
    code.setErrorMessage(e.getMessage());
    code.errorType = duplicateKeyCodes.contains(code.getErrorCode()) ? DBErrorType.DUPLICATE_KEY : DBErrorType.UNKNOWN;
    return code;
  }
}
