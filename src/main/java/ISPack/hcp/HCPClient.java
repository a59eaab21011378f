package ISPack.hcp;

/**
 * A client of one HCP namespace: the namespace and the credentials it is reached with.
 */
public class HCPClient
{
	public HCPClient(HCPCredentials oCredentials, String strNamespace)
	{
		// The credentials object is kept as passed.
		m_oCredentials = oCredentials;
		m_strNamespace = strNamespace;
	}

	public HCPCredentials m_oCredentials;	//user and secret
	public String m_strNamespace;			//HCP namespace
}
