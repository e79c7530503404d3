/*
 * Wraps a MyBatis SqlSession and delegates to it, but most methods catch exceptions instead of
 * throwing them: they record a mapped DB error in errorCode and return null, -1 or false. Callers
 * read that error through getErrMsg, getErrCode and getErrCodeType. Many calls are timed by
 * starting and stopping speedGun around the delegated work. When autoCommit is off and
 * transactionCount is above zero, update counts successful writes and commits after every
 * transactionCount of them, and commit() then commits only what is left over. The autoCommit flag
 * is cached here and must match the connection for commit() to act.
 */
package bririvio.mybatis;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.cursor.Cursor;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

import bririvio.sql.error.DBErrorCode;
import bririvio.sql.error.DBErrorCodeMap;
import bririvio.sql.error.DBErrorType;
import bririvio.sql.error.DBVendorName;
import bririvio.util.SpeedGun;

public class SqlSessionx implements SqlSession {
  
  SqlSession session = null;
  DBErrorCodeMap errorCodeMap = null;
  String     datasourceID = "";
  /**
   * Holds the most recent failure. The select, update, runQuery and commit paths clear it first,
   * so it should be read right after the call it describes.
   */
  DBErrorCode errorCode   = new DBErrorCode();
  SpeedGun  speedGun = new SpeedGun();
  
  int transactionCount = 0; // commit count
  int currentTransactionCount = 0;  // commit 수가 될 때마다 commit 호출(=0은 걍 commit 호출 안함)
  
  /**
   * commit() and update's bulk counting read this cached copy, not the connection.
   */
  boolean autoCommit = true;

  public SqlSessionx(String pool_name, SqlSession session, DBErrorCodeMap error_code_map){
    this.session = session;
    datasourceID = pool_name;
    errorCodeMap = error_code_map;
    // Reads the connection's real setting; if that read fails, the cache becomes false and the
    // failure is recorded.
    autoCommit = getAutoCommit();
  }

  public SqlSessionx(SqlSession session){
    this.session = session;
    
    // This form leaves datasourceID empty. Any failure while resolving the vendor, such as a
    // missing database id, is printed and leaves a map for an UNKNOWN vendor.
    try{
      String dbType = session.getConfiguration().getDatabaseId().toLowerCase();
      
      errorCodeMap = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(dbType));
    }catch(Exception e){
      e.printStackTrace();
      errorCodeMap = new DBErrorCodeMap(DBVendorName.UNKNOWN);
    }
    autoCommit = getAutoCommit();
  }

  public String getDatasourceID() { return datasourceID; }

  public SqlSession getSqlSession()  { return session; }
  public void setSqlSession(SqlSession session)  { this.session = session; }

  public String getDbPoolName()  {  return datasourceID;   }
  public long getLastActiveTime(){  return speedGun.getLastStopTime(); }
    
    /**
     * bulk 모드 커밋 설정 
     * count 값만큼 update 가 발생되면 commit 한다. 0은 커밋 호출은 없음.
     */
    public void setTransactionCount(int count) { transactionCount = count; }
    public int getTransactionCount(int count)  { return transactionCount;  }
    public void setCurrentTransactionCount(int count) { currentTransactionCount = count; }
    public int getCurrentTransactionCount(int count)  { return currentTransactionCount;  }

public String getErrMsg()         {return errorCode.getErrorMessage(); }
public String getErrCode()        {return errorCode.getErrorCode();}
public DBErrorType getErrCodeType()  {return errorCode.getErrorType();}    

/**
 * Maps the driver's SQLException, passed directly (plain JDBC) or as the cause (MyBatis). Anything
 * else gets an empty code and the exception text.
 */
void setErrMsg(Exception e) {
  if(e instanceof SQLException)
    errorCode = errorCodeMap.getDBErrorCode((SQLException)e);
  else if(e.getCause() instanceof SQLException)
    errorCode = errorCodeMap.getDBErrorCode((SQLException)e.getCause());
  else if(e.getCause() instanceof BatchUpdateException)
    errorCode = errorCodeMap.getDBErrorCode((BatchUpdateException)e.getCause()); 
  else{
    // Mutates the current errorCode object in place rather than asking the map for one.
    errorCode.setErrorCode("");
    errorCode.setErrorMessage(e.toString());  
  }
}

public boolean getAutoCommit(){
  try {
    // Only reports the connection's value; the cached autoCommit field is not refreshed here.
    return session.getConnection().getAutoCommit();
  }catch(SQLException se){
    setErrMsg(se);
  }catch(Exception e){
    setErrMsg(e);
  }
  return false;
}

public void setAutoCommit(boolean enable){
  try {
    // The cache is assigned before the driver call, so it changes even when the call throws.
    autoCommit = enable;
    session.getConnection().setAutoCommit(enable);
  }catch(SQLException se){
    setErrMsg(se);
  }
}

@Override
public <T> T selectOne(String sql_id) {
  return selectOne(sql_id, null);
}

@Override
public <T> T selectOne(String sql_id, Object parameter) {
  try {
    errorCode.clear();
    // Null is returned both for a missing row and for a failure; the error state tells them apart.
    return session.selectOne(sql_id, parameter);
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }  
}

@Override
public <K, V> Map<K, V> selectMap(String sql_id, String mapKey) {
  return selectMap(sql_id, null, mapKey, RowBounds.DEFAULT);
}

@Override
public <K, V> Map<K, V> selectMap(String sql_id, Object parameter, String mapKey) {
  return selectMap(sql_id, parameter, mapKey, RowBounds.DEFAULT);
}

@Override
public <K, V> Map<K, V> selectMap(String sql_id, Object parameter, String mapKey, RowBounds rowBounds) {
  try {
    errorCode.clear();
    return session.selectMap(sql_id, parameter, mapKey, rowBounds);
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }   
}

@Override
public <E> List<E> selectList(String sql_id) {
  return selectList (sql_id, null);
}

@Override
public <E> List<E> selectList(String sql_id, Object parameter) {
  return selectList(sql_id, parameter, RowBounds.DEFAULT);
}

@Override
public <E> List<E> selectList(String sql_id, Object parameter, RowBounds rowBounds) {
  try {
    errorCode.clear();
    // When the query throws, stop is skipped and the catch records the error instead.
    speedGun.start();
    List<E> list = session.selectList(sql_id, parameter, rowBounds);
    speedGun.stop();

    return list;
    
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }
}

@Override
public void select(String sql_id, Object parameter, ResultHandler handler) {
  select(sql_id, parameter, RowBounds.DEFAULT, handler);
}

@Override
public void select(String sql_id, ResultHandler handler) {
  select(sql_id, null, RowBounds.DEFAULT, handler);
}

@Override
public void select(String sql_id, Object parameter, RowBounds rowBounds, ResultHandler handler) {
  try {
    errorCode.clear();
    speedGun.start();
    session.select(sql_id, parameter, rowBounds, handler);
    speedGun.stop();
    
  }catch(Exception e){
    setErrMsg(e);
  }
}

public int create(String sql){
  return runQuery(sql);
}

/**
 * Renders the mapped statement's SQL text from hm through getSql, then executes that text as plain
 * JDBC through runQuery.
 */
public int create(String sql_id, HashMap<String, String> hm){
  String sql = getSql(sql_id, hm);
  return runQuery(sql);
}

@Override
public int insert(String sql_id) {
  return (insert(sql_id, null));
}

@Override
public int insert(String sql_id, Object parameter) {
  // Inserts and deletes all go through update, so they count toward bulk commits too.
  return update(sql_id, parameter);
}

@Override
public int update(String sql_id) {
  return update(sql_id, null);
}

@Override
public int update(String sql_id, Object parameter) {
  try {
    errorCode.clear();
    speedGun.start();
    int n_res = session.update(sql_id, parameter);
    speedGun.stop();
    
    // Example: with transactionCount 3 and autoCommit off, the first two writes raise the counter
    // to 1 and 2, and the third reaches 3 and triggers commit(). A write that throws jumps to the
    // catch before this point, so it is not counted.
    if(transactionCount > 0 && !autoCommit){
      currentTransactionCount++;
      if(currentTransactionCount >= transactionCount){
        // commit() sees a counter above zero, commits and zeroes it; the reset on the next line
        // repeats that.
        commit();   // 커밋수 초과시 커밋
        currentTransactionCount = 0;
      }
    }

    return n_res;           
  }catch(Exception e){
    setErrMsg(e);
    return -1;
  }   
}

@Override
public int delete(String sql_id) {
  return update(sql_id, null);
}

@Override
public int delete(String sql_id, Object parameter) {
  return update(sql_id, parameter);
}

/**
 * Runs raw SQL on the session's connection with a JDBC Statement, outside MyBatis. It returns the
 * update count, or -1 on failure, and is not counted toward bulk commits.
 */
public int runQuery(String query){
  Statement stmt = null;
  try{
    stmt = session.getConnection().createStatement();
    errorCode.clear();
    speedGun.start();
    int n_res = stmt.executeUpdate(query);
    speedGun.stop();
    return n_res;
  }catch(Exception e){
    setErrMsg(e);
    return -1;
  }finally{
    // A failure while closing is ignored, so it cannot replace the result or the recorded error.
    try {if(stmt != null) stmt.close();} catch (SQLException e) {}
  }
}

public int executeBatch(){
    return 1;
}

@Override
public void commit() {
  // Under autoCommit nothing is sent and errorCode is not cleared.
  if(autoCommit) return;
  
  try {
    errorCode.clear();
    
    // A transactionCount below 1 means bulk mode is off.
    if(transactionCount < 1) {
      speedGun.start();
      session.commit();         // 일반적인 상황에서는 작업이 있을 때마다 commit
      speedGun.stop();
    }else {
      if(currentTransactionCount > 0) { // bulk mode 커밋 설정 시 커밋되지 않은 update 가 남아 있을 때만 커밋
        speedGun.start();
        session.commit();
        speedGun.stop();
        currentTransactionCount = 0;
      }
    }
  }catch(Exception e){
    setErrMsg(e);
  }
}

@Override
public void rollback() {
  rollback(false);
}

@Override
public void rollback(boolean force) {
  try {
    speedGun.start();
    // currentTransactionCount is not reset here, so writes that were rolled back still count
    // toward the next bulk commit.
    session.rollback(force);
    speedGun.stop();
  }catch(Exception e){
    setErrMsg(e);
  }
}

@Override
public List<BatchResult> flushStatements() {
  try {
    speedGun.start();
    List<BatchResult> list = session.flushStatements();
    speedGun.stop();
    
    return  list;
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }
}

@Override
public void close() {
  try {
    session.close();
  }catch(Exception e){     
    setErrMsg(e);
  }
}

@Override
public Connection getConnection() {
  try {
    return session.getConnection();
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }
}

@Override
public void clearCache() {
  try {
    session.clearCache();
  }catch(Exception e){
    setErrMsg(e);
  }
}

@Override
public Configuration getConfiguration() {
  try {
    return session.getConfiguration();
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }
}

@Override
public <T> T getMapper(Class<T> type) {
  try {
    return session.getMapper(type);
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }
} 

public String getSql(String query_id, Object hm){
  try{
    speedGun.start();
    // Asks MyBatis to build the BoundSql for parameter hm and returns only its SQL text.
    String sql = session.getConfiguration().getMappedStatement(query_id).getBoundSql(hm).getSql() ;
    speedGun.stop();
    
    return sql;
  }catch(Exception e){
    setErrMsg(e);
    return null;
  }
}

public long getElapseTime(){ return speedGun.getElapsedTime(); }

@Override
public void commit(boolean force) {
  // Unlike commit(), this form skips the autoCommit check, the bulk counter and error capture, so
  // exceptions reach the caller.
  session.commit(force);
}


//미구현
@Override
public <T> Cursor<T> selectCursor(String statement) {
  return null;
}

@Override
public <T> Cursor<T> selectCursor(String statement, Object parameter) {
  return null;
}

@Override
public <T> Cursor<T> selectCursor(String statement, Object parameter, RowBounds rowBounds) {
  return null;
}


}
