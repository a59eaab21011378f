package ISPack.ISUtil;

/**
 * The constant interface that the library's classes implement.
 */
public interface JPISConstants
{
}
