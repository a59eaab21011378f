// Stand-in for the Jts server's client: an out-holder for an int; as a status holder it also carries the server's status text.
package Jdts.DataObject;

public class JPDBInteger
{
	public int value;
	// The server's status text when value is a non-zero status
	public String errorMsg;

	public JPDBInteger()
	{
	}
}
