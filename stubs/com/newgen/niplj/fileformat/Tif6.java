// Stand-in for the image library's multi-page TIFF class: takes pages out of a TIFF and appends
// the pages of one TIFF to another, through the JDK's own TIFF ImageIO plug-in. Pages are
// numbered from 1, as the callers number them.
package com.newgen.niplj.fileformat;

import com.newgen.niplj.generic.NGIMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class Tif6
{
	// Writes page nPage of the TIFF strFile to Out as a TIFF of its own. It declares
	// IllegalAccessException as the callers expect of it (they catch it), though none arises here.
	public static void retrieveTif6Page(String strFile, int nPage, ByteArrayOutputStream Out) throws NGIMException, IllegalAccessException
	{
		writePages(readPages(strFile, nPage, nPage), Out);
	}

	// Appends every page of the TIFF strSrcFile to the end of the TIFF strDestFile
	public static void appendTif6IntoTif6(String strSrcFile, String strDestFile) throws NGIMException
	{
		List<IIOImage> lPages = readPages(strDestFile, 1, 0);
		lPages.addAll(readPages(strSrcFile, 1, 0));
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		writePages(lPages, Out);
		try
		{
			Files.write(new File(strDestFile).toPath(), Out.toByteArray());
		}
		catch (IOException e)
		{
			throw new NGIMException(-7000, "Unable to write TIFF " + strDestFile + " : " + e.getMessage());
		}
	}

	// Reads pages nFirst..nLast (from 1; nLast 0 = up to the last page) with their metadata, so
	// that each keeps its own compression and resolution when written again.
	private static List<IIOImage> readPages(String strFile, int nFirst, int nLast) throws NGIMException
	{
		ImageReader Reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream In = new FileImageInputStream(new File(strFile)))
		{
			Reader.setInput(In);
			int nPages = Reader.getNumImages(true);
			if (nLast == 0)
				nLast = nPages;
			if (nFirst < 1 || nFirst > nLast || nLast > nPages)
				throw new NGIMException(-7081, "Page " + nFirst + " not found in TIFF " + strFile + " of " + nPages + " pages");
			List<IIOImage> lPages = new ArrayList<IIOImage>();
			for (int i = nFirst; i <= nLast; i++)
				lPages.add(Reader.readAll(i - 1, null));
			return lPages;
		}
		catch (IOException e)
		{
			throw new NGIMException(-7000, "Unable to read TIFF " + strFile + " : " + e.getMessage());
		}
		finally
		{
			Reader.dispose();
		}
	}

	// Writes the pages as one multi-page TIFF to Out
	private static void writePages(List<IIOImage> lPages, OutputStream Out) throws NGIMException
	{
		ImageWriter Writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream Stream = new MemoryCacheImageOutputStream(Out))
		{
			Writer.setOutput(Stream);
			Writer.prepareWriteSequence(null);
			for (IIOImage Page : lPages)
				Writer.writeToSequence(Page, null);
			Writer.endWriteSequence();
		}
		catch (IOException e)
		{
			throw new NGIMException(-7000, "Unable to write TIFF : " + e.getMessage());
		}
		finally
		{
			Writer.dispose();
		}
	}
}
