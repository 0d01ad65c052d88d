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
  
  public static void  main(String[] argv)
  {
	// The left side is already a String, so 5, '.' and 4 are appended as text and print 5.4.5
	// rather than being summed.
	System.out.println( " JDBC Driver Info : " + version + ", CMP:" + 5+'.'+4+'.'+5 + ", " + vs);
  }
};
