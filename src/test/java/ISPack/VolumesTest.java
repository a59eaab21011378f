/*
 * Tests the image server's volume calls end to end. Creating a volume writes its first block file
 * under its default path on the home SMS. Renaming, changing the default path, listing,
 * attributes, SMS labels and deletion are checked against both the Jts records and those files.
 * Other tests show the codes for bad arguments and unknown volumes, and that a volume or path
 * whose block cannot be written is not kept. The last test shows that a volume created with the
 * encryption flag gets a generated AES key, which the Jts server stores with the volume.
 */
package ISPack;

import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.SMSVolumeInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Volumes. */
public class VolumesTest extends ISPackTest
{
	/**
	 * Resolves a path under the home site's SMS folder, localhost_4000.
	 */
	private File home(String path)
	{
		return new File(System.getProperty("ISPack.sms.root"), "localhost_4000/" + path);
	}

	@Test
	public void aVolumeIsCreatedRenamedMovedListedAndDeleted() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		// The volume's first block file lies in VOL1/Docs of the home SMS folder, matching its
		// default path SMS:VOL1\Docs.
		File block = home("VOL1/Docs/PN001000.001");
		assertTrue(block.isFile());

		JPDBShort id = new JPDBShort();
		assertEquals(1, server.JPISGetVolumeIdFromName(cabinet, "Docs", id));
		assertEquals(volume, id.value);
		// The rename is also written into the existing block's header, which is read back below.
		assertEquals(1, server.JPISRenameVolume(cabinet, volume, "Papers"));
		// Changing the default path writes a new block under the new path, as the 1117 refusal in
		// a later test shows; the old block stays in VOL1/Docs.
		assertEquals(1, server.JPISChangeDefVolumePath(cabinet, volume, site, "SMS:VOL2\\Papers"));
		JPDBShort homeSite = new JPDBShort();
		JPDBString siteName = new JPDBString();
		JPDBString name = new JPDBString();
		JPDBShort blockSize = new JPDBShort();
		JPDBChar type = new JPDBChar();
		JPDBString path = new JPDBString();
		assertEquals(1, server.JPISGetVolumeAttributes(cabinet, volume, homeSite, siteName, name, blockSize, type, path));
		assertEquals(site, homeSite.value);
		assertEquals("Home", siteName.value);
		assertEquals("Papers", name.value);
		assertEquals(1, blockSize.value);
		assertEquals('L', type.value);
		assertEquals("SMS:VOL2\\Papers", path.value);
		JPISRecoverVolBlock header = new JPISRecoverVolBlock();
		CPISGeneral.ConvertByteArrayToVolBlockInfo(Files.readAllBytes(block.toPath()), header, "4.0");
		assertEquals("Papers", header.m_strVolumeName);

		JPDBInteger count = new JPDBInteger();
		Vector volumes = new Vector();
		assertEquals(1, server.JPISGetVolumesList(cabinet, count, volumes));
		assertEquals(volume, ((JPDBISVolume) volumes.get(0)).m_nVolumeId);
		Vector sites = new Vector();
		assertEquals(1, server.JPISGetSitesForVolume(cabinet, volume, count, sites));
		assertEquals(site, ((JPDBISSite) sites.get(0)).m_nId);
		Vector onSite = new Vector();
		// The thread-safe report counts the one volume kept on the home site.
		CPISReportTxn.GetVolumesInfoForSite_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, count, onSite);
		assertEquals(1, count.value);
		JPDBShort labels = new JPDBShort();
		Vector labelList = new Vector();
		assertEquals(1, server.JPISGetSMSLabels(cabinet, site, labels, labelList));
		assertEquals(2, labels.value);
		assertEquals("VOL1", ((SMSVolumeInfo) labelList.get(0)).label);
		assertEquals("VOL2", ((SMSVolumeInfo) labelList.get(1)).label);

		// Deleting the volume removes its row and the block files under both its old and new
		// paths.
		assertEquals(1, server.JPISDeleteVolume(cabinet, volume));
		assertEquals(1, server.JPISGetVolumesList(cabinet, count, volumes));
		assertEquals(0, count.value);
		assertFalse(block.exists());
		assertFalse(home("VOL2/Papers/PN001001.001").exists());
	}

	@Test
	public void badVolumeArgumentsAndUnknownVolumesAreRefused() throws Exception
	{
		short site = registerSite("Home", (short) 4000);
		JPDBShort id = new JPDBShort();
		// No preferred site yet
		assertEquals(-6013, server.JPISCreateVolume(cabinet, site, "Docs", (short) 1, "SMS:VOL1", 'L', (short) 0, new Vector(), id));
		// Registering a connection makes the site preferred, so the following calls reach the
		// argument checks.
		assertEquals(1, server.JPISRegisterConnection(cabinet, site));
		// -6001 comes back for a block size of 0, a path with nothing after SMS:, and the type
		// 'X'.
		assertEquals(-6001, server.JPISCreateVolume(cabinet, site, "Docs", (short) 0, "SMS:VOL1", 'L', (short) 0, new Vector(), id));
		assertEquals(-6001, server.JPISCreateVolume(cabinet, site, "Docs", (short) 1, "SMS:", 'L', (short) 0, new Vector(), id));
		assertEquals(-6001, server.JPISCreateVolume(cabinet, site, "Docs", (short) 1, "SMS:VOL1", 'X', (short) 0, new Vector(), id));
		// Site 9 was never registered, so the create gives -5001.
		assertEquals(-5001, server.JPISCreateVolume(cabinet, (short) 9, "Docs", (short) 1, "SMS:VOL1", 'L', (short) 0, new Vector(), id));
		createVolume(site, "Docs");
		// "docs" differs from the existing "Docs" only in case and is refused with -5005, even on
		// another path.
		assertEquals(-5005, server.JPISCreateVolume(cabinet, site, "docs", (short) 1, "SMS:VOL1\\Other", 'L', (short) 0, new Vector(), id));

		// Each lookup of an unknown volume name or id answers -5002.
		assertEquals(-5002, server.JPISGetVolumeIdFromName(cabinet, "None", id));
		assertEquals(-5002, server.JPISRenameVolume(cabinet, (short) 9, "Other"));
		assertEquals(-5002, server.JPISDeleteVolume(cabinet, (short) 9));
		assertEquals(-5002, server.JPISGetSitesForVolume(cabinet, (short) 9, new JPDBInteger(), new Vector()));
		assertEquals(-5002, server.JPISGetVolumeAttributes(cabinet, (short) 9, new JPDBShort(), new JPDBString(),
				new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString()));
	}

	@Test
	public void aVolumeOrPathWhoseBlockCannotBeWrittenIsNotKept() throws Exception
	{
		short site = registerHomeSite();
		// Creates the home SMS folder and a plain file named BAD inside it, so SMS:BAD\Docs cannot
		// become a folder.
		home("").mkdirs();
		assertTrue(home("BAD").createNewFile());

		// The create answers 1117 and the volume count stays 0, so no volume row is kept.
		assertEquals(1117, server.JPISCreateVolume(cabinet, site, "Docs", (short) 1, "SMS:BAD\\Docs", 'L', (short) 0, new Vector(), new JPDBShort()));
		JPDBInteger count = new JPDBInteger();
		assertEquals(1, server.JPISGetVolumesList(cabinet, count, new Vector()));
		assertEquals(0, count.value);

		short volume = createVolume(site, "Docs");
		// The path change answers 1117 and the volume keeps its single block.
		assertEquals(1117, server.JPISChangeDefVolumePath(cabinet, volume, site, "SMS:BAD\\Docs"));
		Vector blocks = new Vector();
		assertEquals(1, server.JPISGetVolumeBlocksList(cabinet, volume, site, count, blocks));
		assertEquals(1, count.value);
	}

	@Test
	public void anEncryptedVolumeGetsAGeneratedKey() throws Exception
	{
		short site = registerHomeSite();
		JPDBShort plain = new JPDBShort();
		// A volume made through the image server's thread-safe call without encryption arguments,
		// kept for comparison.
		assertEquals(1, server.JPISCreateVolume_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, "Plain", (short) 1,
				"SMS:VOL1\\Plain", 'L', plain));
		JPDBShort secret = new JPDBShort();

		// No path: the volume goes on the first label of the home site's SMS
		CPISVolumeTxn.CreateVolume_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, "Secret", (short) 1, null,
				'L', 'Y', null, secret);

		JPDBChar flag = new JPDBChar();
		JPDBString algorithm = new JPDBString();
		JPDBString key = new JPDBString();
		attributes(secret.value, flag, algorithm, key);
		assertEquals('Y', flag.value);
		assertEquals("AES", algorithm.value);
		// The stored key is Base64 text that decodes to 32 bytes.
		assertEquals(32, java.util.Base64.getDecoder().decode(key.value).length);
		JPDBString path = new JPDBString();
		assertEquals(1, server.JPISGetVolumeAttributes(cabinet, secret.value, new JPDBShort(), new JPDBString(),
				new JPDBString(), new JPDBShort(), new JPDBChar(), path));
		// With no path given, the default path is the bare label SMS:VOL1, and the block file lies
		// directly in VOL1.
		assertEquals("SMS:VOL1", path.value);
		assertTrue(home("VOL1/PN002000.001").isFile());
		attributes(plain.value, flag, algorithm, key);
		// The plain volume has the flag 'N' and an empty key.
		assertEquals('N', flag.value);
		assertEquals("", key.value);
	}

	// The volume's encryption as the Jts server keeps it
	private void attributes(short volume, JPDBChar flag, JPDBString algorithm, JPDBString key) throws Exception
	{
		JPDBInteger status = new JPDBInteger();
		// Calls the Jts client directly with null arguments; here a status of 0 marks success,
		// unlike the image server's 1.
		new Jdts.Client.JtsImgSrvr(null, null).NGOISGetVolumeAttributes(cabinet, volume, new JPDBShort(), new JPDBString(),
				new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString(), status, flag, algorithm, key);
		assertEquals(0, status.value);
	}
}
