// Stand-in for the Jts server's client: a volume block row of the block lists: id and block path.
// It is a JPDBFragment too, since the callers read the list entries through both types.
package Jdts.DataObject;

public class JPDBISIdPath extends JPDBFragment
{
	public String m_strPath;
}
