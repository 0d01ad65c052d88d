/*
 * An empty package-private interface; it declares no constants, types or methods.
 */
package Telvirel.jdbc.driver;

interface ABTypes
{
}
