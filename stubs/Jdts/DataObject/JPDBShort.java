// Stand-in for the Jts server's client: an out-holder for a short that a server call fills.
package Jdts.DataObject;

public class JPDBShort
{
	public short value;

	public JPDBShort()
	{
	}

	public JPDBShort(short sValue)
	{
		value = sValue;
	}
}
