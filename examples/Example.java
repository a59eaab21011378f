// One caller's session with ISPack against the stand-ins of the Jts server and the SMS: register a
// site, create a volume, add a two-page TIFF and a buffer, read them back, fetch a page, list the
// volumes and blocks, and delete a document.

import ISPack.CImageServer;
import ISPack.CPISDocumentTxn;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Example
{
	/**
	 * The steps depend on each other's output: the site id feeds the connection and volume, the
	 * volume id feeds the adds, and the document indexes feed the reads and the delete.
	 */
	public static void main(String[] args) throws Exception
	{
		String cabinet = "ExampleCabinet";
		// A new folder for the SMS stand-in on each run, as a new storage server would be.
		System.setProperty("ISPack.sms.root", Files.createTempDirectory("ispack-sms").toString());
		File work = new File("target/example");
		work.mkdirs();
		File tiff = new File(work, "two-pages.tif");
		// Gives the document a 200x100 page and a 300x150 page.
		writeTwoPageTiff(tiff);

		CImageServer server = new CImageServer(null, "localhost", (short) 3333);

		JPDBShort siteId = new JPDBShort();
		// Java evaluates arguments left to right, so siteId.value is read after JPISRegisterSite
		// has filled it.
		print("JPISRegisterSite", server.JPISRegisterSite(cabinet, "localhost", (short) 4444, "Site1", siteId), "site " + siteId.value);
		print("JPISRegisterConnection", server.JPISRegisterConnection(cabinet, siteId.value), "");

		JPDBShort volumeId = new JPDBShort();
		// The path has the form SMS:<LABEL>\<folder>; ProcessSMSPath would split it into label
		// "VOL1" and file path "\docs\".
		print("JPISCreateVolume", server.JPISCreateVolume(cabinet, siteId.value, "Vol1", (short) 1, "SMS:VOL1\\docs",
				'L', (short) 0, new Vector(), volumeId), "volume " + volumeId.value);

		// JPISAddDoc and JPISAddDocFromBuffer answer -6001, "no longer supported": files and
		// buffers go in through the _MT calls, which connect to the Jts server themselves.
		JPISIsIndex tiffIndex = new JPISIsIndex();
		print("JPISAddDocument_MT", server.JPISAddDocument_MT(null, "localhost", (short) 3333, cabinet, volumeId.value,
				tiff.getPath(), new JPDBRecoverDocData(), "user", tiffIndex), "document " + tiffIndex.m_nDocIndex);

		JPISIsIndex bufferIndex = new JPISIsIndex();
		byte[] text = "Hello from a buffer".getBytes("UTF-8");
		CPISDocumentTxn.AddDocumentFromBuffer(null, "localhost", (short) 3333, cabinet, volumeId.value, text,
				new JPDBRecoverDocData(), "user", bufferIndex);
		JPDBInteger size = new JPDBInteger();
		print("AddDocumentFromBuffer", 1, "document " + bufferIndex.m_nDocIndex);
		// The buffer holds 19 bytes of UTF-8 text.
		print("JPISGetDocSize", server.JPISGetDocSize(cabinet, bufferIndex, size), size.value + " bytes");

		File copy = new File(work, "copy.tif");
		// The length and the byte comparison are computed after the call has written the copy.
		print("JPISGetDocInFile", server.JPISGetDocInFile(cabinet, tiffIndex, "user", copy.getPath(), new JPDBString()),
				copy.length() + " bytes, same as added: " + java.util.Arrays.equals(Files.readAllBytes(tiff.toPath()), Files.readAllBytes(copy.toPath())));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		int stat = server.JPISGetPage(cabinet, tiffIndex, "user", 2, page);
		// The page is decoded only on status 1; ImageIO.read answers null for bytes it cannot
		// decode, and both cases print "none".
		BufferedImage image = stat == 1 ? ImageIO.read(new java.io.ByteArrayInputStream(page.toByteArray())) : null;
		print("JPISGetPage", stat, "page 2: " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()));

		JPDBInteger count = new JPDBInteger();
		Vector volumes = new Vector();
		stat = server.JPISGetVolumesList(cabinet, count, volumes);
		StringBuilder names = new StringBuilder();
		for (Object volume : volumes)
			names.append(((JPDBISVolume) volume).m_nVolumeId).append(' ');
		print("JPISGetVolumesList", stat, count.value + " volume(s): " + names);

		Vector blocks = new Vector();
		stat = server.JPISGetVolumeBlocksList(cabinet, volumeId.value, siteId.value, count, blocks);
		StringBuilder paths = new StringBuilder();
		for (Object block : blocks)
			paths.append(((JPDBISIdPath) block).m_nId).append(' ').append(((JPDBISIdPath) block).m_strPath).append(' ');
		print("JPISGetVolumeBlocksList", stat, count.value + " block(s): " + paths);

		print("JPISDeleteDoc", server.JPISDeleteDoc(cabinet, bufferIndex), "document " + bufferIndex.m_nDocIndex);
		// Shows the status a deleted document answers; size is not printed.
		print("JPISGetDocSize", server.JPISGetDocSize(cabinet, bufferIndex, size), "of the deleted document");
		print("JPISUnRegisterConnection", server.JPISUnRegisterConnection(), "");
	}

	static void print(String call, int stat, String result)
	{
		// For example "JPISDeleteDoc -> 1  document 2"; an empty result prints only the call and
		// the status.
		System.out.println(call + " -> " + stat + (result.isEmpty() ? "" : "  " + result));
	}

	/** Writes two grey pages of different sizes into one TIFF file. */
	static void writeTwoPageTiff(File file) throws Exception
	{
		// next() throws NoSuchElementException when no TIFF writer is installed.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		// The output stream writes over an existing file without shortening it, so an older,
		// longer file would keep stale bytes at its end.
		file.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			// A sequence must be prepared before writeToSequence can add pages to one file.
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			writer.writeToSequence(new IIOImage(new BufferedImage(300, 150, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			// Completes the multi-page file before try-with-resources closes the stream.
			writer.endWriteSequence();
		}
		writer.dispose();
	}
}
