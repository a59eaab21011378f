// Stand-in for the Jts server's client: an out-holder for a String that a server call fills.
package Jdts.DataObject;

public class JPDBString
{
	public String value;

	public JPDBString()
	{
	}

	public JPDBString(String strValue)
	{
		value = strValue;
	}
}
