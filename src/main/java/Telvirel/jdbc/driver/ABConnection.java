package Telvirel.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * an implementation of {@link Connection} interface.
 *
 * Generally, this instance can be retrieved <br>
 * <ol>
 * <li>from {@link DriverManager#getConnection} <br>
 * <li>or from a {@link javax.sql.DataSource} when a connection pool is used.
 * </ol>
 *
 * Inside of this, it has the references for the following for generating new
 * instances. Because of that, it has a delegate role for the specific
 * interfaces.
 *
 * <ul>
 * <li>{@link ABStatement}
 * <li>{@link ABPreparedStatement}
 * <li>{@link ABCallableStatement}
 * </ul>
 *
 * When a pooled connection is used, this instance is registered to
 * {@link ABPooledConnection} and when the instance is to be closed, it sends
 * information notifying that the connection has been closed to the
 * {@link ABPooledConnection}. After closing this instances, it should NOT be
 * used again.
 *
 * When using xa connection, in global ({@link ABXAResource}) transaction, it
 * does the jobs that are required for the transactions.
 */
public class ABConnection implements cm,
                                     SQLStates,
                                     Connection,
                                     ABXAConsts,
                                     ABTypes {
  /** JDBC client managed channel. */
  private cmp channel;

  /** Database name. */
  private String mDBN = "JDBC";

  /**
   * {@link ABPooledConnection} instance refer to this instance. It is used to
   * inform that a connection has been closed when closing this.
   */
  private ABPooledConnection pc;

  /** properties for this instance. */
  private Properties mProp;

  /** current transaction isolation level. */
  private int mTxIsolation = 0;

  /** This holds the information if the XA link is opened. */
  private boolean isXaOpened = false;

  /** This holds the information if this instance is in global transaction. */
  private boolean isXaStarted = false;

  /**
   * CONNECT option AUTO_COMMIT false if set,
   * then autocommit mode is not manage by it.
   */
  private boolean isAutoCommit = true;

  /** This instance was closed by caller? */
  private boolean mCalledMethodClose = false;

  private ex warnings = new ex();

  /** unique id for connection. */
  private int mUID;

  /** global UID counter */
  private static int cUID = 0;

  /**
   * @param props
   *        properties for a connection property.
   * @throws SQLException
   *         It's connection failure with server.
   */
  ABConnection(Properties props) throws SQLException {
    String host = "localhost";
    String sUID = "SYS";
    String sPWD = "";
    int port = 20300;

    mProp = props;

    port = getProperty("portNumber", port);
    // Ports below 1024 are rejected before any network activity.
    ex.test(port < 1024, ES_HY024);
    mDBN = getProperty("databaseName", mDBN);
    sUID = getProperty("user", sUID);
    sPWD = getProperty("password", sPWD);
    host = getProperty("serverName", host);

    // The encoding property is always set before connect() reads it. When the caller gives none,
    // the JVM default is used.
    if(mProp.getProperty("encoding") == null)
        mProp.setProperty("encoding", getSystemEncoding());

    channel = cmp.connect(host,
                          port);
    
    // A refused login or isolation level disconnects the channel before the error is passed on.
    try {
    connect(sUID, sPWD);

    // AUTO_COMMIT is read after the login; values follow getProperty(String, boolean).
    isAutoCommit = getProperty("AUTO_COMMIT", true);

    /* Set isolation level */
    int sIsoLevel=getProperty("ISOLATION_LEVEL",
                            TRANSACTION_READ_COMMITTED);
    // The isolation level is checked after the connection is open. READ_UNCOMMITTED and NONE are
    // rejected with codes ES_HYC00 and ES_IM001.
    switch(sIsoLevel)
      {
        case TRANSACTION_REPEATABLE_READ:

        case TRANSACTION_SERIALIZABLE:

        case TRANSACTION_READ_COMMITTED:
            break;
        case TRANSACTION_READ_UNCOMMITTED:
            ex.exception(ES_HYC00);
        case TRANSACTION_NONE:
        default:
            ex.exception(ES_IM001);
      }
    // mUID is already non-zero here, so this call only clears warnings.
    connect(sUID, sPWD);
    // The level is only recorded here: the login already handed ISOLATION_LEVEL to the server.
    mTxIsolation = sIsoLevel;
    } catch (SQLException e) {
      try {
        if (channel.isConnected())
          channel.disconnect(CMP_DISCONN_FREE);
      } catch (SQLException ignored) {
        // the error of the login or level is the one to report
      }
      throw e;
    }
  }


  /**
   * locate system default encoding.
   */
  public static String getSystemEncoding()
  {
      // A writer built without a charset uses the platform default, and getEncoding reports its
      // historical name (for example "UTF8" rather than "UTF-8").
      return new java.io.OutputStreamWriter(new java.io.ByteArrayOutputStream())
          .getEncoding();
  }

  /**
   * Cancel
   * @param stmt
   *        Statement whose query to be cancel
   * @throws SQLException
   */
  void cancel(ABStatement stmt) throws SQLException
  {
    channel.cancel(stmt.getID());
  }


  /**
   * get channel instance
   *
   * @return channel instance.
   */
  final cmp chn()
  {
      return channel;
  }


  /**
   * Clear warnings from this connection.
   * @throws SQLException
   */
  public void clearWarnings() throws SQLException
  {
      warnings.clearWarnings();
  }


  /**
   * Close this connection.
   * @throws SQLException
   */
  public synchronized void close() throws SQLException {
      // mUID is 0 only before the first successful connect and after a non-pooled close, so
      // close() does nothing in those states.
      if (mUID == 0)
          return;

      /**
       * Should not released in the case of:
       * pooled connection,  isXaOpened
       */
      if( isXaOpened && pc != null ) {
          return;
      }

      mCalledMethodClose = true;

      warnings.clearWarnings();

      if ( pc == null ) {
          // The XA link is closed before the channel goes away, because xa_close still has to send
          // a request over it.
          if ( isXaOpened ) {
              xa_close(1);
          }
          this.channel.disconnect(CMP_DISCONN_FREE);

          // Resetting mUID makes a second close(), including the one from finalize, return at the
          // first check.
          mUID = 0;
      } else { /* pooled connection */
          // For a pooled connection the physical link stays open and mUID is kept. Only
          // uncommitted work is rolled back, and the pool is told the logical connection is
          // closed.
          try {
              if ( ! getAutoCommit() ) {
                  rollback();
              }
          } catch (SQLException ignored) {
              /*
               * ignored
               */
              return;
          } finally {
              // This runs in finally, so the pool gets the close event even when the rollback
              // fails and the catch returns.
              if ( pc != null )
                  pc.fireConnectionClosed();
          }
      }
  }


  /**
   * Close ResultSet.
   * @param rs
   *        ResultSet to be closed.
   * @throws SQLException
   */
  final void close(ABResultSet rs) throws SQLException
  {
    channel.close(rs);
  }

  /**
   * Commit a transaction.
   * @throws SQLException
   */
  public synchronized void commit() throws SQLException
  {
    channel.transaction(CMP_TX_COMMIT);
  }


  /**
   * Connect with user, password stored in properties.
   *
   * @throws SQLException
   *         From {@link #connect(String, String)}.
   */
  final void connect() throws SQLException {
    connect(mProp.getProperty("user"), mProp.getProperty("password"));
  }


  /**
   * Connect with user, password from parameters.
   *
   * @param uid
   * @param pwd
   * @throws SQLException
   */
  final void connect(String uid, String pwd)
      throws SQLException {
      warnings.clearWarnings();

      // Once connected (mUID != 0), further calls only clear warnings and never reconnect.
      if (mUID == 0) {
        String nls = mProp.getProperty("encoding");

        ex.test(channel == null, ES_08003);
        this.channel.connect(mDBN,
                           nls,
                           uid,
                           pwd,
                           DriverManager.getLoginTimeout(),
                           mProp);
        // The static counter starts at 0, so the first connection gets 1. This keeps 0 free to
        // mean "not connected". Connections opened at once in several threads each get their own.
        synchronized (ABConnection.class) {
          mUID = ++cUID;
        }
      }
  }


  /**
   * @return Statement
   * @throws SQLException
   */
  public synchronized Statement createStatement() throws SQLException {
 // Default statements are forward-only, read-only and hold cursors over commit.
 return createStatement(ResultSet.TYPE_FORWARD_ONLY,
                   ResultSet.CONCUR_READ_ONLY);
  }

  /**
   * @param resultSetType
   *        one of ResultSet.TYPE_FORWARD_ONLY,...
   * @param resultSetConcurrency
   *        one of ResultSet.CONCUR_READ_ONLY,...
   * @return Statement
   * @throws SQLException
   */
  public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException{
    return createStatement(resultSetType, resultSetConcurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
  }


  /**
   * @param resultSetType
   *        one of ResultSet.TYPE_FORWARD_ONLY,...
   * @param resultSetConcurrency
   *        one of ResultSet.CONCUR_READ_ONLY,...
   * @param resultSetHoldability
   *        one of HOLD_CURSORS_OVER_COMMIT,...
   * @return Statement
   * @throws SQLException
   */
  public synchronized Statement createStatement(int resultSetType,
                                  int resultSetConcurrency,
                                  int resultSetHoldability)
             throws SQLException {

    return new ABStatement(this,
                           resultSetType,
                           resultSetConcurrency,
                           resultSetHoldability);
  }

  /**
   * Direct execute with channel.
   *
   * @throws SQLException
   */
  final int exec(ABPreparedStatement stmt)
      throws SQLException {
    return channel.exec(stmt);
  }

  /**
   * execute all stages(prepare-execute-fetch)
   * @param stmt
   *        PreparedStatement
   * @throws SQLException
   */
  final int writePrepareExecuteFetchReq(ABPreparedStatement stmt)
      throws SQLException
  {
    return channel.writePrepareExecuteFetchReq(stmt);
  }


  /**
   * Direct executing with channel instance.
   *
   * @param stmt
   *        statement instance for executing.
   * @return
   *        executed result.
   * @exception SQLException
   */
  final int exec(ABStatement stmt) throws SQLException {
      return channel.exec(stmt);
  }


  /**
   *
   * @return
   *        XID structure
   * @throws XAException
   */
  final XID readXid() throws XAException
  {
    return channel.readXid();
  }

  /**
   * execute (used to execute in direct-execute stage)
   * @param aStatement
   *        statement
   * @throws SQLException
   */
  final int writeDirectExecuteFetchReq(ABStatement aStatement) throws SQLException
  {
      return channel.writeDirectExecuteAndFetchReq(aStatement);
  }


  /**
   * execute array.
   *
   * @param stmt
   */
  final int execArray(ABPreparedStatement stmt)
      throws SQLException {
    return channel.execArray(stmt);
  }


  /**
   * Fetch request.
   *
   * @param rs
   * @throws SQLException
   */
  synchronized int writeFetchRequest(ABResultSet rs)
      throws SQLException {
    return channel.writeFetchRequest(rs);
  }


  /**
   * Finalize this instance.
   *
   * @throws Throwable
   */
  protected void finalize() throws Throwable
  {
    // close() is guarded by mUID, so finalizing an already closed connection sends nothing.
    close();
    super.finalize();
  }


  /**
   * Free the Statement.
   *
   * @param stmt
   *        Statement to be freed.
   * @throws SQLException
   */
  final void free(ABStatement stmt) throws SQLException
  {
    channel.free(stmt);
  }


  /**
   * Get auto commit mode of this connection.
   * @return auto commit mode of this connection.
   */
  public synchronized boolean getAutoCommit()
  {
        // Inside a global XA transaction the connection always reports autocommit off, whatever
        // the AUTO_COMMIT setting.
        return (isAutoCommit && (isXaStarted == false));
  }


  /**
   * GetCatalog
   * @return
   */
  public String getCatalog()
  {
    // The database connected to (databaseName, also from the URL), or the one setCatalog names.
    return mDBN;
  }


  /**
   * @return encoder to be used in this connection
   */
  final ABEncoder getEncoder()
  {
    return channel.getEncoder();
  }


  /**
   *
   * @param stmt
   *        statement to retrieve explain plan for.
   * @return explain plan
   * @throws SQLException
   */
  String getExplainPlan(ABStatement stmt) throws SQLException
  {
    return channel.getExplainPlan(stmt.getID());
  }


  /**
   * return explain plan
   * @param rs
   * @return explain plan
   * @throws SQLException
   */
  String getExplainPlan(ABResultSet rs) throws SQLException
  {
    return channel.getExplainPlan(rs.getStatementID());
  }


  /**
   *
   * @return hold ability
   * @throws SQLException
   */
  public synchronized int getHoldability() throws SQLException
  {
    // Holdability is fixed; setHoldability rejects any other value.
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }


  /**
   * @return meta data
   * @throws SQLException
   */
  public synchronized DatabaseMetaData getMetaData()
      throws SQLException {
    return new ABDatabaseMetaData(this);
  }


  /**
   * retrieve boolean
   *
   * @param key
   * @param defValue
   * @return boolean properties from properties.
   */
  boolean getProperty(String key, boolean defValue) {
      String v=mProp.getProperty(key);
      if(v != null)
         defValue=(v.startsWith("1") || (v.toUpperCase()).startsWith("T") );
      return defValue;
  }


  /**
   * retrieve <strong>int</strong> value matching specified key from properties.
   *
   * @param key
   *        property key
   * @param defValue
   *        default value
   * @return <strong>int</strong> value
   */
  int getProperty(String key, int defValue)
      throws SQLException
  {
      String v=mProp.getProperty(key);
      if( v != null ) {
        try {
           // A value that is not a number keeps the default and adds warning code ES_01S02 naming the
           // key and the default used.
           defValue = Integer.parseInt(mProp.getProperty(key));
        }
        catch(NumberFormatException e) {
          warnings.warning(ES_01S02,
                           mWarmsg[3]+ key+ mWarmsg[4]+defValue);
        }
      }
      return defValue;
  }


  /**
   * retrieve value matching specified key from properties and returns
   * <strong>short</strong> type value.
   *
   * @param key
   * @param defValue
   * @return
   */
  short getProperty(String key, short defValue)
      throws SQLException
  {
      String v=mProp.getProperty(key);

      if( v != null ) {
        try {
          // Out-of-range values such as "40000" also throw NumberFormatException, so they keep the
          // default as well.
          defValue=Short.parseShort(v);
        }
        catch(NumberFormatException e) {
          warnings.warning(ES_01S02,
                           mWarmsg[3]+ key+ mWarmsg[4]+defValue);
        }
      }
      return defValue;
  }


  /**
   * retrieve value matching specified key from properties.
   *
   * @param key
   * @param defValue
   * @return value matching specific value from properties.
   */
  String getProperty(String key, String defValue) {
      String v=mProp.getProperty(key);
      if( v != null )
         defValue=v;
      return defValue;
  }

  /**
   * Returns query timeout
   * @return query timeout
   */
  int getQueryTimeout() throws SQLException
  {
    return channel.timeout();
  }

  /**
   * return timestamp for channel
   * @return
   */
  int getTimeStamp()
  {
    return channel.getTimeStamp();
  }


  /**
   *
   * @return transaction isolation level.
   */
  public int getTransactionIsolation() throws SQLException
  {
    return mTxIsolation;
  }


  /**
  *
  * @return Map
  */
  public Map getTypeMap()
      throws SQLException
  {
    // Currently Telvirel does not support this
    return new Hashtable(0);
  }


  /**
   * @return URL
   */
  String getURL() {
    return aTokenizer.getUrl(mProp);
  }


  /**
   * @return user.
   * @exception SQLException
   */
  public synchronized String getUser() throws SQLException {
    // The user from the properties given at construction, or the one setConnect logged in as.
    return mProp.getProperty("user");
  }


  /**
   * @return first SQLWarning.
   */
  public  SQLWarning getWarnings() throws SQLException
  {
    return warnings.getWarnings();
  }


  /**
   *
   * @return
   * @throws SQLException
   */
  public  synchronized boolean isClosed()
      throws SQLException
  {
    // This reflects whether close() ran, not the state of the link. A pooled connection can report
    // true while its channel is still open.
    return mCalledMethodClose;
  }


  public void resetCallClose() throws SQLException
  {
    // This clears the closed mark without touching the channel, so a handed-out pooled connection
    // reports open again.
    mCalledMethodClose = false;
  }
  /**
   * @return boolean
   * @throws SQLException
   */
  public boolean isReadOnly() throws SQLException
  {
    return false;
  }


  /**
   * Update meta data.
   *
   * @param rs
   * @throws SQLException
   */
  final void meta(ABResultSet rs) throws SQLException {
      channel.meta(rs);
  }


  /**
   * Convert JDBC escape sequence to normal SQL syntax.
   * @param sql to be changed.
   * @return SQL string in TELVIREL syntax
   */
  public String nativeSQL(String sql) throws SQLException
  {
    int         sqlLength = sql.length();
    StringBuffer altiSql      = new StringBuffer(sqlLength);
    StringBuffer tokenBuf = new StringBuffer(sqlLength);
    boolean     in_string = false;
    char        c;
    int         i;

    i = 0;
    // Leading blanks are dropped; only ' ' counts, not tabs or newlines.
    while (i < sqlLength &&
           (c = sql.charAt(i)) == ' ')
      i++;

    for(;i < sqlLength; i++) {
      c = sql.charAt(i);

      if (in_string == false)
      {
        // Text inside single quotes is copied unchanged, so braces inside string literals are
        // never treated as escapes. A doubled quote ('') closes and reopens the string, so both
        // quotes are copied.
        if (c == '\'')
        {
          altiSql.append(c);
          in_string = true;
          continue;
        }
        if (c == '{') {
          /* check token */
          tokenBuf.setLength(0);
          i++;
          while (i < sqlLength &&
                 (c = sql.charAt(i)) == ' ')
            i++;
          // The keyword is its letters, at most 4: "call", "d", "ts", "fn"... It is dropped with
          // the blank after it, and the body is kept.
          for (int j = 0; j < 4 && Character.isLetter(c); j++) {
            tokenBuf.append(c);
            i++;
            c = i < sqlLength ? sql.charAt(i) : ' ';
          }
          if (tokenBuf.toString().equalsIgnoreCase("call")) {
            altiSql.append("execute ");
          }
          if (c != ' ')
            i--;
          continue;
        } else if (c == '}') {
          // The first unquoted '}' ends the conversion, so any text after it is not copied into
          // the result.
          break; /* End of JDBC escape sequence */
        } else {
          altiSql.append(c);
        }
      }
      else
      {
        altiSql.append(c);
        if (c == '\'')
        {
          in_string = false;
        }
      }
    }
    return altiSql.toString();
  }

  /**
   * Prepare plans of a statement.
   *
   * @param stmt
   * @return boolean
   * @throws SQLException
   */
  synchronized boolean prepare(ABPreparedStatement stmt)
      throws SQLException {
    return channel.writePrepareProtocol(stmt);
  }


  /**
   * Return a CallableStatement object
   * @param sql
   * @return CallableStatement
   * @throws SQLException
   */
  public synchronized CallableStatement prepareCall(String sql)
      throws SQLException
  {
    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
                       ResultSet.CONCUR_READ_ONLY);
  }


  /**
   * Returns CallableStatement
   * @param sql
   * @param resultSetType
   * @param resultSetConcurrency
   * @return CallableStatement
   * @throws SQLException
   */
  public synchronized CallableStatement prepareCall(String sql,
                                                    int resultSetType,
                                                    int resultSetConcurrency)
             throws SQLException
  {
    return prepareCall(sql,
                       resultSetType,
                       resultSetConcurrency,
                       ResultSet.HOLD_CURSORS_OVER_COMMIT);
  }


  /**
   * Returns CallableStatement
   * @param sql
   * @param resultSetType
   * @param resultSetConcurrency
   * @param resultSetHoldability
   * @return CallableStatement
   * @throws SQLException
   */
  public synchronized CallableStatement prepareCall(String sql,
                                                    int resultSetType,
                                                    int resultSetConcurrency,
                                                    int resultSetHoldability)
             throws SQLException
  {
    return new ABCallableStatement(this,
                             sql,
                             resultSetType,
                             resultSetConcurrency,
                             resultSetHoldability);
  }


  /**
   * Returns PreparedStatement
   * @param sql
   * @return PreparedStatement
   * @throws SQLException
   */
  public synchronized PreparedStatement prepareStatement(String sql)
      throws SQLException
  {
      return prepareStatement(sql,
                              ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
  }


  /**
   * Returns PreparedStatement (NOT SUPPORT)
   * @param sql
   * @param autoGeneratedKeys
   * @return PreparedStatement
   * @throws SQLException
   */
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
                              throws SQLException
  {
    /* Not supported */
    ex.exception(ES_IM001);
    return null;
  }


  /**
   * Not support now.
   * @param sql
   * @param columnIndexes
   * @return PreparedStatement
   * @throws SQLException
   */
  public synchronized PreparedStatement prepareStatement(String sql,
                                                         int[] columnIndexes)
                                        throws SQLException
  {
    /* Not supported */
    ex.exception(ES_IM001);
    return null;
  }


  /**
   *
   * @param sql
   * @param resultSetType
   * @param resultSetConcurrency
   * @return PreparedStatement
   * @throws SQLException
   */
  public synchronized PreparedStatement prepareStatement(String sql,
                                                         int resultSetType,
                                                         int resultSetConcurrency)
                                        throws SQLException
  {
    return prepareStatement(sql,
                            resultSetType,
                            resultSetConcurrency,
                            ResultSet.HOLD_CURSORS_OVER_COMMIT);
  }


  /**
   *
   * @param sql
   * @param resultSetType
   * @param resultSetConcurrency
   * @param resultSetHoldability
   * @return PreparedStatement
   * @throws SQLException
   */
  public synchronized PreparedStatement prepareStatement(String sql,
                                                         int resultSetType,
                                                         int resultSetConcurrency,
                                                         int resultSetHoldability)
                                        throws SQLException
  {
    return new ABPreparedStatement(this,
                                   sql,
                                   resultSetType,
                                   resultSetConcurrency,
                                   resultSetHoldability);
  }


  /**
   * Not supported.
   * @param sql
   * @param columnNames
   * @return PreparedStatement
   * @throws SQLException
   */
  public synchronized PreparedStatement prepareStatement(String sql,
                                                         String[] columnNames)
                                        throws SQLException
  {
    /* Not supported */
    ex.exception(ES_IM001);
    return null;
  }


  /**
   * @param savepoint
   * @throws SQLException
   */
  public synchronized void releaseSavepoint(Savepoint savepoint)
      throws SQLException
  {
    // While the autocommit flag is true, releasing a savepoint does nothing.
    if (isAutoCommit)
    {
      return;
    }
    ((ABSavepoint)savepoint).close();
  }


  /**
   * Rollback a connection.
   *
   * @throws SQLException
   */
  public synchronized void rollback() throws SQLException {
      // This tests the stored flag, not getAutoCommit(). While the flag is true, rollback sends
      // nothing, even inside a global XA transaction.
      if (isAutoCommit)
          return;
      channel.transaction(CMP_TX_ROLLBACK);
  }


  /**
   * @param savepoint to be roll backed
   * @throws SQLException
   */
  public synchronized void rollback(Savepoint savepoint)
      throws SQLException
  {
    ((ABSavepoint)savepoint).rollback();
  }


  /**
   * Sets auto commit mode.
   *
   * @param mode
   *        auto commit mode.
   * @exception SQLException
   */
  public synchronized void setAutoCommit(boolean mode)
      throws SQLException
  {
    // The comparison uses the effective mode from getAutoCommit(), so during a global XA
    // transaction a request for true is still sent to the server.
    if (getAutoCommit() != mode)
    {
      channel.setProperty((byte) 6, mode ? TRUE : FALSE);

      /* Modify member variable if setting property success. */
      this.isAutoCommit = mode;
    }
  }

  /**
   * set the catalog.
   *
   * @param db
   *        catalog name.
   */
  public synchronized void setCatalog(String db) {
      // Only mDBN and the property change. The new name is used on the next login, not on the
      // current session.
      mDBN = db;
      mProp.setProperty("database", mDBN);
  }

  /**
   * Select a database using the user id and password.
   *
   * The connection that is previously used will be disconnected,
   * and new connection will be established with given values.
   *
   * @param user
   *        user
   * @param password
   *        password
   * @throws SQLException
   */
  public synchronized void setConnect(String user, String password)
      throws SQLException
  {
    String      nls;
    
    // Reconnection happens when the user name differs, compared without regard to case, or the
    // password differs from the one logged in with. Without a user property it always happens.
    if(user.equalsIgnoreCase(getUser()) == false ||
       password.equals(getProperty("password", "")) == false)
      {
        nls = mProp.getProperty("encoding");

        if ( isXaOpened() == false ) {
            // Without XA the existing link is dropped and the channel logs in again with the new
            // user.
            channel.disconnect(CMP_DISCONN_KEEP);
            channel.connect(mDBN,
                            nls,
                            user,
                            password,
                            channel.timeout(),
                            mProp);
        } else {
            // With XA open, the link is closed, the session disconnected, and after the new login
            // the XA link is opened again, so isXaOpened ends up as it was.
            xa_close(1);

            channel.disconnect(CMP_DISCONN_FREE);

            channel.connect(mDBN,
                            nls,
                            user,
                            password,
                            channel.timeout(),
                            mProp);

            xa_open();
        }
        mProp.setProperty("user", user);
        mProp.setProperty("password", password);
    }
  }

  public void setExplainPlan(boolean attr) throws SQLException
  {
    channel.setProperty((byte) 7, attr ? TRUE : FALSE);
  }

  /**
   * Set hold ability, but it's not yet implemented.
   * @param holdability
   * @throws SQLException
   */
  public synchronized void setHoldability(int holdability) throws SQLException
  {
    /* Not yet implemented */
    if(holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT)
      ex.exception(ES_0A000, SQLStates.mFixmsg[0]);
  }


  /**
   * Set PooledConnection instance come from DataSource which supports pooling.
   *
   * @param aPC
   *        PooledConnection instance from DataSource.
   */
  synchronized void setPooledConnection(ABPooledConnection aPC) {
    this.pc = aPC;
  }


  /**
   * Set query timeout.
   *
   * @param id
   * @param timeout
   *        Query timeout.
   */
  public synchronized void setQueryTimeout(int id, int timeout)
      throws SQLException
  {
    // The timeout is sent for the statement with the given id, not for the whole connection.
    channel.setProperty(id, (byte) 13, timeout);
  }


  public void setReadOnly(boolean b) throws SQLException
  {
    // Only read-only true is rejected; false is accepted and changes nothing.
    ex.test(b, ES_IM001, SQLStates.mFixmsg[4]);
    /* ignore*/
  }

  /**
   * set savepoint
   * @return savepoint
   * @throws SQLException
   */
  public synchronized Savepoint setSavepoint() throws SQLException
  {
    return new ABSavepoint(this, null);
  }


  /**
   * set savepoint with given name.
   * @param name
   * @return
   * @throws SQLException
   */
  public synchronized Savepoint setSavepoint(String name) throws SQLException
  {
    return new ABSavepoint(this, name);
  }



  /**
   * Set transaction isolation level
   *
   * @param aLevel
   * @exception SQLException
   */
  public synchronized void setTransactionIsolation(int aLevel)
      throws SQLException
  {
    boolean     sMode;
    Statement   st;

    // The effective autocommit mode is saved first, so it can be restored after the SET statement.
    // The statement itself runs with autocommit off.
    sMode = getAutoCommit(); /* backup autocommit mode */

    // Asking for the current level sends nothing and leaves autocommit alone.
    if (mTxIsolation != aLevel)
    {
      st = createStatement();
      if (sMode)
        setAutoCommit(false);

      try
      {
      switch (aLevel)
      {
        case TRANSACTION_READ_COMMITTED:
          st.execute("set transaction isolation level READ COMMITTED ");
          break;
        case TRANSACTION_REPEATABLE_READ:
          st.execute("set transaction isolation level REPEATABLE READ");
          break;
        case TRANSACTION_SERIALIZABLE:
          st.execute("set transaction isolation level SERIALIZABLE ");
          break;

        case TRANSACTION_READ_UNCOMMITTED:
          ex.exception(ES_HYC00);

        case TRANSACTION_NONE:
        default:
          ex.exception(ES_IM001);
      }
      // The new level is recorded only after the SET statement has run.
      mTxIsolation = aLevel;
      }
      finally
      {
        // Set or refused, the statement goes and autocommit is as it was.
        st.close();

        setAutoCommit(sMode);
      }
    }
  }


  public void setTypeMap(Map map) throws SQLException
  {
    // Currently Telvirel do not support this method.
    ex.exception(ES_IM001);
  }


  /*-------------------------------------------------*
   * XA
   *------------------------------------------------*/
  final int xa_exec_conn(Xid id, byte funcId, int rmid, long flags,
                         long aSessionID)
      throws SQLException
  {
    return channel.xa_exec_conn(id, funcId, rmid, flags, aSessionID);
  }


  final int xa_trans(Xid id, byte funcId, int rmid, long flags,
                       long aSessionID)
      throws SQLException, XAException
  {
    return channel.xa_trans(id, funcId, rmid, flags, aSessionID);
  }


  final boolean isXaOpened() {
    return isXaOpened;
  }


  final void setXaStarted(boolean status) {
    isXaStarted = status;
  }


  synchronized void xa_open() throws SQLException {
    // The resource manager id is this object's identity hash code.
    int rmid = this.hashCode();

    if ( isXaOpened ) {
        return;
    }

    // The link counts as open only when the server call returns 0. Any other result leaves it
    // closed and raises code ES_08000.
    isXaOpened =
        (xa_exec_conn(null, (byte) 1, rmid, 0L /* flags */,
                      0L /* aSessionID */) == 0);

    if ( ! isXaOpened ) {
        ex.exception(ES_08000, SQLStates.mFixmsg[6]);
    }
  }


  synchronized void xa_close(int rmid) throws SQLException {
      if ( isXaOpened == true ) {
          // The flag is cleared before the request, so the link is treated as closed even if the
          // request fails.
          isXaOpened = false;
          xa_exec_conn( null, (byte) 2, rmid,
                        4194304L, 0L /* aSessionID */ );
      }
  }

    public int getUID()
    {
        return mUID;
    }

    /* encoding of connection */
    public String getEncoding()
    {
        return mProp.getProperty("encoding");
    }

    //----------------
    // JDBC 4: not supported.
    //----------------
    public java.sql.Clob createClob() throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Blob createBlob() throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.NClob createNClob() throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.SQLXML createSQLXML() throws SQLException { ex.exception(ES_0A000); return null; }
    public boolean isValid(int timeout) throws SQLException { ex.exception(ES_0A000); return false; }
    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(msg[ES_0A000], status[ES_0A000], 0, null); }
    public void setClientInfo(Properties properties) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(msg[ES_0A000], status[ES_0A000], 0, null); }
    public String getClientInfo(String name) throws SQLException { ex.exception(ES_0A000); return null; }
    public Properties getClientInfo() throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException { ex.exception(ES_0A000); return null; }
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException { ex.exception(ES_0A000); return null; }
    public void setSchema(String schema) throws SQLException { ex.exception(ES_0A000); }
    public String getSchema() throws SQLException { ex.exception(ES_0A000); return null; }
    public void abort(java.util.concurrent.Executor executor) throws SQLException { ex.exception(ES_0A000); }
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException { ex.exception(ES_0A000); }
    public int getNetworkTimeout() throws SQLException { ex.exception(ES_0A000); return 0; }
    public Object unwrap(Class iface) throws SQLException { ex.exception(ES_0A000); return null; }
    public boolean isWrapperFor(Class iface) throws SQLException { ex.exception(ES_0A000); return false; }
}
