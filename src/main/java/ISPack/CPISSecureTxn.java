package ISPack;

import ISPack.ISUtil.JPISException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The built-in encryption of documents on encrypted volumes. The key is the text that
 * CPISVolumeTxn made from a KeyGenerator key of the volume's algorithm (Base64 of the key bytes).
 * An encrypted copy is the IV followed by the document in CBC mode.
 */
public class CPISSecureTxn
{
	/**
	 * Writes SrcFileName encrypted with the volume's key to DestFileName.
	 */
	public static void EncryptDoc_MT(String SrcFileName, String Algorithm, String EncrKey, String DestFileName) throws JPISException
	{
		CryptFile("EncryptDoc_MT", Cipher.ENCRYPT_MODE, SrcFileName, Algorithm, EncrKey, DestFileName);
	}

	/**
	 * Writes SrcFileName, encrypted with the volume's key, decrypted to DestFileName.
	 */
	public static void DecryptDoc_MT(String SrcFileName, String Algorithm, String EncrKey, String DestFileName) throws JPISException
	{
		CryptFile("DecryptDoc_MT", Cipher.DECRYPT_MODE, SrcFileName, Algorithm, EncrKey, DestFileName);
	}

	private static void CryptFile(String Where, int Mode, String SrcFileName, String Algorithm, String EncrKey, String DestFileName) throws JPISException
	{
		String message;
		if (SrcFileName == null || DestFileName == null || Algorithm == null || EncrKey == null)
		{
			message = Where + " : Invalid file name, algorithm or key specified";
			CPISGeneral.ErrorLog_MT(3, -6001, Where, message, false, null);
			throw new JPISException(-6001, message);
		}

		try (InputStream fIn = new FileInputStream(SrcFileName);
			OutputStream fOut = new FileOutputStream(DestFileName))
		{
			byte[] KeyBytes = Base64.getDecoder().decode(EncrKey.trim());
			// The volume's algorithm is a bare cipher name, which also names the key. CBC with a
			// fresh IV for each document, kept ahead of the encrypted data, hides equal blocks.
			Cipher oCipher = Cipher.getInstance(Algorithm + "/CBC/PKCS5Padding");
			SecretKeySpec oKey = new SecretKeySpec(KeyBytes, Algorithm);
			if (Mode == Cipher.ENCRYPT_MODE)
			{
				oCipher.init(Mode, oKey);
				fOut.write(oCipher.getIV());
			}
			else
				oCipher.init(Mode, oKey, new IvParameterSpec(fIn.readNBytes(oCipher.getBlockSize())));

			byte[] Buf = new byte[65536];
			int nRead;
			while ((nRead = fIn.read(Buf)) != -1)
			{
				byte[] OutBuf = oCipher.update(Buf, 0, nRead);
				if (OutBuf != null)
					fOut.write(OutBuf);
			}
			// The last block; on decryption this checks the padding, so a wrong key fails here.
			fOut.write(oCipher.doFinal());
		}
		catch (GeneralSecurityException e)
		{
			message = Where + " : Invalid algorithm, key or data " + e.getMessage();
			CPISGeneral.ErrorLog_MT(3, -6001, Where, message, false, null, e);
			throw new JPISException(-6001, message);
		}
		catch (IllegalArgumentException e)
		{
			message = Where + " : Invalid key " + e.getMessage();
			CPISGeneral.ErrorLog_MT(3, -6001, Where, message, false, null, e);
			throw new JPISException(-6001, message);
		}
		catch (FileNotFoundException e)
		{
			message = Where + " : File not found " + e.getMessage();
			CPISGeneral.ErrorLog_MT(4, -7000, Where, message, false, null, e);
			throw new JPISException(-7000, message);
		}
		catch (IOException e)
		{
			message = Where + " : Exception occured while writing " + DestFileName + " " + e.getMessage();
			CPISGeneral.ErrorLog_MT(4, -6012, Where, message, false, null, e);
			throw new JPISException(-6012, message);
		}
	}
}
