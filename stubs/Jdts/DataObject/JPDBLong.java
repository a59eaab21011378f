// Stand-in for the Jts server's client: an out-holder for a long.
package Jdts.DataObject;

public class JPDBLong
{
	public long value;
}
