/*
 * An empty package-private interface; implementing it brings in no members.
 */
package Telvirel.jdbc.driver;

interface ABXAConsts
{
}
