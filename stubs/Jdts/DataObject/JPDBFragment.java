// Stand-in for the Jts server's client: a volume block row (its id) in the block lists.
package Jdts.DataObject;

public class JPDBFragment
{
	public int m_nId;
}
