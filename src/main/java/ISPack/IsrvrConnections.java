package ISPack;

import ISPack.ISUtil.JPISGlobal;

import Jdts.Client.JtsImgSrvr;

import NSMS.CSMSRqstr;

import java.util.Hashtable;

/**
 * The connection handles of one caller: CImageServer fills it from its current handles and
 * CImageServer.Switch puts them back. A new holder is a caller with no connection yet, so that
 * switching to it lets that caller connect.
 */
public class IsrvrConnections
{
	public CSMSRqstr handleToSMS;			//SMS of the preferred site
	public JtsImgSrvr handleToJts;			//Jts server connection
	public JPISGlobal PreferedSite = new JPISGlobal();		//client site
	public Hashtable SitesForVolumes = new Hashtable();		//sites of each volume
	public boolean JtsCloseConFlag;			//true when the library opened handleToJts and closes it

	/**
	 * Copies in every current handle, as JPISRegisterConnection left them.
	 */
	public void Initialize()
	{
		handleToSMS = CImageServer.hSMS;
		// These are the same objects as CImageServer's, not copies, so changes made to them are
		// seen through both.
		PreferedSite = CImageServer.oClientSite;
		SitesForVolumes = CImageServer.VolumeSites;
		// The Jts handle and its close flag are always taken together.
		InitializeJts();
	}

	/**
	 * Copies in the current Jts server connection and who closes it.
	 */
	public void InitializeJts()
	{
		handleToJts = CImageServer.JtsIsrvr;
		JtsCloseConFlag = CImageServer.JtsCloseConFlag;
	}
}
