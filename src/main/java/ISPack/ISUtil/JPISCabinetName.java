package ISPack.ISUtil;

/**
 * The cabinet name of the current call; each thread sees the name it set.
 */
public class JPISCabinetName
{
	private static final ThreadLocal<String> cabinetName = new ThreadLocal<String>();

	public static void setCabinetName(String strCabinetName)
	{
		cabinetName.set(strCabinetName);
	}

	public static String getCabinetName()
	{
		// Null on a thread that never set a name, such as a newly started thread.
		return cabinetName.get();
	}
}
