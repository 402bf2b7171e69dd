/*
 * Lists Wi-Fi security kinds, each with a display label and a flag for whether a password is
 * needed. Only NONE needs no password; UNKNOWN is shown as "Auto" and still requires one.
 */
package net.lanlatra.android.model;

public enum WifiSecurityType {

	NONE( false, "None" ),
    WEP( true, "WEP" ),
	WPA( true, "WPA" ),
	WPA2( true, "WPA2" ),
	MIXED( true, "WPA/WPA2 Mixed" ),
	UNKNOWN( true, "Auto" );

    // Enum private attributes
    private boolean passwordRequired;
    private String displayName;

	private WifiSecurityType( boolean passwordRequired, String displayName ) {
        this.passwordRequired = passwordRequired;
        this.displayName = displayName;
	}

    public String getDisplayName() {
        return( displayName );
    }

    public boolean isPasswordRequired() {
		return passwordRequired;
	}
	
}
