/*
 * An empty interface: it declares no members, so implementing it adds only the type.
 */
package Telvirel.jdbc.driver;

interface cmo
{
}
