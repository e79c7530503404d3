package bririvio.sql.error;

/**
 * DB 제조사. JDBC driver class 이름이나 mybatis database id 로 찾는다.
 */
public enum DBVendorName {
  ORACLE, MYSQL, POSTGRESQL, MSSQL, DB2, UNKNOWN;

  /**
   * @param name driver class 이름 또는 database id. ex) org.mariadb.jdbc.Driver, oracle
   * @return MySQL 과 MariaDB 는 MYSQL, 모르는 이름은 UNKNOWN
   */
  public static DBVendorName getVendorName(String name) {
    String s = name == null ? "" : name.toLowerCase();
    if (s.contains("oracle")) return ORACLE;
    if (s.contains("mysql") || s.contains("mariadb")) return MYSQL;
    if (s.contains("postgres")) return POSTGRESQL;
    if (s.contains("sqlserver")) return MSSQL;
    if (s.contains("db2")) return DB2;
    return UNKNOWN;
  }
}
