package Telvirel.jdbc.driver;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The columns (or parameters) of a statement as a list of BindMeta: slot 0 is reserved, the
 * columns stand at their numbers from 1. Each BindMeta holds the values of the rows in hand.
 */
class ABResultSetMetaData extends ArrayList implements ResultSetMetaData, SQLStates
{
    static final long serialVersionUID = 1L;

    /** The statement the columns belong to. */
    ABStatement mStatement;

    /** The current row among those in hand. */
    int mCurrentPos;

    /** The number of rows in hand. */
    int mCurrentSize;

    /** Whether the values are ready to be sent. */
    boolean mExecuteReady;

    /** Whether some bind info must be sent again. */
    boolean mChangedBindInfo;

    /** LOBs to upload after execution, keyed by "row:column". */
    HashMap mLobUpdater = new HashMap();

    ABResultSetMetaData(ABStatement aStatement)
    {
        super(2);
        mStatement = aStatement;
        add(null);
    }

    final int getStmtID()
    {
        return mStatement.getID();
    }

    /** Puts a column at its number, replacing one already there. */
    final void addMetaColumn(BindMeta aColumn)
    {
        int no = aColumn.getId();
        while (size() <= no)
            add(null);
        set(no, aColumn);
    }

    final void allocAndAddMetaColumn(BindMeta aColumn)
    {
        aColumn.setEncoder(mStatement.getEncoder());
        addMetaColumn(aColumn);
    }

    final BindMeta getMetaColumn(int aColumn) throws SQLException
    {
        ex.test(aColumn < 1 || aColumn >= size() || get(aColumn) == null, ES_07009);
        return (BindMeta) get(aColumn);
    }

    /** Drops the rows in hand and keeps the columns. */
    void clearArray() throws SQLException
    {
        for (int i = 1; i < size(); i++)
            getMetaColumn(i).reAlloc();
        mCurrentPos = 0;
        mCurrentSize = 0;
        mLobUpdater.clear();
    }

    /* ------------------------------------------------
     *  java.sql.ResultSetMetaData
     * ----------------------------------------------*/

    public int getColumnCount() throws SQLException
    {
        return size() - 1;
    }

    public boolean isAutoIncrement(int column) throws SQLException
    {
        getMetaColumn(column);
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        return getMetaColumn(column).getClassName().equals("java.lang.String");
    }

    public boolean isSearchable(int column) throws SQLException
    {
        getMetaColumn(column);
        return true;
    }

    public boolean isCurrency(int column) throws SQLException
    {
        getMetaColumn(column);
        return false;
    }

    public int isNullable(int column) throws SQLException
    {
        return getMetaColumn(column).isNullable();
    }

    public boolean isSigned(int column) throws SQLException
    {
        switch (getMetaColumn(column).getDataType())
        {
        case -5: case 2: case 4: case 5: case 6: case 7: case 8: case 10002:
            return true;
        default:
            return false;
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
        return getMetaColumn(column).getDisplaySize();
    }

    public String getColumnLabel(int column) throws SQLException
    {
        return getMetaColumn(column).getLabel();
    }

    public String getColumnName(int column) throws SQLException
    {
        return getMetaColumn(column).getName();
    }

    public String getSchemaName(int column) throws SQLException
    {
        getMetaColumn(column);
        return "";
    }

    public int getPrecision(int column) throws SQLException
    {
        return getMetaColumn(column).getPrecision();
    }

    public int getScale(int column) throws SQLException
    {
        return getMetaColumn(column).getScale();
    }

    public String getTableName(int column) throws SQLException
    {
        return getMetaColumn(column).getTableName();
    }

    public String getCatalogName(int column) throws SQLException
    {
        getMetaColumn(column);
        return "";
    }

    public int getColumnType(int column) throws SQLException
    {
        return getMetaColumn(column).getType();
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        return getMetaColumn(column).getTypeName();
    }

    public boolean isReadOnly(int column) throws SQLException
    {
        return !getMetaColumn(column).isWritable();
    }

    public boolean isWritable(int column) throws SQLException
    {
        return getMetaColumn(column).isWritable();
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        getMetaColumn(column);
        return false;
    }

    public String getColumnClassName(int column) throws SQLException
    {
        return getMetaColumn(column).getClassName();
    }

    public Object unwrap(Class iface) throws SQLException { ex.exception(ES_0A000); return null; }
    public boolean isWrapperFor(Class iface) throws SQLException { ex.exception(ES_0A000); return false; }
}
