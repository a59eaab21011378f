package ISPack.ISUtil;

/**
 * The error interface that the library's classes implement.
 */
public interface JPISErrors
{
}
