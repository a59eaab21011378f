/*
 * Checks reading stored documents back, whole or in part, into a file or a stream. Each test
 * registers a home site, creates a volume and adds a TIFF or text file. It then reads that file
 * through a direct call taking a JPISIsIndex, or an _MT call taking site, volume and document
 * number, and compares the result with the source bytes. Failures are checked by their codes:
 * direct calls give distinct negative numbers and _MT calls give -1000. Further tests cover
 * encrypted volumes, the attribute and location calls, lookup by user index, and reads made from a
 * branch site.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Reading documents. */
public class ReadDocumentTest extends ISPackTest
{
	@Test
	public void aDocumentReadsBackIntoAFileThroughTheMultiThreadCall() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		File tiff = tiff(2);
		JPISIsIndex index = addDocument(volume, tiff);

		File copy = new File(tmp.getRoot(), "copy.tif");
		// The _MT form names the site, volume and document number separately instead of taking a
		// JPISIsIndex.
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", copy.getPath(), new JPDBString()));
		assertArrayEquals(Files.readAllBytes(tiff.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void anUnknownVolumeOrDocumentAnswersTheServersCode() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPISIsIndex unknown = addDocument(volume, text("0123456789"));
		// Adding one to the number of the only stored document gives a number that the volume does
		// not hold.
		unknown.m_nDocIndex++;
		File copy = new File(tmp.getRoot(), "copy.txt");

		// The volume is known but the document is not, so the answer is -5004.
		assertEquals(-5004, server.JPISGetDocSize(cabinet, unknown, new JPDBInteger()));
		assertEquals(-5004, server.JPISGetDocInFile(cabinet, unknown, "user", copy.getPath(), new JPDBString()));
		assertEquals(-1000, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume,
				unknown.m_nDocIndex, "user", copy.getPath(), new JPDBString()));
		// With the volume number also moved past the only volume, the size query answers -5002.
		unknown.m_sVolumeId++;
		assertEquals(-5002, server.JPISGetDocSize(cabinet, unknown, new JPDBInteger()));
	}

	@Test
	public void anEmptyFileNameIsRefused() throws Exception
	{
		short site = registerHomeSite();
		JPISIsIndex index = addDocument(createVolume(site, "Docs"), text("0123456789"));

		// Each call refuses an empty output name with its own code: -6012 for the whole read,
		// -7000 for the partial read and -1000 for the _MT form.
		assertEquals(-6012, server.JPISGetDocInFile(cabinet, index, "user", "", new JPDBString()));
		assertEquals(-7000, server.JPISGetDocPartial(cabinet, index, "user", 0, 4, "", new JPDBString()));
		assertEquals(-1000, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, index.m_sVolumeId,
				index.m_nDocIndex, "user", "", new JPDBString()));
	}

	@Test
	public void aPartialReadTakesTheSliceAndRefusesOneBeyondTheEnd() throws Exception
	{
		JPISIsIndex index = addDocument(createVolume(registerHomeSite(), "Docs"), text("0123456789"));
		File part = new File(tmp.getRoot(), "part.txt");

		// Offset 3 and length 4 over "0123456789" select "3456".
		assertEquals(1, server.JPISGetDocPartial(cabinet, index, "user", 3, 4, part.getPath(), new JPDBString()));
		assertEquals("3456", new String(Files.readAllBytes(part.toPath()), StandardCharsets.ISO_8859_1));
		// Offset 8 plus length 4 reaches byte 12, past the 10 stored bytes, so the read is refused
		// with -6011 instead of being shortened.
		assertEquals(-6011, server.JPISGetDocPartial(cabinet, index, "user", 8, 4, part.getPath(), new JPDBString()));
	}

	@Test
	public void aDocumentOnAnEncryptedVolumeReadsBackPlain() throws Exception
	{
		short site = registerHomeSite();
		short volume = createEncryptedVolume(site);
		String plain = "A plain text kept encrypted";
		JPISIsIndex index = addDocument(volume, text(plain));

		File copy = new File(tmp.getRoot(), "copy.txt");
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume,
				index.m_nDocIndex, "user", copy.getPath(), new JPDBString()));
		assertEquals(plain, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The stream overload gives the same plain text as the file overload.
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume,
				index.m_nDocIndex, "user", buffer, new JPDBString()));
		assertEquals(plain, buffer.toString("ISO-8859-1"));
		JPDBInteger size = new JPDBInteger();
		// The reported size is that of the plain text, 27 bytes, even on an encrypted volume.
		assertEquals(1, server.JPISGetDocSize(cabinet, index, size));
		assertEquals(plain.length(), size.value);

		// a buffer goes in as it is, and reads back as it went in
		JPISIsIndex buffered = new JPISIsIndex();
		// AddDocumentFromBuffer stores bytes from memory instead of from a file, and they read
		// back unchanged.
		CPISDocumentTxn.AddDocumentFromBuffer(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, plain.getBytes("ISO-8859-1"),
				new JPDBRecoverDocData(), "user", buffered);
		buffer.reset();
		assertEquals(1, server.JPISGetDocInFile_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume,
				buffered.m_nDocIndex, "user", buffer, new JPDBString()));
		assertEquals(plain, buffer.toString("ISO-8859-1"));
	}

	@Test
	public void theLocationCallsPointAtTheBytesOfTheDocument() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		byte[] content = "The bytes of the document".getBytes(StandardCharsets.ISO_8859_1);
		JPISIsIndex index = addDocument(volume, text(new String(content, StandardCharsets.ISO_8859_1)));

		// the attributes, handed on to the read that takes them
		JPDBInteger block = new JPDBInteger(), offset = new JPDBInteger(), size = new JPDBInteger();
		JPDBShort port = new JPDBShort(), from = new JPDBShort(), header = new JPDBShort(), disk = new JPDBShort(),
				oldVolume = new JPDBShort();
		JPDBString path = new JPDBString(), address = new JPDBString(), version = new JPDBString();
		// The attribute call fills the holders, and the size holder equals the 25-byte content
		// length.
		assertEquals(1, server.JPISGetDocattrib_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", new JPDBString(), block, port, from, header, new JPDBShort(), path, address, version, disk,
				new JPDBInteger(), offset, new JPDBInteger(), size, oldVolume));
		assertEquals(content.length, size.value);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// This overload reads from the attribute holders alone and gives back the original bytes.
		assertEquals(1, server.JPISGetDocInFile_MT(volume, buffer, block, port, from, path, address, version, disk,
				offset, header, size, oldVolume, index.m_nDocIndex));
		assertArrayEquals(content, buffer.toByteArray());

		// the name of the block file, and the disk path of its block
		JPDBString fileName = new JPDBString(), label = new JPDBString();
		// GetFileName_MT gives the block file name and the SMS label, which the test joins under
		// the SMS root's host_port folder for port 4000, turning backslashes into slashes.
		CPISDocumentTxn.GetFileName_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex, "user",
				new JPDBString(), fileName, label);
		File blockFile = new File(tmp.getRoot(), "sms/" + SMS_ADDRESS + "_4000/" + label.value + fileName.value.replace('\\', '/'));
		JPDBString diskPath = new JPDBString(), imageName = new JPDBString();
		JPDBInteger docSize = new JPDBInteger(), docOffset = new JPDBInteger();
		// GetDocForRemoteAccess_MT reports the same block file as a disk path plus an image name,
		// along with the document's size and offset within it.
		CPISReportTxn.GetDocForRemoteAccess_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, index, new JPDBString(), diskPath,
				imageName, docSize, docOffset);
		assertEquals(blockFile.getCanonicalFile(), new File(diskPath.value + imageName.value).getCanonicalFile());
		byte[] stored = new byte[docSize.value];
		try (RandomAccessFile in = new RandomAccessFile(blockFile, "r"))
		{
			// The document's bytes start at its offset plus the header length taken from the
			// attributes.
			in.seek(docOffset.value + header.value);
			in.readFully(stored);
		}
		assertArrayEquals(content, stored);
	}

	@Test
	public void aDocumentIsFoundByItsUserIndexWhenNoDocumentIndexIsGiven() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		JPISIsIndex index = new JPISIsIndex();
		// INV-1 is stored as the user index so the document can be looked up by it.
		assertEquals(1, server.JPISAddDocument_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, volume, text("invoice 1").getPath(),
				new JPDBRecoverDocData(), "INV-1", index));
		addDocument(volume, text("another"));
		// Only the volume is set on this index, so the document has to be found through the user
		// index.
		JPISIsIndex byUser = new JPISIsIndex();
		byUser.m_sVolumeId = volume;

		File copy = new File(tmp.getRoot(), "copy.txt");
		assertEquals(1, server.JPISGetDocInFile(cabinet, byUser, "INV-1", copy.getPath(), new JPDBString()));
		assertEquals("invoice 1", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
		// With no document number and an empty user index there is nothing to look up, and both
		// calls answer -6001.
		assertEquals(-6001, server.JPISGetDocInFile(cabinet, byUser, "", copy.getPath(), new JPDBString()));
		assertEquals(-6001, server.JPISGetDocPartial(cabinet, byUser, "", 0, 1, copy.getPath(), new JPDBString()));
	}

	@Test
	public void aDocumentKeptOnAnotherSiteIsReadThroughThatSitesStorageServer() throws Exception
	{
		short volume = createVolume(registerHomeSite(), "Docs");
		JPISIsIndex index = addDocument(volume, text("0123456789"));
		// The branch is registered after the add, so the document exists only at home, and the
		// connection is then remade with the branch preferred.
		short branch = registerSite("Branch", (short) 4001);
		assertEquals(1, server.JPISUnRegisterConnection());
		server = new CImageServer(null, JTS_ADDRESS, JTS_PORT);
		assertEquals(1, server.JPISRegisterConnection(cabinet, branch));

		File copy = new File(tmp.getRoot(), "copy.txt");
		JPDBString siteName = new JPDBString();
		assertEquals(1, server.JPISGetDocInFile(cabinet, index, "user", copy.getPath(), siteName));
		assertEquals("0123456789", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
		// siteName names the site whose storage served the read, here Home.
		assertEquals("Home", siteName.value);
		// The partial read also goes through home: offset 2 and length 3 give "234".
		assertEquals(1, server.JPISGetDocPartial(cabinet, index, "user", 2, 3, copy.getPath(), new JPDBString()));
		assertEquals("234", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
	}
}
