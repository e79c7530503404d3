package bririvio.mybatis;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

import bririvio.sql.error.DBErrorCodeMap;
import bririvio.sql.error.DBVendorName;
import bririvio.util.Debug;
import bririvio.util.Util;

/*
 * DB Connection Pool 의 기능을 한다.
 * 
 * mybatis 기반 이므로, mybatis DataSource 기능을 한다.
 * 
 * Connection Pooling 된 Connection 을 이용하여 mybatis SQL을 수행한다.
 * 
 * Connection Pool 은 &lt;id&gt;별로 등록해서 사용한다.
 * Connection pool 에 등록된 Connection을 사용하기 위해서는 getSqlSession(&lt;id&gt;, auto_commit) 을 이용
 * &lt;id&gt; 는 addDataSourceInfo() 시 등록한다.
 * 
 * addDataSourceInfo() 함수로 등록한 Connection Pool 은 removeDataSourceInfo() 를 호출하기 전까지 재사용된다.
 * 
 * 추가 mybatis mapper xml 파일은 addMappers() 함수로 등록한다.
 */
public class MybatisDBPool {

  /**
   * Default pool id. Every overload without a db_pool_name argument uses this id.
   */
  static String mainDBID = "maindb";
  /**
   * Pools keyed by pool id. Each successful add writes the same key into htDBErrorCodeMap. This
   * table is also the lock that serializes the addDataSourceInfo calls.
   */
  static Hashtable<String, SqlSessionFactory> htSqlSessionFactory = new Hashtable<String, SqlSessionFactory>();
  static Hashtable<String, DBErrorCodeMap> htDBErrorCodeMap = new Hashtable<String, DBErrorCodeMap>();

  /**
   * An empty string means no error, which is what isDbError tests. There is one value for all
   * pools and threads, and each call that resets it replaces the previous message.
   */
  static String lastErrorMessage = "";

  /**
   * Only the direct cause is checked. An SQLException cause gives "SQLException [<vendor code>]
   * [<message>]". Anything else gives "MybatisDBPool error : [<message>]".
   */
  static void setLastErrorMsg(Exception e) {
    if (e.getCause() instanceof SQLException) {
      SQLException se = (SQLException) e.getCause();
      lastErrorMessage = new StringBuilder("SQLException [").append(se.getErrorCode()).append("] [").append(se.getLocalizedMessage()).append("]").toString();
    } else {
      lastErrorMessage = new StringBuilder("MybatisDBPool error : [").append(e.getMessage()).append("]").toString();
    }
  }

  /**
   * 에러가 발생한 경우, 에러 메시지를 얻어 온다.
   * 
   * @return 에러 메시지
   */
  public static String getLastErrorMessage() {
    return lastErrorMessage;
  }

  /**
   * 에러가 발생한 경우
   * 
   * @return true 일 경우 에러가 있다.
   */
  public static boolean isDbError() {
    // True from a failing call until the next call that clears lastErrorMessage.
    return !"".equals(lastErrorMessage);
  }

  /**
   * 등록된 Connection Pool 의 상태 정보를 가져온다.
   * 
   * @return Connection Pool 의 상태 정보.
   */
  public static String getInfo() {
    String s_res = "";
    for (Enumeration<String> keys = htSqlSessionFactory.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement();
      SqlSessionFactory ssf =  htSqlSessionFactory.get(key);
      // The cast requires the mybatis environment to use a PooledDataSource. Any other data source
      // type throws ClassCastException here.
      PooledDataSource pds = (PooledDataSource)ssf.getConfiguration().getEnvironment().getDataSource();
      s_res += String.format("id=[%s] state=[%s]", key, pds.getPoolState()) + Util.getLineSeparator();
    }    
    return s_res;
  }

  /**
   * 등록된 pool id 인지 확인한다.
   * 
   * @param db_pool_name pool id
   * @return true 이면 등록되었음. false 이면 등록되어 있지 않음.
   */
  public static boolean containsKey(String db_pool_name) {
    return htSqlSessionFactory.containsKey(db_pool_name);
  }

  /**
   * 수행을 종료시킨다.
   * 
   * 등록된 pool 들을 모두 종료시킨다.
   */
  public static void closeAll() {
    // Connections are force-closed, but the ids stay in htSqlSessionFactory, so containsKey still
    // returns true afterwards.
    for (Enumeration<String> keys = htSqlSessionFactory.keys(); keys.hasMoreElements();) {
      close(keys.nextElement());
    }
  }

  /**
   * pool 수행을 종료시킨다.
   * 
   * @param db_pool_name pool id
   */
  public static void close(String db_pool_name) {
    try {
      // For an unregistered id, ssf is null. The resulting NullPointerException is caught and only
      // printed.
      SqlSessionFactory ssf =  htSqlSessionFactory.get(db_pool_name);
      PooledDataSource pds = (PooledDataSource)ssf.getConfiguration().getEnvironment().getDataSource();
      pds.forceCloseAll();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * 등록된 Connection 정보를 삭제한다. pool id 는 기본값을 사용한다.
   * 
   * @return 1 이면 성공
   */
  public static int removeDataSourceInfo() {
    return removeDataSourceInfo(mainDBID);
  }

  /**
   *
   * 등록된 Connection 정보를 삭제한다.
   * 
   * @param db_pool_name pool id
   * @return 1 이면 성공
   */
  public static int removeDataSourceInfo(String db_pool_name) {
    // Returns 1 whether or not the id was registered. Only the factory entry is removed here.
    // Force-closing connections is done by close(db_pool_name).
    if (htSqlSessionFactory.containsKey(db_pool_name))
      htSqlSessionFactory.remove(db_pool_name);
    return 1;
  }

  /**
   * 기타 설정과 함께 pool 에 Connection 을 등록한다. sql_map_file 파일은 filesystem 에 위치해야 한다.<br/>
   * validation_query 값이 있으면 poolPingEnabled 설정으로, 없으면 poolPingDisable 설정으로 등록한다.<br/>
   * 
   * pool id 는 기본 값을 사용한다.
   * 
   * @param driver_class_name JDBC Driver Class 이름
   * @param url JDBC URL
   * @param username DB 계정 ID
   * @param password DB 계정 password
   * @param max_active 최대 Connection 수 (10 미만이면 10)
   * @param max_idle 기본으로 맺어 놓을 Connection 수
   * @param validation_query Connection 살아 있는지 체크하는 SQL 문장
   * @param sql_map_file mybatis 설정 파일을 filesystem 기준 위치로 지정
   * @return 0 : 정상, -1 : 에러, 1 : pool id 값이 이미 pool 에 있다.
   */
  public static int addDataSourceInfo(String driver_class_name, String url, String username, String password, int max_active, int max_idle,
      String validation_query, String sql_map_file) {
    // Same as the full form, with the default pool id and sql_map_file read as a filesystem path.
    return addDataSourceInfo(driver_class_name, url, username, password, max_active, max_idle, validation_query, sql_map_file, true);
  }

  /**
   * 기타 설정과 함께 pool 에 Connection 을 등록한다.<br/>
   * validation_query 값이 있으면 poolPingEnabled 설정으로, 없으면 poolPingDisable 설정으로 등록한다.<br/>
   * 
   * pool id 는 기본 값을 사용한다.
   * 
   * @param driver_class_name JDBC Driver Class 이름
   * @param url JDBC URL
   * @param username DB 계정 ID
   * @param password DB 계정 password
   * @param max_active 최대 Connection 수 (10 미만이면 10)
   * @param max_idle 기본으로 맺어 놓을 Connection 수
   * @param validation_query Connection 살아 있는지 체크하는 SQL 문장
   * @param sql_map mybatis 설정 파일을 filesystem 기준 위치 또는 classpath 위치로 지정
   * @param is_file true 이면 filesystem 기준 위치, false 이면 classpath 기준 위치
   * @return 0 : 정상, -1 : 에러, 1 : pool id 값이 이미 pool 에 있다.
   */
  public static int addDataSourceInfo(String driver_class_name, String url, String username, String password, int max_active, int max_idle,
      String validation_query, String sql_map, boolean is_file) {
    return addDataSourceInfo(mainDBID, driver_class_name, url, username, password, max_active, max_idle, validation_query, sql_map, is_file);
  }

  /**
   * 기타 설정과 함께 pool 에 Connection 을 등록한다.<br/>
   * validation_query 값이 있으면 poolPingEnabled 설정으로, 없으면 poolPingDisable 설정으로 등록한다.<br/>
   * 
   * @param db_pool_name pool id
   * @param driver_class_name JDBC Driver Class 이름
   * @param url JDBC URL
   * @param username DB 계정 ID
   * @param password DB 계정 password
   * @param max_active 최대 Connection 수 (10 미만이면 10)
   * @param max_idle 기본으로 맺어 놓을 Connection 수
   * @param validation_query Connection 살아 있는지 체크하는 SQL 문장
   * @param sql_map mybatis 설정 파일을 filesystem 기준 위치 또는 classpath 기준 위치로 지정
   * @param is_file true 이면 filesystem 기준 위치, false 이면 classpath 기준 위치
   * @return 0 : 정상, -1 : 에러, 1 : pool id 값이 이미 pool 에 있다.
   */
  public static int addDataSourceInfo(String db_pool_name, String driver_class_name, String url, String username, String password, int max_active,
      int max_idle, String validation_query, String sql_map, boolean is_file) {
    // Holding the lock makes the containsKey check and the put one step. Two threads adding the
    // same id cannot both build a factory, and the second one gets 1.
    synchronized (htSqlSessionFactory) {
      try {
        // Cleared first, so an earlier failure does not leave isDbError true after this add. It is
        // cleared even when the method returns 1.
        lastErrorMessage = "";
        if (htSqlSessionFactory.containsKey(db_pool_name)) {
          // already pooled
          return 1;
        }

        Properties prop = new Properties();

        // These keys fill the ${...} placeholders in the mybatis config file, so the names must
        // match it. A null value throws NullPointerException from Properties, and the method then
        // returns -1.
        prop.setProperty("driver_class_name", driver_class_name);
        prop.setProperty("url", url);
        prop.setProperty("username", username);
        prop.setProperty("password", password);
        // A null validation_query fails here. Pass an empty string to select poolPingDisable.
        prop.setProperty("validation_query", validation_query);
        // Lower bound of 10: 5 becomes 10, while 20 stays 20.
        if (max_active < 10)
          max_active = 10;
        prop.setProperty("max_active", String.valueOf(max_active));

        // A negative max_idle becomes 0.
        if (max_idle < 0)
          max_idle = 0;
        prop.setProperty("max_idle", String.valueOf(max_idle));

        // sql map load
        Reader reader = null;
        if (is_file)
          reader = Resources.getUrlAsReader("file:///" + sql_map);
        else
          reader = new InputStreamReader(MybatisDBPool.class.getResourceAsStream(sql_map));

        // environment id in the mybatis config
        String environment_id = "";
        // Picks the environment id. The mybatis config must define both poolPingEnabled and
        // poolPingDisable environments, and a non-empty validation_query selects poolPingEnabled.
        if (validation_query != null && validation_query.length() >= 1)
          environment_id = "poolPingEnabled";
        else
          environment_id = "poolPingDisable";
        // A parse or config error throws here. The catch returns -1, and neither map gets an
        // entry.
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(reader, environment_id, prop);
        htSqlSessionFactory.put(db_pool_name, factory);
        // The error code map's vendor is derived from the driver class name, under the same key as
        // the factory.
        htDBErrorCodeMap.put(db_pool_name, new DBErrorCodeMap(DBVendorName.getVendorName(driver_class_name)));
        return 0;
      } catch (Exception e) {
        e.printStackTrace();
        setLastErrorMsg(e);
        return -1;
      }
    }
  }

  
  /**
   * 기타 설정과 함께 pool 에 Connection 을 등록한다. sql_map_file 파일은 filesystem 에 위치해야 한다.<br/>
   * validation_query 값이 있으면 poolPingEnabled 설정으로, 없으면 poolPingDisable 설정으로 등록한다.<br/>
   * 
   * pool id 는 기본 값을 사용한다.
   * 
   * @param driver_class_name JDBC Driver Class 이름
   * @param url JDBC URL
   * @param username DB 계정 ID
   * @param password DB 계정 password
   * @param max_active 최대 Connection 수 (10 미만이면 10)
   * @param max_idle 기본으로 맺어 놓을 Connection 수
   * @param validation_query Connection 살아 있는지 체크하는 SQL 문장
   * @param sql_map_file mybatis 설정 파일을 filesystem 기준 위치 지정
   * @param timeout network timeout (Oracle driver 인 경우 적용)
   * @return 0 : 정상, -1 : 에러, 1 : pool id 값이 이미 pool 에 있다.
   */
  public static int addDataSourceInfo(String driver_class_name, String url, String username, String password, int max_active, int max_idle,
      String validation_query, String sql_map_file, String timeout) {
    // Same as the full timeout form, with the default pool id and sql_map_file read as a
    // filesystem path.
    return addDataSourceInfo(driver_class_name, url, username, password, max_active, max_idle, validation_query, sql_map_file, true, timeout);
  }

  /**
   * 기타 설정과 함께 pool 에 Connection 을 등록한다.<br/>
   * validation_query 값이 있으면 poolPingEnabled 설정으로, 없으면 poolPingDisable 설정으로 등록한다.<br/>
   * 
   * pool id 는 기본 값을 사용한다.
   * 
   * @param driver_class_name JDBC Driver Class 이름
   * @param url JDBC URL
   * @param username DB 계정 ID
   * @param password DB 계정 password
   * @param max_active 최대 Connection 수 (10 미만이면 10)
   * @param max_idle 기본으로 맺어 놓을 Connection 수
   * @param validation_query Connection 살아 있는지 체크하는 SQL 문장
   * @param sql_map mybatis 설정 파일을 filesystem 기준 위치 또는 classpath 위치로 지정
   * @param is_file true 이면 filesystem 기준 위치, false 이면 classpath 기준 위치
   * @param timeout network timeout (Oracle driver 인 경우 적용)
   * @return 0 : 정상, -1 : 에러, 1 : pool id 값이 이미 pool 에 있다.
   */
  public static int addDataSourceInfo(String driver_class_name, String url, String username, String password, int max_active, int max_idle,
      String validation_query, String sql_map, boolean is_file, String timeout) {
    // Same as the full timeout form, with the default pool id.
    return addDataSourceInfo(mainDBID, driver_class_name, url, username, password, max_active, max_idle, validation_query, sql_map, is_file, timeout);
  }

  
  /**
   * 기타 설정과 함께 pool 에 Connection 을 등록한다.<br/>
   * validation_query 값이 있으면 poolPingEnabled 설정으로, 없으면 poolPingDisable 설정으로 등록한다.<br/>
   * 
   * @param db_pool_name pool id
   * @param driver_class_name JDBC Driver Class 이름
   * @param url JDBC URL
   * @param username DB 계정 ID
   * @param password DB 계정 password
   * @param max_active 최대 Connection 수 (10 미만이면 10)
   * @param max_idle 기본으로 맺어 놓을 Connection 수
   * @param validation_query Connection 살아 있는지 체크하는 SQL 문장
   * @param sql_map mybatis 설정 파일을 filesystem 기준 위치 또는 classpath 기준 위치로 지정
   * @param is_file true 이면 filesystem 기준 위치, false 이면 classpath 기준 위치
   * @param timeout network timeout (Oracle driver 인 경우 적용)
   * @return 0 : 정상, -1 : 에러, 1 : pool id 값이 이미 pool 에 있다.
   */
  public static int addDataSourceInfo(String db_pool_name, String driver_class_name, String url, String username, String password, int max_active,
      int max_idle, String validation_query, String sql_map, boolean is_file, String timeout) {
    // Same locking, reset and clamping as the overload without timeout. Only the Oracle block
    // below is added.
    synchronized (htSqlSessionFactory) {
      try {
        lastErrorMessage = "";
        if (htSqlSessionFactory.containsKey(db_pool_name)) {
          // already pooled
          return 1;
        }

        Properties prop = new Properties();

        prop.setProperty("driver_class_name", driver_class_name);
        prop.setProperty("url", url);
        prop.setProperty("username", username);
        prop.setProperty("password", password);
        prop.setProperty("validation_query", validation_query);
        if (max_active < 10)
          max_active = 10;
        prop.setProperty("max_active", String.valueOf(max_active));

        if (max_idle < 0)
          max_idle = 0;
        prop.setProperty("max_idle", String.valueOf(max_idle));
        
        // Case-insensitive match, so any driver class name containing "oracle" enters this block.
        // If oracle.jdbc.OracleConnection is not on the classpath, Class.forName throws and the
        // whole add returns -1.
        if (driver_class_name.toUpperCase().contains("ORACLE")) {        
          Class clazz = Class.forName ("oracle.jdbc.OracleConnection");
          Field field;
          try {
            // Only the presence of this field is used as a driver check, and its value is never
            // read. Without it, the timeout is skipped but the pool is still added.
            field = clazz.getField ("CONNECTION_PROPERTY_THIN_NET_CONNECT_TIMEOUT");
          } catch (NoSuchFieldException nsfe) {
            field = null;
          }
          if (field != null) {
            // A null timeout throws NullPointerException here, so the add returns -1.
            prop.setProperty("oracle.net.CONNECT_TIMEOUT", timeout);
          } else {
            Debug.log("You must use ojdbc 6 or 7 or higher version for set network timeout.");
          }
        }

        // sql map load
        Reader reader = null;
        if (is_file)
          reader = Resources.getUrlAsReader("file:///" + sql_map);
        else
          reader = new InputStreamReader(MybatisDBPool.class.getResourceAsStream(sql_map));

        // environment id in the mybatis config
        String environment_id = "";
        if (validation_query != null && validation_query.length() >= 1)
          environment_id = "poolPingEnabled";
        else
          environment_id = "poolPingDisable";
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(reader, environment_id, prop);
        htSqlSessionFactory.put(db_pool_name, factory);
        htDBErrorCodeMap.put(db_pool_name, new DBErrorCodeMap(DBVendorName.getVendorName(driver_class_name)));
        return 0;
      } catch (Exception e) {
        e.printStackTrace();
        setLastErrorMsg(e);
        return -1;
      }
    }
  }
  
  /**
   * mapper xml file 을 추가 한다.
   * 기본 pool 에 추가 할 경우 이 메소드를 호출한다.
   * 
   * @param mapperFiles 추가할 mapper xml 파일 (filesystem 기준 위치)
   * @return 1 : 성공, -1 : 실패
   */
  public static int addMappers(String mapperFiles) {
    // Adds to the default pool. If that pool is not registered, getSqlSessionFactory returns null
    // and this method returns -1.
    try {
      String url = "file:///"  + mapperFiles;
      // getSqlSessionFactory clears lastErrorMessage as a side effect.
      Configuration conf = getSqlSessionFactory().getConfiguration();
      // Passing the existing sqlFragments lets <include> references resolve across mapper files.
      // parse registers the statements into the pool's shared Configuration, so they are visible
      // to every session of that pool.
      XMLMapperBuilder mapperParser = new XMLMapperBuilder(Resources.getUrlAsStream(url), conf, url, conf.getSqlFragments());
      mapperParser.parse();
      return 1;
    } catch (Exception e) {
      e.printStackTrace();
      setLastErrorMsg(e);
      return -1;
    }
  }
  
  /**
   * mapper xml file 을 추가 한다.
   * pool id를 지정 할 경우 이 메소드를 호출한다.
   * 
   * @param db_pool_name pool id
   * @param mapperFiles 추가할 mapper xml file (filesystem 기준 위치)
   * @return 1 : 성공, -1 : 실패
   */
  public static int addMappers(String db_pool_name, String mapperFiles) {
    try {
      String url = "file:///"  + mapperFiles;
      // Same as addMappers(String), but targets the given pool id. An unregistered id returns -1.
      Configuration conf = getSqlSessionFactory(db_pool_name).getConfiguration();
      XMLMapperBuilder mapperParser = new XMLMapperBuilder(Resources.getUrlAsStream(url), conf, url, conf.getSqlFragments());
      mapperParser.parse();
      return 1;
    } catch (Exception e) {
      e.printStackTrace();
      setLastErrorMsg(e);
      return -1;
    }
  }
  
  /**
   * mapper xml file for classpath 를 추가 한다.
   * 기본 pool에 추가 할 경우 이 메소드를 호출한다.
   * 
   * @param mappers 추가할 mapper xml for classpath
   * @return 1 : 성공, -1 : 실패
   */
  public static int addMappersForClasspath(String mappers) {
    try {
      Configuration conf = getSqlSessionFactory().getConfiguration();
      // Resources.getResourceAsStream resolves mappers on the classpath, while addMappers reads
      // from the filesystem.
      XMLMapperBuilder mapperParser = new XMLMapperBuilder(Resources.getResourceAsStream(mappers), conf, mappers, conf.getSqlFragments());
      mapperParser.parse();
      return 1;
    } catch (Exception e) {
      e.printStackTrace();
      setLastErrorMsg(e);
      return -1;
    }
  }
  
  /**
   * mapper xml file for classpath 를 추가 한다.
   * pool id를 지정하는 경우 이 메소드를 호출한다.
   * 
   * @param db_pool_name pool id
   * @param mappers 추가할 mapper xml file for classpath
   * @return 1 : 성공, -1 : 실패
   */
  public static int addMappersForClasspath(String db_pool_name, String mappers) {
    try {
      Configuration conf = getSqlSessionFactory(db_pool_name).getConfiguration();
      XMLMapperBuilder mapperParser = new XMLMapperBuilder(Resources.getResourceAsStream(mappers), conf, mappers, conf.getSqlFragments());
      mapperParser.parse();
      return 1;
    } catch (Exception e) {
      e.printStackTrace();
      setLastErrorMsg(e);
      return -1;
    }
  }

  
  /**
   * 기본 pool id 에 등록된 DB Connection 을 가지고 있는 SqlSessionx 를 얻는다.
   * 거래 끝난 다음 SqlSessionx 의 close() 함수를 반드시 호출해줘서 Connection 을 반납해야 한다.
   * 
   * @return SqlSessionx
   */
  public static SqlSessionx getSqlSession() {
    return getSqlSession(mainDBID, true);
  }

  /**
   * pool id 에 등록된 DB Connection 을 가지고 있는 SqlSessionx 를 얻는다.
   * 거래 끝난 다음 SqlSessionx 의 close() 함수를 반드시 호출해줘서 Connection 을 반납해야 한다.
   * 
   * @param db_pool_name pool id
   * @return SqlSessionx
   */
  public static SqlSessionx getSqlSession(String db_pool_name) {
    return getSqlSession(db_pool_name, true);
  }

  /**
   * pool id 에 등록된 DB Connection 을 가지고 있는 SqlSessionx 를 얻는다.
   * 거래 끝난 다음 SqlSessionx 의 close() 함수를 반드시 호출해줘서 Connection 을 반납해야 한다.
   * 
   * @param db_pool_name pool id
   * @param auto_commit auto commit 여부
   * @return SqlSessionx
   */
  public static SqlSessionx getSqlSession(String db_pool_name, boolean auto_commit) {
    SqlSession sql_session = null;
    try {
      lastErrorMessage = "";

      // For an unregistered id, the method returns null with the message set, so callers must
      // check for null.
      SqlSessionFactory sf = htSqlSessionFactory.get(db_pool_name);
      if (sf == null) {
        setLastErrorMsg(new Exception(new StringBuilder("unregistered pool=[").append(db_pool_name).append("]. call addDataSource before use")
            .toString()));
        return null;
      } else {
        sql_session = sf.openSession(auto_commit);
        DBErrorCodeMap dberror_code_map = htDBErrorCodeMap.get(db_pool_name);

        // touches the connection so that connection errors surface here
        sql_session.getConnection().getAutoCommit();

        // The caller owns the returned session and must call close() to give the connection back
        // to the pool.
        SqlSessionx ss = new SqlSessionx(db_pool_name, sql_session, dberror_code_map);
        return ss;
      }
    } catch (Exception e) {
      setLastErrorMsg(e);
      // a session whose connection check failed is closed, so its connection goes back
      if (sql_session != null) sql_session.close();
      return null;
    }
  }

  /**
   * Same as getSqlSession, but wraps the session in SyncSqlSession. Auto commit defaults to true.
   */
  public static SyncSqlSession getSyncSqlSession() {
    return getSyncSqlSession(mainDBID, true);
  }

  public static SyncSqlSession getSyncSqlSession(String db_pool_name) {
    return getSyncSqlSession(db_pool_name, true);
  }

  /**
   * Same steps as getSqlSession(db_pool_name, auto_commit), but the result is a SyncSqlSession.
   */
  public static SyncSqlSession getSyncSqlSession(String db_pool_name, boolean auto_commit) {
    SqlSession sql_session = null;
    try {
      lastErrorMessage = "";

      SqlSessionFactory sf = htSqlSessionFactory.get(db_pool_name);
      if (sf == null) {
        setLastErrorMsg(new Exception(new StringBuilder("unregistered pool=[").append(db_pool_name).append("]. call addDataSource before use")
            .toString()));
        return null;
      } else {
        sql_session = sf.openSession(auto_commit);
        DBErrorCodeMap dberror_code_map = htDBErrorCodeMap.get(db_pool_name);

        // touches the connection so that connection errors surface here
        sql_session.getConnection().getAutoCommit();
        
        SyncSqlSession ss = new SyncSqlSession(db_pool_name, sql_session, dberror_code_map);
        return ss;
      }
    } catch (Exception e) {
      setLastErrorMsg(e);
      // a session whose connection check failed is closed, so its connection goes back
      if (sql_session != null) sql_session.close();
      return null;
    }
  }

  
  /**
   * 기본 pool id 에 등록된 DB Connection 을 가지고 있는 SqlSessionx 를 얻는다.
   * ExecutorType.BATCH 로 열린 SqlBatchSession 을 반환한다.
   * 거래 끝난 다음 SqlSessionx 의 close() 함수를 반드시 호출해줘서 Connection 을 반납해야 한다.
   *
   * @return SqlSessionx
   */
  public static SqlSessionx getSqlBatchSession() {
    return getSqlBatchSession(mainDBID);
  }

  /**
   * pool id 에 등록된 DB Connection 을 가지고 있는 SqlSessionx 를 얻는다.
   * ExecutorType.BATCH 로 열린 SqlBatchSession 을 반환한다.
   * 거래 끝난 다음 SqlSessionx 의 close() 함수를 반드시 호출해줘서 Connection 을 반납해야 한다.
   *
   * @param db_pool_name pool id
   * @return SqlSessionx
   */
  public static SqlSessionx getSqlBatchSession(String db_pool_name) {
    // There is no auto_commit argument. mybatis opens a session with ExecutorType alone with auto
    // commit off. The connection is not touched here, so connection errors first appear on the
    // first statement.
    try {
      lastErrorMessage = "";

      SqlSessionFactory sf = htSqlSessionFactory.get(db_pool_name);
      if (sf == null) {
        setLastErrorMsg(new Exception(new StringBuilder("unregistered pool=[").append(db_pool_name)
            .append("]. addDataSource to use").toString()));
        return null;
      }
      SqlSessionx ss = new SqlBatchSession(db_pool_name, sf.openSession(ExecutorType.BATCH), htDBErrorCodeMap.get(db_pool_name));
      return ss;
    } catch (Exception e) {
      setLastErrorMsg(e);
      return null;
    }
  }

  /**
   * 기본 pool id 에 등록된 mybatis SqlSessionFactory 를 얻는다.
   * 
   * @return mybatis SqlSessionFactory
   */
  public static SqlSessionFactory getSqlSessionFactory() {
    return getSqlSessionFactory(mainDBID);
  }

  /**
   * pool id 에 등록된 mybatis SqlSessionFactory 를 얻는다.
   * 
   * @param db_pool_name pool id
   * @return mybatis SqlSessionFactory
   */
  public static SqlSessionFactory getSqlSessionFactory(String db_pool_name) {
    try {
      // A lookup that clears lastErrorMessage. An unregistered id returns null without setting a
      // message. A null id throws from Hashtable, so the message is set and null is returned.
      lastErrorMessage = "";

      return htSqlSessionFactory.get(db_pool_name);
    } catch (Exception e) {
      setLastErrorMsg(e);
      return null;
    }
  }
}
