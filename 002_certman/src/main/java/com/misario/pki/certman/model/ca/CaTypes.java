/*
 * Defines integer CA type codes and maps each code to a display name, which
 * CertAuthority.setCaType stores as caTypeName.
 */
package com.misario.pki.certman.model.ca;

public class CaTypes {

	public static final int CA_LOCAL = 0;
	public static final int CA_MICROSOFT = 1;
	public static final int CA_DIGICERT = 2;
	public static final int CA_EJBCA = 3;

	public static String getNameFromId(int idNum) {
		switch (idNum) {
			case CA_LOCAL: {
				return "Local";
			}
			case CA_MICROSOFT: {
				return "Microsoft";
			}
			case CA_DIGICERT: {
				return "DigiCert";
			}
			case CA_EJBCA: {
				return "EJBCA";
			}
		}
		// Any code outside 0 to 3, such as 7, falls through to here.
		return "Unknown";
	}
}
