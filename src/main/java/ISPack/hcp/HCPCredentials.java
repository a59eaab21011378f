package ISPack.hcp;

/**
 * The user and secret of a site's HCP namespace, as the Jts server keeps them.
 */
public class HCPCredentials
{
	public HCPCredentials(String strUser, String strSecret)
	{
		m_strUser = strUser;
		m_strSecret = strSecret;
	}

	/**
	 * The secret is held as a plain String in this object.
	 */
	public String m_strUser;				//HCP user
	public String m_strSecret;				//secret of the user
}
