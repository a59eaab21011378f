package ISPack;

/**
 * Builds objects of a class through its no-argument constructor.
 */
public class CPISReflectionUtility
{
	/**
	 * Returns a new object of the class; a class that cannot be built throws IllegalStateException
	 * with the cause.
	 */
	public static <T> T newInstance(Class<T> clazz)
	{
		try
		{
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException("Unable to create an instance of " + clazz.getName(), e);
		}
	}
}
