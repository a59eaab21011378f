/*
 * Exercises deleting and salvaging documents through the connection that ISPackTest sets up. Each
 * test registers a home site, creates a volume, adds documents, and then deletes, salvages or
 * removes them, checking the return codes. While a deleted document can still be salvaged, a size
 * query on it answers -5007. Once DeleteDocFromRemoteSite_MT has removed its copy, a read answers
 * -5004. Direct calls answer distinct negative codes, while the _MT calls answer -1000 or throw a
 * JPISException carrying -1000. After each refusal the tests ask JPISGetDocSize whether the
 * document is still there.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Deleting and salvaging documents. */
public class DeleteTest extends ISPackTest
{
	@Test
	public void aDeletedDocumentIsGoneUntilItIsSalvaged() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		// The source file is kept so that its bytes can be compared with the copy read back after
		// the salvage.
		File tiff = tiff(1);
		JPISIsIndex first = addDocument(volume, tiff);
		JPISIsIndex second = addDocument(volume, tiff(2));

		assertEquals(1, server.JPISDeleteDoc(cabinet, first));
		// -5007 is the answer for a deleted document, and the salvage that follows succeeds on it.
		assertEquals(-5007, server.JPISGetDocSize(cabinet, first, new JPDBInteger()));
		assertEquals(1, server.JPISSalvageDoc(cabinet, first));
		File copy = new File(tmp.getRoot(), "copy");
		// Reading the salvaged document into a file and comparing bytes shows that the content
		// came back along with the index entry.
		assertEquals(1, server.JPISGetDocInFile(cabinet, first, "user", copy.getPath(), new JPDBString()));
		assertArrayEquals(Files.readAllBytes(tiff.toPath()), Files.readAllBytes(copy.toPath()));

		// Deletes both documents in one call, with a count of 2 that matches the two-element
		// vector.
		assertEquals(1, server.JPISDeleteDocumentList(cabinet, 2, list(first, second)));
		assertEquals(-5007, server.JPISGetDocSize(cabinet, second, new JPDBInteger()));
		assertEquals(1, server.JPISSalvageDoc_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, second));
		// Removing the home site's copy goes further than a delete: the document then reads as
		// unknown (-5004) rather than as deleted.
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, second, site);
		assertEquals(-5004, server.JPISGetDocInFile(cabinet, second, "user", copy.getPath(), new JPDBString()));
		// first was deleted again by the list call, so the _MT salvage succeeds on it, and the _MT
		// delete then brings -5007 back.
		assertEquals(1, server.JPISSalvageDoc_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, first));
		assertEquals(1, server.JPISDeleteDoc_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, first));
		assertEquals(-5007, server.JPISGetDocSize(cabinet, first, new JPDBInteger()));
	}

	@Test
	public void deletingAnUnknownDocumentAnswersItsCode() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		JPISIsIndex doc = addDocument(volume, tiff(1));

		// A null index is refused as an argument error.
		assertEquals(-6001, server.JPISDeleteDoc(cabinet, null));
		// Only one document was added, so number 99 names nothing in the volume.
		assertEquals(-5004, server.JPISDeleteDoc(cabinet, index(volume, 99)));
		// The _MT calls answer every failure as -1000
		assertEquals(-1000, server.JPISDeleteDoc_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, index(volume, 99)));
		// Neither refused call touched the document that exists.
		assertEquals(1, server.JPISGetDocSize(cabinet, doc, new JPDBInteger()));
	}

	@Test
	public void salvagingALiveDocumentIsRefused() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		JPISIsIndex doc = addDocument(volume, tiff(1));

		// Salvage only applies to deleted documents, so for a live one the direct call answers
		// -5009.
		assertEquals(-5009, server.JPISSalvageDoc(cabinet, doc));
		assertEquals(-1000, server.JPISSalvageDoc_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, doc));
		assertEquals(1, server.JPISGetDocSize(cabinet, doc, new JPDBInteger()));
	}

	@Test
	public void aDocumentListIsCheckedAgainstItsCount() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		JPISIsIndex doc = addDocument(volume, tiff(1));

		// A null list is refused, and so is a count of 2 over a one-element vector; the size check
		// below shows that the second refusal deleted nothing.
		assertEquals(-6001, server.JPISDeleteDocumentList(cabinet, 0, null));
		assertEquals(-6001, server.JPISDeleteDocumentList(cabinet, 2, list(doc)));
		assertEquals(1, server.JPISGetDocSize(cabinet, doc, new JPDBInteger()));
		// An unknown document is reported after the others are deleted
		assertEquals(-5004, server.JPISDeleteDocumentList(cabinet, 2, list(index(volume, 99), doc)));
		// doc, the second entry, was deleted even though the first entry failed.
		assertEquals(-5007, server.JPISGetDocSize(cabinet, doc, new JPDBInteger()));
	}

	@Test
	public void deletingFromASiteWithoutACopyIsRefused() throws Exception
	{
		short home = registerHomeSite();
		short other = registerSite("Other", (short) 4001);
		JPISIsIndex doc = addDocument(createVolume(home, "Docs"), tiff(1));

		// Site 0 is refused as an invalid id, and the registered Other site is refused because the
		// document was only added at home.
		assertTrue(refusal(doc, (short) 0).contains("Invalid SiteId"));
		assertTrue(refusal(doc, other).contains("no copy on site " + other));
		assertEquals(1, server.JPISGetDocSize(cabinet, doc, new JPDBInteger()));
	}

	@Test
	public void deletingWithoutAPreferredSiteIsRefused() throws Exception
	{
		JPISIsIndex doc = addDocument(createVolume(registerHomeSite(), "Docs"), tiff(1));
		// Reconnecting without JPISRegisterConnection leaves the server with no preferred site,
		// and both delete and salvage then answer -6013.
		assertEquals(1, server.JPISUnRegisterConnection());
		server = new CImageServer(null, JTS_ADDRESS, JTS_PORT);

		assertEquals(-6013, server.JPISDeleteDoc(cabinet, doc));
		assertEquals(-6013, server.JPISSalvageDoc(cabinet, doc));
		assertEquals(1, server.JPISGetDocSize(cabinet, doc, new JPDBInteger()));
	}

	// The message of DeleteDocFromRemoteSite_MT's refusal, which always has the code -1000
	private String refusal(JPISIsIndex doc, short site)
	{
		try
		{
			// A normal return means the copy was deleted, which the test treats as a failure.
			CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, doc, site);
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
			return e.m_strMsg;
		}
		fail("DeleteDocFromRemoteSite_MT deleted from site " + site);
		// Only here because the method must return a value, since fail always throws.
		return null;
	}

	/**
	 * Builds an index to any document number in a volume, used to name documents that were never
	 * added.
	 */
	private static JPISIsIndex index(short volume, int doc)
	{
		JPISIsIndex index = new JPISIsIndex();
		index.m_sVolumeId = volume;
		index.m_nDocIndex = doc;
		return index;
	}

	/**
	 * Packs the indexes into the raw Vector that JPISDeleteDocumentList takes.
	 */
	private static Vector list(JPISIsIndex... docs)
	{
		Vector list = new Vector();
		for (JPISIsIndex doc : docs)
			list.add(doc);
		return list;
	}
}
