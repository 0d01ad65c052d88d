/*
 * Answers java.sql.DatabaseMetaData for an ABConnection. Each catalog method builds a SELECT over
 * an INFORMATION_SCHEMA view whose columns are renamed to the JDBC names, and lets where() collect
 * one condition and one bound string per non-null argument. It then hands both to query(), which
 * wraps the SELECT as table M, appends the conditions and an ORDER BY, binds the strings in order
 * and runs the result on the same connection. The type codes in getColumns come from a CASE built
 * once at class load from two parallel arrays. The remaining methods return fixed answers or the
 * connection's own values, or call ex.exception with ES_0A000.
 */
package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * What the driver knows of itself and its connection, and the tables, columns, primary keys
 * and schemas of the database, read by SQL from the standard INFORMATION_SCHEMA views.
 */
class ABDatabaseMetaData implements java.sql.DatabaseMetaData
{
    /**
     * The connection being described, returned by getConnection, and the one every metadata query
     * is prepared on.
     */
    private final ABConnection mConn;

    ABDatabaseMetaData(ABConnection aConn)
    {
        mConn = aConn;
    }

    /** The LIKE of search patterns, with the escape getSearchStringEscape reports. */
    private static final String LIKE = " LIKE ? ESCAPE '\\'";

    /** INFORMATION_SCHEMA.COLUMNS.DATA_TYPE names, standard and short, with their JDBC types. */
    private static final String[] TYPE_NAMES = {
        "CHARACTER", "CHAR", "CHARACTER VARYING", "VARCHAR", "CHARACTER LARGE OBJECT", "CLOB",
        "BINARY", "BINARY VARYING", "VARBINARY", "BINARY LARGE OBJECT", "BLOB",
        "BIT", "BIT VARYING", "VARBIT", "BOOLEAN", "TINYINT", "SMALLINT", "INTEGER", "BIGINT",
        "NUMERIC", "DECIMAL", "FLOAT", "REAL", "DOUBLE PRECISION", "DOUBLE",
        "DATE", "TIME", "TIMESTAMP", "TIME WITH TIME ZONE", "TIMESTAMP WITH TIME ZONE" };
    /**
     * Parallel to TYPE_NAMES: entry i is the code for name i, so both arrays hold 30 entries. A
     * name added to one array needs its code at the same position in the other. Several names
     * share a code; for example, CHARACTER and CHAR both give Types.CHAR.
     */
    private static final int[] TYPE_CODES = {
        Types.CHAR, Types.CHAR, Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.CLOB,
        Types.BINARY, Types.VARBINARY, Types.VARBINARY, Types.BLOB, Types.BLOB,
        Types.BIT, Types.BIT, Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT,
        Types.INTEGER, Types.BIGINT,
        Types.NUMERIC, Types.DECIMAL, Types.FLOAT, Types.REAL, Types.DOUBLE, Types.DOUBLE,
        Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE,
        Types.TIMESTAMP_WITH_TIMEZONE };

    /** The CASE giving DATA_TYPE from the names above; any other name is OTHER. */
    private static final String DATA_TYPE;
    /**
     * Runs once at class load, so DATA_TYPE is complete before any getColumns call.
     */
    static
    {
        StringBuffer s = new StringBuffer("CASE DATA_TYPE");
        for (int i = 0; i < TYPE_NAMES.length; i++)
        {
            // Each pair adds one branch. With Types.INTEGER being 4, the INTEGER entry yields "
            // WHEN 'INTEGER' THEN 4".
            s.append(" WHEN '").append(TYPE_NAMES[i]).append("' THEN ").append(TYPE_CODES[i]);
        }
        // Any DATA_TYPE not listed maps to Types.OTHER, 1111. The whole text reads CASE DATA_TYPE
        // WHEN 'CHARACTER' THEN 1 ... ELSE 1111 END.
        DATA_TYPE = s.append(" ELSE ").append(Types.OTHER).append(" END").toString();
    }

    /**
     * A typed null fills each JDBC column that the views do not supply. The cast gives such a
     * column a declared type rather than a bare NULL.
     */
    private static final String NULL_NAME = "CAST(NULL AS VARCHAR(128))";
    /**
     * The integer counterpart, used for numeric JDBC columns with no source, such as BUFFER_LENGTH
     * and SOURCE_DATA_TYPE.
     */
    private static final String NULL_INT = "CAST(NULL AS INTEGER)";

    /**
     * Runs a query over the JDBC-named columns of aSelect (as table M), narrowed by aWhere. The
     * values of its parameters are bound, never put into the SQL.
     */
    private ResultSet query(String aSelect, StringBuffer aWhere, ArrayList<String> aValues,
                            String aOrder) throws SQLException
    {
        // aWhere and aOrder refer to the aliases of the wrapped SELECT. That is why the conditions
        // say TABLE_CAT and TABLE_SCHEM rather than the view's TABLE_CATALOG and TABLE_SCHEMA.
        // aWhere is either empty or starts with its own space and WHERE, so plain concatenation
        // forms valid SQL.
        PreparedStatement s = mConn.prepareStatement("SELECT * FROM (" + aSelect + ") M"
                                                     + aWhere + " ORDER BY " + aOrder);
        // Values are bound 1-based in list order, which must match the order of the question marks
        // in aWhere. where() and the types loop in getTables keep the two in step by appending
        // marker and value together.
        for (int i = 0; i < aValues.size(); i++)
        {
            s.setString(i + 1, aValues.get(i));
        }
        // The result set is returned open; its rows are what the caller reads as the metadata.
        return s.executeQuery();
    }

    /**
     * Adds a condition with one parameter to aWhere, unless the value is null, which per JDBC
     * means the search is not narrowed by it.
     *
     * @param aCondition
     *        "COLUMN = ?" for a name, "COLUMN" + LIKE for a pattern.
     */
    private static void where(StringBuffer aWhere, ArrayList<String> aValues, String aCondition,
                              String aValue)
    {
        if (aValue != null)
        {
            // The first condition opens the WHERE, and each later one is joined with AND. For
            // example, catalog null, schema pattern APP and table pattern T% give " WHERE
            // TABLE_SCHEM LIKE ? ESCAPE '\' AND TABLE_NAME LIKE ? ESCAPE '\'" with the values APP
            // and T%.
            aWhere.append(aWhere.length() == 0 ? " WHERE " : " AND ").append(aCondition);
            // Added together with the condition, so the value list and the markers stay the same
            // length and order.
            aValues.add(aValue);
        }
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
                               String[] types) throws SQLException
    {
        // Each call starts from an empty condition and value list, so nothing carries over between
        // calls.
        StringBuffer sWhere = new StringBuffer();
        ArrayList<String> sValues = new ArrayList<String>();

        where(sWhere, sValues, "TABLE_CAT = ?", catalog);
        where(sWhere, sValues, "TABLE_SCHEM" + LIKE, schemaPattern);
        where(sWhere, sValues, "TABLE_NAME" + LIKE, tableNamePattern);
        if (types != null)
        {
            // TABLE_TYPE IN ('', ?, ?), a parameter per type. The '' keeps the list valid for an
            // empty array, which matches no table.
            sWhere.append(sWhere.length() == 0 ? " WHERE " : " AND ").append("TABLE_TYPE IN (''");
            // For types {"TABLE", "VIEW"}, the text becomes TABLE_TYPE IN ('', ?, ?), and TABLE
            // and VIEW are appended to the values after any earlier ones.
            for (int i = 0; i < types.length; i++)
            {
                sWhere.append(", ?");
                sValues.add(types[i]);
            }
            sWhere.append(")");
        }
        // BASE TABLE, the view's name for an ordinary table, is reported as TABLE. The types
        // filter runs on this renamed column, so callers pass TABLE, while other kinds such as
        // VIEW keep their own name. Rows come ordered by type, catalog, schema and name.
        return query("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM,"
                     + " TABLE_NAME, CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE'"
                     + " ELSE TABLE_TYPE END AS TABLE_TYPE, " + NULL_NAME + " AS REMARKS, "
                     + NULL_NAME + " AS TYPE_CAT, " + NULL_NAME + " AS TYPE_SCHEM, "
                     + NULL_NAME + " AS TYPE_NAME, " + NULL_NAME + " AS SELF_REFERENCING_COL_NAME, "
                     + NULL_NAME + " AS REF_GENERATION FROM INFORMATION_SCHEMA.TABLES",
                     sWhere, sValues, "TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");
    }

    /**
     * Each of the four arguments may be null to leave that field unfiltered. The last three are
     * LIKE patterns with backslash as the escape, so APP\_X matches only APP_X and not APPAX,
     * while % and an unescaped _ stay wildcards.
     */
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                                String columnNamePattern) throws SQLException
    {
        StringBuffer sWhere = new StringBuffer();
        ArrayList<String> sValues = new ArrayList<String>();

        where(sWhere, sValues, "TABLE_CAT = ?", catalog);
        where(sWhere, sValues, "TABLE_SCHEM" + LIKE, schemaPattern);
        where(sWhere, sValues, "TABLE_NAME" + LIKE, tableNamePattern);
        where(sWhere, sValues, "COLUMN_NAME" + LIKE, columnNamePattern);
        // DATA_TYPE is the CASE built at class load and TYPE_NAME keeps the view's name, so an
        // INTEGER column reports 4 and INTEGER. COLUMN_SIZE takes the character length when there
        // is one and the numeric precision otherwise, so VARCHAR(40) gives 40. NULLABLE turns
        // IS_NULLABLE YES into columnNullable, 1, and anything else into columnNoNulls, 0.
        // IS_AUTOINCREMENT and IS_GENERATEDCOLUMN are empty strings, and rows follow
        // ORDINAL_POSITION within each table.
        return query("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM,"
                     + " TABLE_NAME, COLUMN_NAME, " + DATA_TYPE + " AS DATA_TYPE,"
                     + " DATA_TYPE AS TYPE_NAME,"
                     + " COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) AS COLUMN_SIZE, "
                     + NULL_INT + " AS BUFFER_LENGTH, NUMERIC_SCALE AS DECIMAL_DIGITS,"
                     + " NUMERIC_PRECISION_RADIX AS NUM_PREC_RADIX,"
                     + " CASE IS_NULLABLE WHEN 'YES' THEN " + columnNullable
                     + " ELSE " + columnNoNulls + " END AS NULLABLE, "
                     + NULL_NAME + " AS REMARKS, COLUMN_DEFAULT AS COLUMN_DEF, "
                     + NULL_INT + " AS SQL_DATA_TYPE, " + NULL_INT + " AS SQL_DATETIME_SUB,"
                     + " CHARACTER_OCTET_LENGTH AS CHAR_OCTET_LENGTH, ORDINAL_POSITION,"
                     + " IS_NULLABLE, " + NULL_NAME + " AS SCOPE_CATALOG, "
                     + NULL_NAME + " AS SCOPE_SCHEMA, " + NULL_NAME + " AS SCOPE_TABLE, "
                     + NULL_INT + " AS SOURCE_DATA_TYPE,"
                     + " '' AS IS_AUTOINCREMENT, '' AS IS_GENERATEDCOLUMN"
                     + " FROM INFORMATION_SCHEMA.COLUMNS",
                     sWhere, sValues, "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
    }

    /**
     * Unlike the other searches, schema and table are compared with = because these arguments are
     * names, not patterns. A null still leaves that field open.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
        throws SQLException
    {
        StringBuffer sWhere = new StringBuffer();
        ArrayList<String> sValues = new ArrayList<String>();

        where(sWhere, sValues, "TABLE_CAT = ?", catalog);
        where(sWhere, sValues, "TABLE_SCHEM = ?", schema);
        where(sWhere, sValues, "TABLE_NAME = ?", table);
        // The inner WHERE keeps only PRIMARY KEY constraints, and the join brings each of their
        // columns with its ordinal as KEY_SEQ, so a two-column key yields rows with KEY_SEQ 1 and
        // 2. The outer conditions then filter on the aliases, and rows come sorted by column name
        // rather than by KEY_SEQ.
        return query("SELECT K.TABLE_CATALOG AS TABLE_CAT, K.TABLE_SCHEMA AS TABLE_SCHEM,"
                     + " K.TABLE_NAME, K.COLUMN_NAME, K.ORDINAL_POSITION AS KEY_SEQ,"
                     + " K.CONSTRAINT_NAME AS PK_NAME"
                     + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                     + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
                     + " ON K.CONSTRAINT_CATALOG = C.CONSTRAINT_CATALOG"
                     + " AND K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA"
                     + " AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME"
                     + " WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY'",
                     sWhere, sValues, "COLUMN_NAME");
    }

    public ResultSet getSchemas() throws SQLException
    {
        // Both arguments are null, so every schema of every catalog is listed.
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        StringBuffer sWhere = new StringBuffer();
        ArrayList<String> sValues = new ArrayList<String>();

        where(sWhere, sValues, "TABLE_CATALOG = ?", catalog);
        where(sWhere, sValues, "TABLE_SCHEM" + LIKE, schemaPattern);
        // The catalog condition says TABLE_CATALOG because that is this SELECT's alias for
        // CATALOG_NAME. Schema names come from SCHEMA_NAME, aliased to TABLE_SCHEM, which the
        // pattern matches.
        return query("SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG"
                     + " FROM INFORMATION_SCHEMA.SCHEMATA",
                     sWhere, sValues, "TABLE_CATALOG, TABLE_SCHEM");
    }

    public ResultSet getCatalogs() throws SQLException
    {
        // There are no conditions: an empty StringBuffer adds no WHERE and an empty list binds
        // nothing. DISTINCT gives one row per catalog, however many schemas it holds.
        return query("SELECT DISTINCT CATALOG_NAME AS TABLE_CAT FROM INFORMATION_SCHEMA.SCHEMATA",
                     new StringBuffer(), new ArrayList<String>(), "TABLE_CAT");
    }

    public ResultSet getTableTypes() throws SQLException
    {
        // Uses the same BASE TABLE to TABLE renaming as getTables, so the values listed here are
        // the ones the types array of getTables matches. DISTINCT leaves one row per kind.
        return query("SELECT DISTINCT CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE'"
                     + " ELSE TABLE_TYPE END AS TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES",
                     new StringBuffer(), new ArrayList<String>(), "TABLE_TYPE");
    }

    //----------------
    // The driver and its connection.
    //----------------
    public String getURL() { return mConn.getURL(); }
    public String getUserName() throws SQLException { return mConn.getUser(); }
    public Connection getConnection() { return mConn; }
    public boolean isReadOnly() throws SQLException { return mConn.isReadOnly(); }
    /**
     * The product name is a fixed string; the product version is not offered, as the group of
     * methods below shows.
     */
    public String getDatabaseProductName() { return "Telvirel"; }
    public String getDriverName() { return "Telvirel JDBC Driver"; }
    public String getDriverVersion() { return version.pkgVersion; }
    /**
     * The major and minor numbers take parts 0 and 1 from ABDriver.versionPart.
     */
    public int getDriverMajorVersion() { return ABDriver.versionPart(0); }
    public int getDriverMinorVersion() { return ABDriver.versionPart(1); }
    /**
     * Reports JDBC 4.0.
     */
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 0; }

    /** The quote ABSavepoint puts around its names. */
    public String getIdentifierQuoteString() { return "\""; }
    /** The escape of the LIKE this class writes for search patterns. */
    public String getSearchStringEscape() { return "\\"; }

    //----------------
    // What ABConnection and ABStatement accept.
    //----------------
    public boolean supportsTransactions() { return true; }
    /**
     * Read committed is the level reported as the default.
     */
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_COMMITTED; }
    /**
     * Only these three levels answer true; TRANSACTION_READ_UNCOMMITTED and TRANSACTION_NONE give
     * false.
     */
    public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE; }
    /**
     * Forward-only and scroll-insensitive are accepted, while TYPE_SCROLL_SENSITIVE gives false.
     */
    public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE; }
    /**
     * A pair is accepted only when its type is and its concurrency is read-only, so
     * CONCUR_UPDATABLE gives false for every type.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
    /**
     * Only HOLD_CURSORS_OVER_COMMIT, which is also the reported default, is accepted.
     */
    public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean supportsOpenCursorsAcrossCommit() { return true; }
    public boolean supportsSavepoints() { return true; }
    public boolean supportsBatchUpdates() { return true; }
    /**
     * Procedures are called through ABCallableStatement and its execute form.
     */
    public boolean supportsStoredProcedures() { return true; }
    /**
     * Generated keys, named parameters and multiple result sets are answered false rather than
     * routed to ES_0A000.
     */
    public boolean supportsGetGeneratedKeys() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsMultipleResultSets() { return false; }

    //----------------
    // Not supported.
    //----------------
    public boolean allProceduresAreCallable() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    /**
     * From here down, each method calls ex.exception with ES_0A000, the standard SQLSTATE for a
     * feature not supported. The constant after the call only gives the method a return value of
     * its type.
     */
    public boolean allTablesAreSelectable() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean nullsAreSortedHigh() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean nullsAreSortedLow() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    /**
     * The product version is in this group, even though the product name above has a fixed answer.
     */
    public String getDatabaseProductVersion() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean usesLocalFiles() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean usesLocalFilePerTable() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public String getSQLKeywords() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getNumericFunctions() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getStringFunctions() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getSystemFunctions() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getTimeDateFunctions() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getExtraNameCharacters() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsColumnAliasing() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsConvert() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsGroupBy() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsMultipleTransactions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsNonNullableColumns() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsOuterJoins() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsFullOuterJoins() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public String getSchemaTerm() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getProcedureTerm() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public String getCatalogTerm() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean isCatalogAtStart() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public String getCatalogSeparator() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsPositionedDelete() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsPositionedUpdate() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSelectForUpdate() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsUnion() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsUnionAll() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public int getMaxBinaryLiteralLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxCharLiteralLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxColumnNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxColumnsInIndex() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxColumnsInSelect() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxColumnsInTable() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxConnections() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxCursorNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxIndexLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxSchemaNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxProcedureNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxCatalogNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxRowSize() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public int getMaxStatementLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxStatements() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxTableNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxTablesInSelect() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getMaxUserNameLength() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    /**
     * Foreign keys, whether imported, exported or cross-referenced, are not listed; primary key
     * columns come only from getPrimaryKeys.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    /**
     * No type table is offered. The JDBC codes that column types map to are those in TYPE_CODES.
     */
    public ResultSet getTypeInfo() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean updatesAreDetected(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean deletesAreDetected(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean insertsAreDetected(int type) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean supportsMultipleOpenResults() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public int getDatabaseMajorVersion() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getDatabaseMinorVersion() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public int getSQLStateType() throws SQLException { ex.exception(SQLStates.ES_0A000); return 0; }
    public boolean locatorsUpdateCopy() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean supportsStatementPooling() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    public ResultSet getClientInfoProperties() throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    /**
     * Functions and their columns are not listed, and neither are procedures above.
     */
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
    /**
     * The java.sql.Wrapper methods go the same way as the rest of this group.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { ex.exception(SQLStates.ES_0A000); return null; }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { ex.exception(SQLStates.ES_0A000); return false; }
}
