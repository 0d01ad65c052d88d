package Telvirel.jdbc.driver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * A data source of plain (not pooled) connections, and the base of ABConnectionPoolDataSource.
 * Its settings are kept under the names ABConnection reads, so a copy of them is the
 * connection's properties.
 */
public class DataSource implements javax.sql.DataSource,
                                   javax.naming.Referenceable,
                                   java.io.Serializable
{
    static final long serialVersionUID = 1L;

    /** The connection properties: serverName, portNumber, databaseName, user, password... */
    protected Properties prop = new Properties();

    protected transient PrintWriter logger;

    protected String dataSourceName;

    /**
     * Takes serverName, portNumber and databaseName from the URL. What the URL does not give is
     * removed, so the connection's defaults apply rather than an earlier URL's values.
     *
     * @throws IllegalArgumentException
     *         for a malformed URL: the pool's constructors call this and throw no SQLException.
     */
    public void setUrl(String aUrl)
    {
        Properties s;
        try
        {
            s = aTokenizer.parse(aUrl);
        }
        catch (SQLException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        prop.remove("portNumber");
        prop.remove("databaseName");
        prop.putAll(s);
    }

    public String getUser()
    {
        return prop.getProperty("user");
    }

    public void setUser(String aUser)
    {
        set("user", aUser);
    }

    public String getPassword()
    {
        return prop.getProperty("password");
    }

    public void setPassword(String aPassword)
    {
        set("password", aPassword);
    }

    public String getServerName()
    {
        return prop.getProperty("serverName");
    }

    public void setServerName(String aServerName)
    {
        set("serverName", aServerName);
    }

    public String getDatabaseName()
    {
        return prop.getProperty("databaseName");
    }

    public void setDatabaseName(String aDatabaseName)
    {
        set("databaseName", aDatabaseName);
    }

    /** @return the port, or ABConnection's default 20300 when none is set. */
    public int getPortNumber()
    {
        return Integer.parseInt(prop.getProperty("portNumber", "20300"));
    }

    public void setPortNumber(int aPortNumber)
    {
        prop.setProperty("portNumber", String.valueOf(aPortNumber));
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String aDataSourceName)
    {
        dataSourceName = aDataSourceName;
    }

    public String getDescription()
    {
        return prop.getProperty("description");
    }

    public void setDescription(String aDescription)
    {
        set("description", aDescription);
    }

    /** Properties holds no null: a null setting is removed. */
    private void set(String aKey, String aValue)
    {
        if (aValue == null)
            prop.remove(aKey);
        else
            prop.setProperty(aKey, aValue);
    }

    /**
     * A reference naming the class of this object, with the connection settings that are set.
     * The description is left to subclasses: ABConnectionPoolDataSource adds its own, and a
     * second one here would make the reference hold two.
     */
    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(getClass().getName());
        String[] sNames = { "serverName", "portNumber", "databaseName", "user", "password" };

        for (int i = 0; i < sNames.length; i++)
        {
            if (prop.getProperty(sNames[i]) != null)
            {
                ref.add(new StringRefAddr(sNames[i], prop.getProperty(sNames[i])));
            }
        }
        return ref;
    }

    /**
     * A new physical connection. It gets a copy of the settings, so later changes here do not
     * reach it.
     */
    public Connection getConnection() throws SQLException
    {
        return new ABConnection((Properties) prop.clone());
    }

    public Connection getConnection(String aUser, String aPassword) throws SQLException
    {
        Properties s = (Properties) prop.clone();
        s.remove("user");
        s.remove("password");
        if (aUser != null)
            s.setProperty("user", aUser);
        if (aPassword != null)
            s.setProperty("password", aPassword);
        return new ABConnection(s);
    }

    public PrintWriter getLogWriter()
    {
        return logger;
    }

    public void setLogWriter(PrintWriter aLogger)
    {
        logger = aLogger;
    }

    /**
     * ABConnection logs in with DriverManager's login timeout, so that is the one set here.
     */
    public int getLoginTimeout()
    {
        return DriverManager.getLoginTimeout();
    }

    public void setLoginTimeout(int aSeconds)
    {
        DriverManager.setLoginTimeout(aSeconds);
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException(SQLStates.msg[SQLStates.ES_0A000], SQLStates.status[SQLStates.ES_0A000]);
    }

    //----------------
    // Not supported.
    //----------------
    public <T> T unwrap(Class<T> iface) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
}
