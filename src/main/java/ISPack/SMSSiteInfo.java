package ISPack;

/**
 * The SMS address and port that IS.ini gives for one site of a cabinet.
 */
public class SMSSiteInfo
{
	public SMSSiteInfo(String SMSIp, String SMSPort)
	{
		SMSIPAddress = SMSIp;
		// Kept as text, and "" cannot be read as a port number.
		Port = SMSPort;
	}

	public String SMSIPAddress;				//SMS address, "" when not set
	public String Port;						//SMS port as written, "" when not set
}
