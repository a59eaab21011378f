/*
 * Checks the image server's report calls against a live Jts server and an SMS folder tree under
 * the ISPack.sms.root system property. The reports cover document counts, the audit trail, the
 * server version, the ini details and the list of block files gone from the SMS. Each test sets up
 * a home site and a volume first. It then checks both the direct server calls, which answer a
 * status code, and the thread-safe CPISReportTxn calls, which fill holder objects or throw
 * JPISException.
 */
package ISPack;

import ISPack.ISUtil.JPISException;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Reports on documents, the audit trail, the server and the SMS. */
public class ReportsTest extends ISPackTest
{
	/**
	 * Used as both ends of the report period, so a period of today..today covers just what the run
	 * itself adds or deletes.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Test
	public void theReportsCountTheDocumentsAndListWhatIsMissing() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		addDocument(volume, tiff(1));
		// A second document is added and deleted at once, so the volume still counts one document
		// while the audit trail gets one more row.
		assertEquals(1, server.JPISDeleteDoc(cabinet, addDocument(volume, tiff(2))));

		JPDBInteger count = new JPDBInteger();
		// Two documents added minus one deleted gives a count of 1.
		assertEquals(1, server.JPISGetDataReport(cabinet, volume, site, count));
		assertEquals(1, count.value);
		count = new JPDBInteger();
		assertEquals(1, server.JPISGetPeriodicDataReport(cabinet, volume, site, today, today, count));
		assertEquals(1, count.value);
		JPDBInteger rows = new JPDBInteger();
		Vector audit = new Vector();
		// The audit report for today holds three rows for the run's three document actions, with
		// the delete of document index 2 as the third.
		CPISReportTxn.FetchAuditReport_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, site, today, today, rows, audit);
		assertEquals(3, rows.value);
		assertTrue(audit.get(2).toString().contains("<Action>Delete</Action><DocIndex>2</DocIndex>"));
		JPDBInteger version = new JPDBInteger();
		CPISReportTxn.GetImageServerVersion_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, version);
		assertEquals(1, version.value);
		JPDBString ini = new JPDBString();
		CPISReportTxn.GetIniDetails_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, ini);
		// The ini text must carry the home SMS port 4000 and a VOL1 entry.
		assertTrue(ini.value.contains("Port=4000") && ini.value.contains("VOL1="));

		// Deletes a file from the volume's folder on the home SMS, so the missing-file report
		// below has exactly one file to find.
		File block = new File(System.getProperty("ISPack.sms.root"), "localhost_4000/VOL1/Docs").listFiles()[0];
		assertTrue(block.delete());
		JPDBShort missing = new JPDBShort();
		HashMap files = new HashMap();
		// The map is keyed by the missing file's name, and each value is its folder in
		// SMS:label\folder form.
		CPISReportTxn.GetMissFileList_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, site, missing, files);
		assertEquals(1, missing.value);
		assertEquals("SMS:VOL1\\Docs", files.get(block.getName()));
	}

	@Test
	public void dataReportsAnswerTheCodeOfABadVolumeOrDate() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		addDocument(volume, tiff(1));
		JPDBInteger count = new JPDBInteger();

		// Volume 0 is refused on its form with -6001, while 99, which was never created, gives
		// -5002.
		assertEquals(-6001, server.JPISGetDataReport(cabinet, (short) 0, site, count));
		assertEquals(-5002, server.JPISGetDataReport(cabinet, (short) 99, site, count));
		// A start date that cannot be a calendar date gives -5009.
		assertEquals(-5009, server.JPISGetPeriodicDataReport(cabinet, volume, site, "2024-13-45", today, count));
		// A valid period with no documents still succeeds, with count 0.
		assertEquals(1, server.JPISGetPeriodicDataReport(cabinet, volume, site, "2000-01-01", "2000-01-31", count));
		assertEquals(0, count.value);
	}

	@Test
	public void theThreadSafeReportsRefuseBadInput() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");

		// Each refused call throws JPISException, and its message names the refused input: an end
		// date that isn't a date, site 0, an unregistered site or volume, or a null server
		// address.
		assertTrue(refusal(() -> CPISReportTxn.FetchAuditReport_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, site,
				today, "yesterday", new JPDBInteger(), new Vector())).contains("Invalid date"));
		assertTrue(refusal(() -> CPISReportTxn.GetIniDetails_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, (short) 0,
				new JPDBString())).contains("Invalid SiteId"));
		assertTrue(refusal(() -> CPISReportTxn.GetIniDetails_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, (short) 99,
				new JPDBString())).contains("Site 99 is not registered"));
		assertTrue(refusal(() -> CPISReportTxn.GetMissFileList_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, (short) 99,
				site, new JPDBShort(), new HashMap())).contains("Volume 99 does not exist"));
		assertTrue(refusal(() -> CPISReportTxn.GetImageServerVersion_MT(null, null, JTS_PORT, cabinet,
				new JPDBInteger())).contains("Invalid Socket Handle"));
	}

	/**
	 * Lets the lambdas throw the checked JPISException, which Runnable cannot.
	 */
	private interface Call
	{
		void run() throws JPISException;
	}

	// The message of a thread-safe call's refusal, which always has the code -1000
	private static String refusal(Call call)
	{
		try
		{
			call.run();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
			return e.m_strMsg;
		}
		// This line runs only when the call returns normally; fail throws AssertionError, so the
		// return after it is never reached.
		fail("the call succeeded");
		return null;
	}
}
