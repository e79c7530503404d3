/*
 * Runs updates through a session that MybatisDBPool opens with ExecutorType.BATCH, timing each
 * call and, when auto commit is off, committing after every transactionCount updates.
 */
package bririvio.mybatis;

import org.apache.ibatis.session.SqlSession;

import bririvio.sql.error.DBErrorCodeMap;

public class SqlBatchSession extends SqlSessionx {
  public SqlBatchSession(String pool_name, SqlSession session, DBErrorCodeMap error_code_map) {
    super(pool_name, session, error_code_map);
  }
  public SqlBatchSession(SqlSession session) {
    super(session);
  }
  @Override
  public int update(String sql_id, Object parameter) {
    try {
      errorCode.clear();

      speedGun.start();
      session.update(sql_id, parameter);
      speedGun.stop();
      
      // commit every transactionCount updates when not in auto commit mode
      if (transactionCount > 0 && !autoCommit) {
        currentTransactionCount++;
        // With transactionCount 3, the third update commits and resets the counter to 0.
        if (currentTransactionCount >= transactionCount) {
          commit();
          currentTransactionCount = 0;
        }
      }

      // Returns 1 instead of the count from session.update; failures return -1.
      return 1;
    } catch (Exception e) {
      setErrMsg(e);
      return -1;
    }
  }
}
