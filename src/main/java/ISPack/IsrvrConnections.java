package ISPack;

import ISPack.ISUtil.JPISGlobal;

import Jdts.Client.JtsImgSrvr;

import NSMS.CSMSRqstr;

import java.util.Hashtable;

/**
 * The connection handles of one caller: CImageServer fills it from its current handles and
 * CImageServer.Switch puts them back.
 */
public class IsrvrConnections
{
	public CSMSRqstr handleToSMS;			//SMS of the preferred site
	public JtsImgSrvr handleToJts;			//Jts server connection
	public JPISGlobal PreferedSite;			//client site
	public Hashtable SitesForVolumes;		//sites of each volume
	public boolean JtsCloseConFlag;			//true when the library opened handleToJts and closes it

	/**
	 * Copies in every current handle, as JPISRegisterConnection left them.
	 */
	public void Initialize()
	{
		handleToSMS = CImageServer.hSMS;
		PreferedSite = CImageServer.oClientSite;
		SitesForVolumes = CImageServer.VolumeSites;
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
