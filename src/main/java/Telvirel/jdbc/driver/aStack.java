package Telvirel.jdbc.driver;

/**
 * The stack of pooled connections used by ABConnectionPoolDataSource.
 */
class aStack extends java.util.Stack
{
    static final long serialVersionUID = 1L;
}
