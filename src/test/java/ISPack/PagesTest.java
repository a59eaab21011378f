/*
 * Checks how pages are taken out of stored documents. Each test stores a TIFF or a PDF whose page
 * n is 100*n wide, asks for one page or a range, and uses the returned width to tell which page it
 * got. A single TIFF page comes back as an image, a range comes back as one multi-page TIFF, and a
 * PDF page comes back as a one-page PDF. Calls are made in the direct form, the _MT form taking
 * site, volume and document number, and the forms taking attributes fetched beforehand. The helper
 * pdf writes the PDF sources, and widths lists the page widths of a returned TIFF.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Pages of documents. */
public class PagesTest extends ISPackTest
{
	@Test
	public void aPageOfAMultiPageTiffComesBackAsAnImage() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPISIsIndex index = addDocument(volume, tiff(3));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Pages are numbered from 1, so page 2 of three is 200 pixels wide, as the next assertion
		// checks.
		assertEquals(1, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", 2, page));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(page.toByteArray()));
		assertEquals(200, image.getWidth());
	}

	@Test
	public void aPageNumberOutsideTheDocumentIsRefused() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPISIsIndex index = addDocument(volume, tiff(3));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Page 4 lies past the last of 3 pages and page 0 lies before the first; the _MT form
		// answers -1000 for both.
		assertEquals(-1000, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", 4, page));
		assertEquals(-1000, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", 0, page));
		// The direct form tells the cases apart: page 0 is an argument error (-6001) and page 4
		// answers -7081.
		assertEquals(-6001, server.JPISGetPage(cabinet, index, "user", 0, page));
		assertEquals(-7081, server.JPISGetPage(cabinet, index, "user", 4, page));
		// None of the refused calls wrote into the stream, so the successful call below is its
		// only content.
		assertEquals(0, page.size());
		assertEquals(1, server.JPISGetPage(cabinet, index, "user", 3, page));
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(page.toByteArray())).getWidth());
	}

	@Test
	public void aPageRangeComesBackAsOneTiff() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPISIsIndex index = addDocument(volume, tiff(3));

		ByteArrayOutputStream pages = new ByteArrayOutputStream();
		// Pages 2 through 3 inclusive give a two-page TIFF with widths 200 and 300, in order.
		CPISDocumentTxn.GetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex, "user", 2, 3, pages);
		assertEquals(2, widths(pages).length);
		assertEquals(200, widths(pages)[0]);
		assertEquals(300, widths(pages)[1]);
		try
		{
			// A range whose first page comes after its last is refused with a JPISException
			// carrying -1000.
			CPISDocumentTxn.GetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex, "user", 3, 2,
					new ByteArrayOutputStream());
			fail();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
		}
	}

	@Test
	public void aPageOfAPdfComesBackAsAOnePagePdf() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPISIsIndex index = addDocument(volume, pdf(3));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// The requested PDF page comes back as a PDF holding only that page, 200 points wide.
		CPISDocumentTxn.GetPdfPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex, "user", 2, page);
		try (PDDocument one = PDDocument.load(page.toByteArray()))
		{
			assertEquals(1, one.getNumberOfPages());
			assertEquals(200, (int) one.getPage(0).getMediaBox().getWidth());
		}
		// Resets the stream so that the next call's output is not appended to the first page.
		page.reset();
		// JPISGetPage_MT on a PDF returns a PDF, not an image, so PDFBox reads it.
		assertEquals(1, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", 3, page));
		try (PDDocument one = PDDocument.load(page.toByteArray()))
		{
			assertEquals(300, (int) one.getPage(0).getMediaBox().getWidth());
		}
		try
		{
			// Page 4 of a 3-page PDF is refused with -1000, just as it is for a TIFF.
			CPISDocumentTxn.GetPdfPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex, "user", 4,
					new ByteArrayOutputStream());
			fail();
		}
		catch (JPISException e)
		{
			assertEquals(-1000, e.m_nError);
		}
	}

	@Test
	public void aPageOfAnEncryptedDocumentIsCutFromTheDecryptedCopy() throws Exception
	{
		short site = registerHomeSite();
		// createEncryptedVolume also sets CImageServer.CacheDir, so the stored bytes are encrypted
		// and the pages still come back with their plain widths.
		short volume = createEncryptedVolume(site);
		JPISIsIndex index = addDocument(volume, tiff(3));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		assertEquals(1, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", 2, page));
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(page.toByteArray())).getWidth());
		ByteArrayOutputStream pages = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex, "user", 1, 2, pages);
		assertEquals(2, widths(pages).length);

		// A PDF on the same encrypted volume gives back its page 3 at 300 points.
		JPISIsIndex pdf = addDocument(volume, pdf(3));
		page.reset();
		assertEquals(1, server.JPISGetPage_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, pdf.m_nDocIndex,
				"user", 3, page));
		try (PDDocument one = PDDocument.load(page.toByteArray()))
		{
			assertEquals(300, (int) one.getPage(0).getMediaBox().getWidth());
		}
	}

	@Test
	public void theCallsThatTakeTheAttributesReadTheSamePages() throws Exception
	{
		short site = registerHomeSite();
		short volume = createVolume(site, "Docs");
		JPISIsIndex index = addDocument(volume, tiff(3));
		JPDBInteger block = new JPDBInteger(), offset = new JPDBInteger(), size = new JPDBInteger();
		JPDBShort port = new JPDBShort(), from = new JPDBShort(), header = new JPDBShort(), disk = new JPDBShort(),
				oldVolume = new JPDBShort();
		JPDBString path = new JPDBString(), address = new JPDBString(), version = new JPDBString();
		// Fills the attribute holders (block, path, offset, size, header, disk and others) that
		// the attribute forms of the page calls take in place of cabinet and site.
		assertEquals(1, server.JPISGetDocattrib_MT(null, JTS_ADDRESS, JTS_PORT, cabinet, site, volume, index.m_nDocIndex,
				"user", new JPDBString(), block, port, from, header, new JPDBShort(), path, address, version, disk,
				new JPDBInteger(), offset, new JPDBInteger(), size, oldVolume));
		// The starting offset is saved and written back into the holder before the range call, so
		// both reads start from the position the attributes gave.
		int start = offset.value;

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		assertEquals(1, server.JPISGetPage_MT(volume, index.m_nDocIndex, 2, page, block, path, offset, size, from, address,
				port, version, header, disk, oldVolume));
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(page.toByteArray())).getWidth());
		offset.value = start;
		ByteArrayOutputStream pages = new ByteArrayOutputStream();
		// Pages 1 to 3 are the whole document, so three widths come back.
		CPISDocumentTxn.GetPage_MT(volume, index.m_nDocIndex, 1, 3, cabinet, pages, block, path, offset, size, from, address,
				port, version, header, disk, oldVolume);
		assertEquals(3, widths(pages).length);
	}

	@Test
	public void aPageOfADocumentKeptOnAnotherSiteComesThroughThatSite() throws Exception
	{
		// The document is stored at home, and the connection is then remade with the branch as its
		// preferred site; the direct call still finds page 2.
		short volume = createVolume(registerHomeSite(), "Docs");
		JPISIsIndex index = addDocument(volume, tiff(3));
		short branch = registerSite("Branch", (short) 4001);
		assertEquals(1, server.JPISUnRegisterConnection());
		server = new CImageServer(null, JTS_ADDRESS, JTS_PORT);
		assertEquals(1, server.JPISRegisterConnection(cabinet, branch));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		assertEquals(1, server.JPISGetPage(cabinet, index, "user", 2, page));
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(page.toByteArray())).getWidth());
	}

	/** A PDF whose page n is 100*n points wide, built with PDFBox. */
	private File pdf(int pages) throws Exception
	{
		// createTempFile leaves an empty file, and save then writes the PDF over it.
		File pdf = File.createTempFile("doc", ".pdf", tmp.getRoot());
		try (PDDocument document = new PDDocument())
		{
			for (int page = 1; page <= pages; page++)
				document.addPage(new PDPage(new PDRectangle(100 * page, 50)));
			document.save(pdf);
		}
		return pdf;
	}

	/** The widths of the pages of a TIFF. */
	private static int[] widths(ByteArrayOutputStream tiff) throws Exception
	{
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff.toByteArray())))
		{
			reader.setInput(in);
			// getNumImages(true) scans the whole stream to count the pages.
			int[] widths = new int[reader.getNumImages(true)];
			for (int i = 0; i < widths.length; i++)
				widths[i] = reader.getWidth(i);
			return widths;
		}
		finally
		{
			// The reader is disposed even when reading throws.
			reader.dispose();
		}
	}
}
