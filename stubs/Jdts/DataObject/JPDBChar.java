// Stand-in for the Jts server's client: an out-holder for a char that a server call fills.
package Jdts.DataObject;

public class JPDBChar
{
	public char value;
}
