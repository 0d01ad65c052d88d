/*
 * Keeps the driver's version, build-time and revision strings in static fields. main prints them
 * together with the major, minor and patch numbers that cm declares.
 */
package Telvirel.jdbc.driver;

//-----------------------------------------------------------------------------
// Name:    version.java
// Desc:    This class represents a Driver Name and its Version number.
//-----------------------------------------------------------------------------
public class version
{
  static String pkgVersion = "5.1.5.24";
  static String version    = " Telvirel Ver = " + pkgVersion + " for JavaVM v1.4";
  static String productTime= "Mar 29 2009 07:47:14";
  static String vs         = "$Revision: 14502 $ " + productTime.trim();
  
  /**
   * Writes one line combining the driver version text, the cm version numbers and vs.
   */
  public static void  main(String[] argv)
  {
	System.out.println( " JDBC Driver Info : " + version + ", CMP:" + cm.CM_MAJOR_VERSION+'.'+cm.CM_MINOR_VERSION+'.'+cm.CM_PATCH_VERSION + ", " + vs);
  }
};
