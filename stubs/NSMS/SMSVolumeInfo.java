// Stand-in for the storage server (SMS) client: one volume (label) of a storage server.
package NSMS;

public class SMSVolumeInfo
{
	public String label;
}
