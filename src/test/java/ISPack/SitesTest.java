/*
 * Exercises site registration, change, listing, web-process settings and recovery against SMS
 * folders under ISPack.sms.root, each named host_port. Registering a site writes a record such as
 * Site001.Reg into its SMS folder. Recovery reads that record back from the folder at the new port
 * and stores the new address. The tests also pin down the codes for bad or unknown site arguments.
 * They also show that a site whose SMS folder cannot hold its record is left unregistered.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverSite;

import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Sites. */
public class SitesTest extends ISPackTest
{
	/**
	 * Maps a server to its SMS folder, named as host_port, for example localhost_4000.
	 */
	private File sms(String server)
	{
		return new File(System.getProperty("ISPack.sms.root"), server);
	}

	@Test
	public void aSiteIsRegisteredChangedListedAndRecovered() throws Exception
	{
		short site = registerSite("Main", (short) 4000);
		assertTrue(new File(sms("localhost_4000"), "Site001.Reg").isFile());
		JPDBShort other = new JPDBShort();
		// A second site, registered through the thread-safe call on port 4003, gets its record in
		// that port's own folder.
		CPISRegisterTxn.RegisterSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, "localhost", (short) 4003, "Other", other);
		assertTrue(new File(sms("localhost_4003"), "Site002.Reg").isFile());

		// Moves Main to port 4001 under the same name; the Vector receives the changed site rows.
		assertEquals(1, server.JPISChangeSiteProperty(cabinet, "localhost", (short) 4001, "Main", site, new Vector()));
		JPDBString address = new JPDBString();
		JPDBShort port = new JPDBShort();
		CPISReportTxn.GetSiteAttributes_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, address, port);
		assertEquals("localhost", address.value);
		assertEquals(4001, port.value);

		// Called with 1, this stores the web process host and port for the site.
		CPISRegisterTxn.WebProcessForSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, "web", (short) 8080, (short) 1,
				new JPDBString(), new JPDBShort());
		JPDBString web = new JPDBString();
		JPDBShort webPort = new JPDBShort();
		// Called with 2, this reads them back into the holders, so the null host and port 0 passed
		// here are not stored.
		CPISRegisterTxn.WebProcessForSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, null, (short) 0, (short) 2, web, webPort);
		assertEquals("web", web.value);
		assertEquals(8080, webPort.value);

		// The SMS comes back at another port with its files: the site is recovered from its record there
		assertTrue(sms("localhost_4000").renameTo(sms("localhost_4002")));
		JPDBString status = new JPDBString();
		// Recovery at 4002 answers 1 and rewrites the site's record in the moved folder with the
		// new port, as the decoded fields below show.
		assertEquals(1, server.JPISRecoverSite(cabinet, site, "localhost", (short) 4002, status));
		JPISRecoverSite record = new JPISRecoverSite();
		CPISGeneral.ConvertByteArrayToSiteInfo(Files.readAllBytes(new File(sms("localhost_4002"), "Site001.Reg").toPath()), record);
		assertEquals(site, record.m_sSiteId);
		assertEquals("Main", record.m_strSiteName);
		assertEquals("localhost", record.m_strSiteAddress);
		assertEquals(4002, record.m_sPortId);
		JPDBInteger count = new JPDBInteger();
		Vector sites = new Vector();
		// Both registered sites are listed, Main first, with its port kept as the string "4002".
		assertEquals(1, server.JPISGetSitesList(cabinet, count, sites));
		assertEquals(2, count.value);
		JPDBISAddress row = (JPDBISAddress) sites.get(0);
		assertEquals(site, row.m_nId);
		assertEquals("4002", row.m_strPort);
	}

	@Test
	public void aSiteWhoseSmsCannotKeepItsRecordIsNotRegistered() throws Exception
	{
		// A plain file takes the place of the SMS folder for port 4005, so no site record can be
		// written there.
		assertTrue(sms("localhost_4005").createNewFile());

		// The direct call answers 1117, and the thread-safe call throws with the same code.
		assertEquals(1117, server.JPISRegisterSite(cabinet, "localhost", (short) 4005, "Main", new JPDBShort()));
		try
		{
			CPISRegisterTxn.RegisterSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, "localhost", (short) 4005, "Main", new JPDBShort());
			fail("no JPISException");
		}
		catch (JPISException e)
		{
			assertEquals(1117, e.m_nError);
		}

		JPDBInteger count = new JPDBInteger();
		// Neither refused attempt left a site row behind, and registering on a working port
		// afterwards still succeeds.
		assertEquals(1, server.JPISGetSitesList(cabinet, count, new Vector()));
		assertEquals(0, count.value);
		registerSite("Main", (short) 4000);
	}

	@Test
	public void badSiteArgumentsAndUnknownSitesAreRefused() throws Exception
	{
		short site = registerSite("Main", (short) 4000);
		JPDBShort id = new JPDBShort();
		// A 36-character site name and, on the next line, a 50-character address are refused on
		// length with -6001.
		assertEquals(-6001, server.JPISRegisterSite(cabinet, "localhost", (short) 4001, "N23456789012345678901234567890123456", id));
		assertEquals(-6001, server.JPISRegisterSite(cabinet, "a2345678901234567890123456789012345678901234567890", (short) 4001, "Other", id));
		// The name "main" differs from the registered "Main" only in case, yet it is refused with
		// -5005 as a duplicate.
		assertEquals(-5005, server.JPISRegisterSite(cabinet, "localhost", (short) 4001, "main", id));
		// Site 9 was never registered, so the change is refused with -5001.
		assertEquals(-5001, server.JPISChangeSiteProperty(cabinet, "localhost", (short) 4001, "Other", (short) 9, new Vector()));
		// Site id 0 is refused on its form with -6001.
		assertEquals(-6001, server.JPISRecoverSite(cabinet, (short) 0, "localhost", (short) 4000, new JPDBString()));
		// No record of the site on the SMS at the recovery address
		assertEquals(2, server.JPISRecoverSite(cabinet, site, "localhost", (short) 4003, new JPDBString()));
	}

	@Test
	public void aChangeWithPortZeroKeepsThePort() throws Exception
	{
		short site = registerSite("Main", (short) 4000);

		Vector changed = new Vector();
		// Port 0 leaves the stored port as it was, so the returned row still shows "4000".
		assertEquals(1, server.JPISChangeSiteProperty(cabinet, "localhost", (short) 0, "Renamed", site, changed));

		JPDBISAddress row = (JPDBISAddress) changed.get(0);
		assertEquals("4000", row.m_strPort);
	}
}
