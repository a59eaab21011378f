package ISPack.ISUtil;

/**
 * The site's recovery record, kept in the site's registration data on its SMS.
 */
public class JPISRecoverSite
{
	public short m_sSiteId;					//id of the site
	public String m_strSiteName;			//name of the site
	public String m_strSiteAddress;			//address of the site's SMS
	public short m_sPortId;					//port of the site's SMS
}
