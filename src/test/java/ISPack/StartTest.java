/*
 * Checks how a caller registers with its preferred site and then unregisters. Registering opens
 * the Jts connection and the SMS handle into an IsrvrConnections holder. CImageServer.Switch
 * chooses which holder the following static server calls act on, so two callers can keep separate
 * connections and sites. The last test reads settings from an IS.ini file written into the working
 * folder.
 */
package ISPack;

import Jdts.Client.JtsConnection;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Connecting to the Jts server and to the preferred site's SMS. */
public class StartTest extends ISPackTest
{
	@Test
	public void aCallerConnectsToItsPreferredSiteAndLeaves() throws Exception
	{
		short site = registerSite("Home", (short) 4000);
		IsrvrConnections connection = new IsrvrConnections();

		// Registering fills the holder passed in with the Jts and SMS handles and the preferred
		// site.
		assertEquals(1, server.JPISRegisterConnection(cabinet, site, connection));

		assertNotNull(connection.handleToSMS);
		assertTrue(connection.handleToJts.getConnectionStatus());
		assertEquals(site, connection.PreferedSite.getClientSite());
		assertEquals(1, server.JPISUnRegisterConnection());
		assertFalse(connection.handleToJts.getConnectionStatus());
		// Once unregistered, registering again through the form without a holder is refused with
		// -6020.
		assertEquals(-6020, server.JPISRegisterConnection(cabinet, site));
	}

	@Test
	public void switchPutsBackTheConnectionsOfEachCaller() throws Exception
	{
		short first = registerSite("First", (short) 4000);
		short second = registerSite("Second", (short) 4001);
		IsrvrConnections one = new IsrvrConnections();
		// Caller one supplies no JtsConnection of its own; its handle is closed on unregistering,
		// unlike caller two's.
		new CImageServer(null, JTS_ADDRESS, JTS_PORT, one);
		assertEquals(1, server.JPISRegisterConnection(cabinet, first, one));
		// A second caller starts from a new holder, on a connection of its own
		IsrvrConnections two = new IsrvrConnections();
		// Switching first makes holder two current before its connection and registration are set
		// up.
		CImageServer.Switch(two);
		new CImageServer(new JtsConnection(), JTS_ADDRESS, JTS_PORT, two);
		assertEquals(1, server.JPISRegisterConnection(cabinet, second, two));

		// Unregistering acts only on the holder last switched to: one's site becomes -100 and its
		// connection closes, while two keeps its site.
		CImageServer.Switch(one);
		assertEquals(1, server.JPISUnRegisterConnection());
		assertEquals(-100, one.PreferedSite.getClientSite());
		assertFalse(one.handleToJts.getConnectionStatus());
		assertEquals(second, two.PreferedSite.getClientSite());
		CImageServer.Switch(two);
		assertEquals(1, server.JPISUnRegisterConnection());
		// The connection the caller gave stays open for its owner
		assertTrue(two.handleToJts.getConnectionStatus());
	}

	@Test
	public void aBadOrUnknownSiteIsRefused() throws Exception
	{
		short site = registerSite("Home", (short) 4000);

		assertEquals(-6001, server.JPISRegisterConnection(cabinet, (short) 0));
		assertEquals(-5001, server.JPISRegisterConnection(cabinet, (short) 9));
		// Unregistering with nothing registered answers -6017, and registering the same site twice
		// answers -6016.
		assertEquals(-6017, server.JPISUnRegisterConnection());
		assertEquals(1, server.JPISRegisterConnection(cabinet, site));
		assertEquals(-6016, server.JPISRegisterConnection(cabinet, site));
	}

	@Test
	public void theSettingsComeFromISiniInTheWorkingFolder() throws Exception
	{
		// The settings are read from IS.ini in the working folder, so the file is written there
		// and deleted in the finally block.
		File ini = new File("IS.ini");
		Files.write(ini.toPath(), ("<SMSRetryCount>7</SMSRetryCount><ArchiveFlag>Y</ArchiveFlag><Cabinets><Cabinet>"
				+ "<CabinetName>" + cabinet + "</CabinetName><Sites><Site><SiteId>3</SiteId><SMSIp>smshost</SMSIp>"
				+ "<SMSPort>4100</SMSPort></Site></Sites></Cabinet></Cabinets>").getBytes());
		try
		{
			// Reading SMSRetryCount sets the static SMS_NO_OF_RETRYS, which the finally block puts
			// back to 3 so later tests see the usual value.
			CImageServer.readIni("SMSRetryCount");
			assertEquals(7, CImageServer.SMS_NO_OF_RETRYS);
			assertEquals("Y", CImageServer.readIniForSMS("ArchiveFlag"));
			assertEquals("4100", CImageServer.readIniForSMS("SMSPort", 3, cabinet));
			// A site id missing from the cabinet's site list yields the empty string.
			assertEquals("", CImageServer.readIniForSMS("SMSPort", 4, cabinet));
		}
		finally
		{
			ini.delete();
			CImageServer.SMS_NO_OF_RETRYS = 3;
		}
	}
}
