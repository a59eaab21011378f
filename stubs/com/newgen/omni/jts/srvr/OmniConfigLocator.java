// Stand-in for the application server's configuration locator, which ImageServer looks up by name
// to find the folders of its settings and logs. It reads omni_config.ini from the working folder,
// if there is one: <Omni_Config_Location> names the folder of IS.ini and ISlog4j.properties, and
// <Omni_Logs_Location> the folder of the logs. Without that file both statuses are "false", and
// ImageServer reads its settings from the working folder.
package com.newgen.omni.jts.srvr;

import Jdts.Parser.XMLParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OmniConfigLocator
{
	private static final OmniConfigLocator m_oInstance = new OmniConfigLocator();

	private XMLParser m_oConfig = new XMLParser("");

	public static OmniConfigLocator getInstance()
	{
		return m_oInstance;
	}

	public void loadProperty()
	{
		try
		{
			m_oConfig = new XMLParser(new String(Files.readAllBytes(Paths.get("omni_config.ini")), "UTF-8"));
		}
		catch (IOException e)
		{
			m_oConfig = new XMLParser("");
		}
	}

	// "true" when omni_config.ini names the settings folder
	public String getStatus()
	{
		return getLocation("Omni_Config_Location").isEmpty() ? "false" : "true";
	}

	// "true" when omni_config.ini names the logs folder
	public String getStatusOmniLogsLocator()
	{
		return getLocation("Omni_Logs_Location").isEmpty() ? "false" : "true";
	}

	public String getLocation(String strTag)
	{
		return m_oConfig.getValueOf(strTag).trim();
	}
}
