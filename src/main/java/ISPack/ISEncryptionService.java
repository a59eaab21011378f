package ISPack;

/**
 * The encryption a caller supplies for its volumes: a class that implements this interface, with a
 * public no-argument constructor, named as the volume's encryption service class. It is loaded by
 * name and used instead of the built-in encryption of CPISSecureTxn.
 */
public interface ISEncryptionService
{
	/**
	 * Writes the encrypted form of the file SrcFileName to DestFileName.
	 */
	public void encryptDoc(String SrcFileName, String DestFileName, String UserIndex) throws Exception;

	/**
	 * Writes the decrypted form of the file SrcFileName to DestFileName.
	 */
	public void decryptDoc(String SrcFileName, String DestFileName, String UserIndex) throws Exception;
}
