/*
 * Makes one SqlSessionx instance usable from several threads by wrapping each core operation in
 * synchronized(this), so the shared session, errorCode, counters and speedGun are touched by one
 * call at a time. The base class's shorter overloads, such as insert, delete, the simpler select
 * forms and rollback(), forward to these overridden methods and so take the same lock. The error
 * getters, getConnection and the transaction-count setters are not locked. Another thread's call
 * can therefore replace errorCode between a caller's operation and its read of the error.
 */
package bririvio.mybatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

import bririvio.sql.error.DBErrorCodeMap;

public class SyncSqlSession extends SqlSessionx {

  public SyncSqlSession(String pool_name, SqlSession session, DBErrorCodeMap error_code_map) { 
    super(pool_name, session, error_code_map); 
  }
    
  public SyncSqlSession(SqlSession session){
    super(session);
  }

  @Override public boolean getAutoCommit(){ synchronized(this) { return super.getAutoCommit(); } }

  @Override public void setAutoCommit(boolean enable){ synchronized(this){ super.setAutoCommit(enable); } }

  @Override public <T> T selectOne(String sql_id, Object parameter) {synchronized(this) {return super.selectOne(sql_id, parameter);}}

  @Override public <K, V> Map<K, V> selectMap(String sql_id, Object parameter, String mapKey, RowBounds rowBounds) {
    synchronized(this) {return super.selectMap(sql_id, parameter, mapKey, rowBounds);}
  }

  @Override public <E> List<E> selectList(String sql_id, Object parameter, RowBounds rowBounds) {
    synchronized(this) {return super.selectList(sql_id, parameter, rowBounds);}
  }

  @Override public void select(String sql_id, Object parameter, RowBounds rowBounds, ResultHandler handler) {
    synchronized(this) { super.select(sql_id, parameter, rowBounds, handler);}
  }

  /**
   * When update triggers commit(), the thread re-enters the monitor it already holds, which Java
   * permits.
   */
  @Override public int update(String sql_id, Object parameter) {synchronized(this) {return super.update(sql_id, parameter);}}
  
  @Override public int runQuery(String query){
    synchronized(this) {
      return super.runQuery(query);
    }
  }
  
  @Override public void commit(){ synchronized(this){ super.commit();} }

  @Override public void rollback(boolean force) { synchronized(this){ super.rollback(force);} }

  @Override public List<BatchResult> flushStatements() { synchronized(this) {return super.flushStatements();} }

  @Override public void close() { synchronized(this){ super.close();} }

  @Override public void clearCache() { synchronized(this){ super.clearCache();} }

  @Override public <T> T getMapper(Class<T> type) { synchronized(this){return super.getMapper(type); } }

  /**
   * create(sql_id, hm) locks getSql and runQuery separately, so another thread's call can run
   * between rendering and executing.
   */
  @Override public String getSql(String query_id, Object hm) { synchronized(this) {return super.getSql(query_id, hm);} }
  
  @Override public void commit(boolean force) { synchronized(this){ super.commit(force); } }


}
