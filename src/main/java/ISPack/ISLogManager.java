package ISPack;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RootLogger;

/**
 * The library's own log4j repository, used when the application server's log4j bridge holds the
 * default one, so that ISlog4j.properties configures only the library's loggers.
 */
public class ISLogManager
{
	/**
	 * A separate Hierarchy, not LogManager's. Its root starts at DEBUG, and its loggers never
	 * reach appenders of the default repository.
	 */
	private static final Hierarchy m_oRepository = new Hierarchy(new RootLogger(Level.DEBUG));

	public static Logger getLogger(String strName)
	{
		return m_oRepository.getLogger(strName);
	}

	public static LoggerRepository getLoggerRepository()
	{
		return m_oRepository;
	}
}
