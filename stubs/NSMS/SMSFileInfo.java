// Stand-in for the storage server (SMS) client: a volume block file to look for on a storage
// server, by its file name and its volume block path ("SMS:<LABEL>\<folders>").
package NSMS;

public class SMSFileInfo
{
	public String pnName;
	public String pnPath;
}
