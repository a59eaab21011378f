package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISGlobal;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISReturnValue;
import ISPack.hcp.HCPClient;
import ISPack.hcp.HCPCredentials;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.Parser.XMLParser;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.newgen.omni.jts.txn.NGOClientServiceHandlerHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;

public class CImageServer implements JPISConstants,JPISErrors
{	
	public static JPISException	oExcep ;

	protected static JPISGlobal oClientSite ;
	
	protected static JtsImgSrvr		JtsIsrvr				= null ;

	public static JPISReturnValue	oRetVal ;

	public static File 				logFile ;
	public static RandomAccessFile  logRW ;

	protected static CSMSRqstr	 hSMS						 = null;
	protected static Hashtable VolumeSites = new Hashtable();
	
	public static String ISEncoding = new String("ISO8859_1");
	public static int SMSTimeOut = 60*1000;

	public static String RepLog = new String("");

	public static boolean IsJNDI = false;
	public static String ISLookupBean   = "";
	public static String ISJndiContextFactory = "";
	public static String ISJndiServerPort = "";
	public static String ISJndiServerName = "";
	public static String ISIIOPURL = "";
	public static String ISProviderURL  = "";
	public static boolean ISPACKTIMELOG=false;
	public static String ISUrlPackagePrefix = "";
	public static String ISPartitionName    = "";

	// Hashtable to store NGOClientServiceHandler Objects of different application servers.
	public static Hashtable AppServers  = new Hashtable();

	public static int SMS_READ_SLEEP_TIME = 30 * 1000;
	public static int S3_DELAY_INTERVAL = 0;
	public static int SMS_NO_OF_RETRYS = 3;
	public static boolean SMS_GENERATE_LOG = true;
	
	private static String strLog4JPropertiesPath = null; 
	public static Logger JerrLog = null;
	public static Logger DebugLog = null;
	public static Logger SMSClientLog= null;
	public static Properties propLog4jAll = null;
	public static Properties pLog4j = null;

	//STATIC VARIABLES TO STORE VALUES READ FROM IS.INI
	public static Hashtable SMSInfo = new Hashtable();
	protected static boolean JtsCloseConFlag = false;
	private static boolean GenerateISIniLog = true;
	public static boolean ISCLUSTER = false;
	public static boolean ISReadIni = false;
	public static Hashtable CabAppServer = new Hashtable();
	public static boolean IsAS3=false;
	public static String ProxyHost="";
	public static String S3DelayInterval = "";
	public static int ProxyPort= -1;
	public static String ProxyUserName="";
	public static String proxySecretWord="";
	public static String region="";
	public static boolean enableRoleBasedAccess = false;
	public static String HomeFolder=null;
	public static HashMap AS3Map=new HashMap();
	public static HashMap PageMap=new HashMap();
	public static boolean cacheAddDocs = false;
	public static boolean cachePageDocs = false;
	public static File CacheDir = null;
    
    public static ConcurrentHashMap<String,CountDownLatch> mapReadLock = new ConcurrentHashMap<String, CountDownLatch>();
	//CheckSum flag read from IS.ini
	public static boolean ISCheckSum = false;
	public static HashMap<String,Object> azureMap=new HashMap();
	//Flag for caching CPISClient objects
	public static boolean cacheCPISClinet = false;

	private static PropertyConfigurator propertyConfigurator = new PropertyConfigurator();
	private static LoggerRepository loggerRepositoryCheck = LogManager.getLoggerRepository();
	static{
		// The loggers are created before anything else in this block, because readLog4j and the
		// catch below already log through JerrLog.
		JerrLog = getLogger("JerrLog");
		DebugLog = getLogger("DebugLog");
		SMSClientLog = getLogger("SMSClientLog");
		//Changes for loading our ISlog4j file from external place defined in 
		//omni_config.ini file under the tag <Omni_Config_Location> </Omni_Config_Location>
		//get Location of omni_config.ini file by "readLog4j" method 
		//if it returns empty, then get it from ISlog4j file in userdir
		String log4jPath= readLog4j();
		// A bare folder name with no separator is taken as relative to user.dir. A value
		// containing a separator is used as given.
		if(log4jPath.indexOf(File.separator)==-1)
			log4jPath=System.getProperty("user.dir")+File.separator+log4jPath;
		// An empty location still gets a trailing separator, so "" becomes "<user.dir>/" and then
		// "<user.dir>//ISlog4j.properties". getCanonicalPath below collapses the doubled
		// separator.
		log4jPath=log4jPath.equals("") ? log4jPath:log4jPath+File.separator;
		strLog4JPropertiesPath = log4jPath+"ISlog4j.properties";
				try{
				strLog4JPropertiesPath = new File(strLog4JPropertiesPath).getCanonicalPath();
				pLog4j = new Properties();
				pLog4j.load(new FileInputStream(strLog4JPropertiesPath));
				String JerrLogger=pLog4j.getProperty("log4j.logger.JerrLog");
				String ImgLogger=pLog4j.getProperty("log4j.logger.DebugLog");
				String SMSClientLogger=pLog4j.getProperty("log4j.logger.SMSClientLog");
				// Each logger value is split on commas and the second token is kept as the
				// appender name, so "DEBUG,A1" gives "A1". If a logger key is missing or has no
				// second token, an exception skips the rest of this try, and log4j is not
				// configured from this file.
				StringTokenizer token=new StringTokenizer(JerrLogger,",");
				token.nextToken();
				JerrLogger=token.nextToken();
				token =new StringTokenizer(ImgLogger,",");
				token.nextToken();
				ImgLogger=token.nextToken();
				token =new StringTokenizer(SMSClientLogger,",");
				token.nextToken();
				SMSClientLogger=token.nextToken();
				String jerrFile=pLog4j.getProperty("log4j.appender."+JerrLogger+".File");
				String imgFile=pLog4j.getProperty("log4j.appender."+ImgLogger+".File");
				String SMSClientFile=pLog4j.getProperty("log4j.appender."+SMSClientLogger+".File");
				String logLocation = null;
				
				// This is a second lookup, for the logs folder, and it is separate from the folder
				// holding ISlog4j.properties. When it gives a value, all three logs go into an
				// ISLogs subfolder of it and the names in the properties file are replaced.
				String logConfigLocation=readLog4j("Omni_Logs_Location");
				
				if((logConfigLocation!= null) && !("".equals(logConfigLocation))){
					if(logConfigLocation.indexOf(File.separator)==-1){
						File log=new File(System.getProperty("user.dir")+File.separator+logConfigLocation);
						if(!log.exists()){
							log.mkdir();
						}
						logLocation=System.getProperty("user.dir")+File.separator+logConfigLocation+File.separator+"ISLogs";
					}
					else{
						logLocation =logConfigLocation+File.separator+"ISLogs";
					}
				}
				else{
						logLocation = "";
				}
				
				String jerrSub=new String("");
				jerrSub=logLocation;
				String imgSub=new String("");
				imgSub=logLocation;
				String SMSClientSub=new String("");
				SMSClientSub=logLocation;
				// There are three cases for each log. With no configured log location and a file
				// path containing a separator, that path is kept and only its folder is created.
				// With a bare file name, the file goes into <user.dir>/ISLogs. With no name at
				// all, it goes into <user.dir>/ISLogs under a default name.
				if(("".equals(jerrSub)) && !("".equals(jerrFile))){
					if((jerrFile.indexOf(File.separator)) >= 0){
						jerrSub=jerrFile.substring(0,jerrFile.lastIndexOf(File.separator));
						File jerrDir=new File(jerrSub);
						jerrDir.mkdirs();
					}
					else{
						File dirJerr=new File(System.getProperty("user.dir"),"ISLogs");
						if(!dirJerr.exists()){
							dirJerr.mkdir();
						}
						pLog4j.put(("log4j.appender."+JerrLogger+".File"),(System.getProperty("user.dir")+File.separator+"ISLogs"+File.separator+jerrFile));
					}
				}
				else if(("".equals(jerrSub)) && ("".equals(jerrFile))){
					File dirJerr=new File(System.getProperty("user.dir"),"ISLogs");
					if(!dirJerr.exists()){
						dirJerr.mkdir();
					}
					pLog4j.put(("log4j.appender."+JerrLogger+".File"),(System.getProperty("user.dir")+File.separator+"ISLogs"+File.separator+"Jerr.log"));
				}
				else{
						// A configured log location always wins over the file name in the
						// properties, and the fixed name Jerr.log is used.
						File jerrDir=new File(jerrSub);
						jerrDir.mkdirs();
						pLog4j.put(("log4j.appender."+JerrLogger+".File"),(logLocation+File.separator+"Jerr.log"));
				}
				if(("".equals(imgSub)) && !("".equals(imgFile))){
					if((imgFile.indexOf(File.separator)) >= 0){
						imgSub=imgFile.substring(0,imgFile.lastIndexOf(File.separator));
						File imgDir=new File(imgSub);
						imgDir.mkdirs();
					}
					else{
						File dirImg=new File(System.getProperty("user.dir"),"ISLogs");
						if(!dirImg.exists()){
							dirImg.mkdir();
						}
						pLog4j.put(("log4j.appender."+ImgLogger+".File"),(System.getProperty("user.dir")+File.separator+"ISLogs"+File.separator+imgFile));
					}
				}
				else if(("".equals(imgSub)) && ("".equals(imgFile))){
					File dirImg=new File(System.getProperty("user.dir"),"ISLogs");
					if(!dirImg.exists()){
						dirImg.mkdir();
					}
					pLog4j.put(("log4j.appender."+ImgLogger+".File"),(System.getProperty("user.dir")+File.separator+"ISLogs"+File.separator+"ImgSrv_IS.log"));
				}
				else{
						File imgDir=new File(imgSub);
						imgDir.mkdirs();
						pLog4j.put(("log4j.appender."+ImgLogger+".File"),(logLocation+File.separator+"ImgSrv_IS.log"));
				}
				
				if(("".equals(SMSClientSub)) && !("".equals(SMSClientFile))){
					if((SMSClientFile.indexOf(File.separator)) >= 0){
						SMSClientSub=SMSClientFile.substring(0,SMSClientFile.lastIndexOf(File.separator));
						File imgDir=new File(SMSClientSub);
						imgDir.mkdirs();
					}
					else{
						File dirImg=new File(System.getProperty("user.dir"),"ISLogs");
						if(!dirImg.exists()){
							dirImg.mkdir();
						}
						pLog4j.put(("log4j.appender."+SMSClientLogger+".File"),(System.getProperty("user.dir")+File.separator+"ISLogs"+File.separator+SMSClientFile));
						// The properties file is rewritten on disk only in the SMS client
						// branches. Each rewrite stores every current entry of pLog4j, so the Jerr
						// and image log paths changed above are written out too.
						pLog4j.store(new FileOutputStream(strLog4JPropertiesPath),null);
					}
				}
				else if(("".equals(SMSClientSub)) && ("".equals(SMSClientFile))){
					File dirImg=new File(System.getProperty("user.dir"),"ISLogs");
					if(!dirImg.exists()){
						dirImg.mkdir();
					}
					pLog4j.put(("log4j.appender."+SMSClientLogger+".File"),(System.getProperty("user.dir")+File.separator+"ISLogs"+File.separator+"SMSClient.log"));
					pLog4j.store(new FileOutputStream(strLog4JPropertiesPath),null);
				}
				else{
						File SMSCliientDir=new File(SMSClientSub);
						SMSCliientDir.mkdirs();
						pLog4j.put(("log4j.appender."+SMSClientLogger+".File"),(logLocation+File.separator+"SMSClient.log"));
						pLog4j.store(new FileOutputStream(strLog4JPropertiesPath),null);
				}
				// Copies every name from propertyNames, which also covers defaults, into a fresh
				// Properties before it is handed to log4j.
				propLog4jAll = new Properties();
				Enumeration propertyNames=pLog4j.propertyNames();
				while(propertyNames.hasMoreElements()){
					String key=(String)propertyNames.nextElement();
					propLog4jAll.put(key,pLog4j.get(key));
				}
				configureProperty(propLog4jAll);
				}catch(Exception e){
				JerrLog.debug("",e);
			}
		// These shared holders are created only after log4j is set up, and readIni("Encoding")
		// runs last so that ISEncoding is in place before any connection is made.
		oClientSite = new JPISGlobal() ;
		oRetVal		= new JPISReturnValue() ;	
		oExcep		= new JPISException() ;
		readIni("Encoding");
		Date dd=new Date();
		CPISGeneral.ErrorLog(6,0,"Panorama Image Server","Connected with ImageServer on "+dd+" Encoding:"+ISEncoding);
	}

	public CImageServer()
	{
		Init();
	}
	
	/*
		Constructor : Connects to the Jts server and initializes the given connection holder
		Parameters : 
				con			: existing Jts connection, or null to open a new one
				IpAddress	: Jts server address
				PortId		: Jts server port
				iCon		: connection holder to be initialized
		return type : None
	*/
	public CImageServer(JtsConnection con,String IpAddress,short PortId,IsrvrConnections iCon) throws JPISException
	{
		Init();
		JtsConnection  JtsCon = null;
		// When no connection is given, a new connection is opened
		if(con == null)
		{
			try
			{
				// A previous connection is closed only when this class opened it itself
				// (JtsCloseConFlag true). A connection supplied by the caller is left for its
				// owner to close.
				if(JtsIsrvr !=null && JtsIsrvr.getConnectionStatus() && JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				if(IsJNDI == false)
					JtsIsrvr.NGOConnectToServer(IpAddress,PortId,0);
				else
				{	
					JtsIsrvr.NGOConnectToServer(ISProviderURL,ISJndiContextFactory,
					ISLookupBean,ISUrlPackagePrefix,ISPartitionName);
				}
				// This flag makes us to understand how our connection with WFServer should be closed
				// if this flag is true we are resposible for closing the connection(Passing the Jts Commands)
				// but if this flag is false it means we are running inside the Server and connection is opened 
				// and closed by the WFServer.
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
                                int JtsCode = JtsExcep.getErrorCode();
				String tempMsg = JtsExcep.errorMsg + " " + IpAddress + " " + PortId;
								
				oExcep = new JPISException(JtsCode, tempMsg) ;
				oRetVal = new JPISReturnValue(5, JtsCode, "Initialization", tempMsg);
				CPISGeneral.ErrorLog(5, JtsCode, "Initialization",tempMsg);
				throw oExcep;
			}
		}
		else
		{
				if(JtsIsrvr !=null && JtsIsrvr.getConnectionStatus() && JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				// Wrapping a caller-supplied connection marks it as not ours, so
				// JPISUnRegisterConnection will not close it.
				JtsIsrvr	 = new JtsImgSrvr(con,ISEncoding);
				JtsCloseConFlag = false;
		}
		// The holder is initialised only after JtsIsrvr points at the new connection. When the
		// connect fails, the exception is thrown before this line.
		iCon.InitializeJts();
	}
	// This function connects all the objects
	public static void Switch(IsrvrConnections conn)
	{
		// All connection state is static. Switch repoints every instance at the handles kept in
		// the given holder, so calls afterwards act on that holder's connection.
		Init();
		hSMS					= conn.handleToSMS;
		JtsIsrvr				= conn.handleToJts;
		oClientSite				= conn.PreferedSite;
		VolumeSites				= conn.SitesForVolumes;
		JtsCloseConFlag         = conn.JtsCloseConFlag;
	}
	public CImageServer(JtsConnection con,String IpAddress,short PortId) throws JPISException
	{
		Init();
		JtsConnection  JtsCon = null;
		
		// In JNDI mode the given connection, address and port are not used for connecting. Address
		// and port show up only in the error text.
		if(IsJNDI == true)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(ISProviderURL,ISJndiContextFactory,
				ISLookupBean,ISUrlPackagePrefix,ISPartitionName);
				// This flag makes us to understand how our connection with WFServer closed
				// if this flag is true we are resposible for closing the connection(Passing the Jts Commands)
				// but if this flag is false it means we are running inside the Server and connection is opened 
				// and closed by the WFServer.
				JtsCloseConFlag = true;
			}
			catch(JtsException JtsExcep)
			{
				int JtsCode = JtsExcep.getErrorCode();
                String tempMsg = JtsExcep.errorMsg + " " + IpAddress + " " + PortId;

                oRetVal = new JPISReturnValue(5, JtsCode, "Initialization", tempMsg);
                oExcep = new JPISException(JtsCode, tempMsg) ;
                CPISGeneral.ErrorLog(5, JtsCode, "Initialization",tempMsg);
                throw oExcep;
			}
		}
		else
		{
			// When no connection is given, a new connection is opened
			if(con == null)
			{
				try
				{
					if(JtsIsrvr !=null && JtsIsrvr.getConnectionStatus() && JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(IpAddress,PortId,0);
					// This flag makes us to understand how our connection with WFServer closed
					// if this flag is true we are resposible for closing the connection(Passing the Jts Commands)
					// but if this flag is false it means we are running inside the Server and connection is opened 
					// and closed by the WFServer.
					JtsCloseConFlag = true;
				}
				catch(JtsException JtsExcep)
				{
					int JtsCode = JtsExcep.getErrorCode();
                    String tempMsg = JtsExcep.errorMsg + " " + IpAddress + " " + PortId;

                    oRetVal = new JPISReturnValue(5, JtsCode, "Initialization", tempMsg);
                    oExcep = new JPISException(JtsCode, tempMsg) ;
                    CPISGeneral.ErrorLog(5, JtsCode, "Initialization",tempMsg);
                    throw oExcep;
				}
			}
			else
			{
					if(JtsIsrvr !=null && JtsIsrvr.getConnectionStatus() && JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					JtsIsrvr	 = new JtsImgSrvr(con,ISEncoding);
					// This flag makes us to understand how our connection with WFServer closed
					// if this flag is true we are resposible for closing the connection(Passing the Jts Commands)
					// but if this flag is false it means we are running inside the Server and connection is opened 
					// and closed by the WFServer.
					JtsCloseConFlag = false;
			} 
		}
	}
	/*
		Description : Register New Site
		Parameters  : 
				oSiteAddress		: Site Address
				JtsPortId			: Jts Port Id of paricular Site
				oSiteName			: Name of Site to be registered
				oSiteId				: Id allocated to site
				
		Returns     : this call returns 1 if site is sucessfully added
					  otherwise returns appropriates error values
	*/

	public int JPISRegisterSite(String cabinetName,
		String	oSiteAddress,
		short	JtsPortId,
		String	oSiteName, 
		JPDBShort oSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			// -6020 is returned when no Jts handle exists, that is, before a constructor or Switch
			// has set one, or after JPISUnRegisterConnection has cleared it.
			return -6020;
		}
		try
		{
			CPISRegisterTxn.RegisterSite(cabinetName,
									  oSiteAddress.trim(),JtsPortId,oSiteName.trim(),oSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Change Site Property or Update site
		Parameters  : 
				cabinetName			: Name of cabinet
				oSiteAddress		: Site Address
				JtsPortId			: Jts Port Id of paricular Site
				oSiteName			: Name of Site to be registered
				oSiteId			: Id allocated to site
				oSiteInfo			: Name of property or field that needs to be changed
		Returns     : this call returns 1 if property is sucessfully added
					  otherwise returns appropriate error values
	*/
	public int JPISChangeSiteProperty(String  cabinetName,String oSiteAddress,
		short JtsPortId,String	oSiteName, short oSiteId,Vector oSiteInfo)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISRegisterTxn.ChangeSiteProperty(cabinetName,oSiteAddress.trim(),JtsPortId,oSiteName.trim(),oSiteId,oSiteInfo);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
		
		
	}
	/*
		Description : This method takes care of registering connection with image server
					  i.e. image server is told that which site should be prefererred for serving
					  a particular Image Server Client
		Parameters  :
					cabinetName				: name of cabinet
					pfrdSiteId				: Site on which document is needed
		Returns     : this call returns 1 if connection is sucessfully added
					  otherwise returns appropriate error values
	*/
	public int JPISRegisterConnection(String cabinetName,short pfrdSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}		
		try
		{
			CPISRegisterTxn.RegisterConnection(cabinetName,pfrdSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat =oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	public int JPISRegisterConnection(String cabinetName,short pfrdSiteId,IsrvrConnections con)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}		
		try
		{
			CPISRegisterTxn.RegisterConnection(cabinetName,pfrdSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat =oRetVal.m_nErrorCode;
			return Stat;
		}
		con.Initialize();		
		return 1;
	}
	/*
		Description : Unregisters connection : goodbye to image server
		Parameters  : none
		Returns     : this call returns 1 if connection is sucessfully deleted
					  otherwise returns appropriate error values
	*/
	public int JPISUnRegisterConnection()
	{
		Init();
		try
		{
			// The server-side unregister happens before the connection is closed. If it fails, the
			// method returns early and the connection and JtsIsrvr are kept.
			CPISRegisterTxn.UnRegisterConnection();
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		// If we have opened a new connection(Passing JTS commands) then we have to close it, 
		// other wise no need to close the connection
		if(JtsIsrvr !=null && JtsIsrvr.getConnectionStatus() && JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
			JtsCloseConFlag = false;
		}
		// The handle is cleared even when the connection belonged to a caller, so later calls
		// return -6020 until a new connection is set.
		JtsIsrvr=null;
		return 1;
	}

	/*
		Description : This method creates new Volume
		Parameters  :
					cabinetName				: name of cabinet
					oHomeSiteId				: site Id on which volume must reside
					oVolumeName				: Name of of volume to be created
					oVolumeBlockSize				: Volume Block MAximum Size to be given
					oDefaultPath			: defalut path on which VolBlock will be created
					chReplicateType			: How Replication of Document Happens
					oNoOfSites				: number of replication sites
					oSiteList				: Name of Sites
					oVolumeId				: Returned VolumeId
		Returns     : this call returns 1 if volume is sucessfully created
					  otherwise returns appropriate error values
	*/
	public int JPISCreateVolume(String cabinetName,
		short oHomeSiteId,
		String oVolumeName,
		short oVolumeBlockSize,
		String oDefaultPath,
		char   chReplicateType,
		short  oNoOfSites,
		Vector oSiteList,
		JPDBShort oVolumeId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}	
		try
		{
			CPISVolumeTxn.CreateVolume(cabinetName,
									 oHomeSiteId,
									 oVolumeName.trim(),
									 oVolumeBlockSize,
									 oDefaultPath.trim(),
									 chReplicateType,
									 oNoOfSites,
									 oSiteList,
									 oVolumeId);
		}
		catch(JPISException Excep)
		{
			int Stat= oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Add site for volume replication
		Parameters  :
			cabinetName			: Name of the cabinet
			oVolumeId			: Voumeid which will be replicated
			oSiteId				: Site id to which volume will be replicated
			oDefaultPath		: Path for the replica on that site
		
		Returns     : Integer, error code is returned
	*/

	public int	JPISAddSiteForVolReplication( String cabinetName,
		short	oVolumeId,
		short	oSiteId, 
		String oDefaultPath)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{	
			CPISVolumeTxn.AddSiteForVolReplication(
					cabinetName,
					oVolumeId,
					oSiteId,
					oDefaultPath.trim());
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Rename the volume
		Parameters  :
					cabinetName			: Name of cabinet
					oNewVolumeName		: New Name of Volume
					oVolumeId			: VolumeId that has to be changed
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISRenameVolume(String cabinetName,short oVolumeId,String oNewVolumeName)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.RenameVolume(cabinetName,oVolumeId,oNewVolumeName.trim());
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Change the volume Block Volume Block Size
		Parameters  :
					cabinetName			: Name of cabinet
					oNewVolumeBlockSize		: New VolumeBlock size
					oVolumeId			: VolumeId that has to be changed
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISChangeVolBlockSize(String cabinetName,short oVolumeId,short oVolumeBlockSize)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ChangeVolBlockSize(cabinetName,oVolumeId,oVolumeBlockSize);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Replicate the volume
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: Volume that has to be replicated
					oSiteId				: Site Id on which volume will be replicated
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISReplicateVolume(String cabinetName,short  oVolumeId,short oSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ReplicateVolume(cabinetName,oVolumeId,oSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	
	/*
		Description : Change the replication type of volume
		Parameters  :
					cabinetName			: Name of cabinet
					oNewReplicateType	: new Replication Type
					oVolumeId			: VolumeId that has to be changed
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISChangeReplicateType(String cabinetName,short oVolumeId,char  oNewReplicateType)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ChangeReplicateType(cabinetName,oVolumeId,oNewReplicateType);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Deletes the replica of volume
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: VolumeId that has to be changed
					oSiteId				: Site Id of site which contains replica of volume
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISDeleteVolumeReplica(String cabinetName,	short oVolumeId, short oSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.DeleteVolumeReplica(cabinetName,
										   oVolumeId,
										   oSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Delete Volume
		Parameters  :
					cabinetName			: Name of cabinet
					VolumeId			: VolumeId that has to be deleted
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	
	public int JPISDeleteVolume(String cabinetName,	short oVolumeId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.DeleteVolume(cabinetName,
										   oVolumeId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Compact Volume
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: VolumeId that has to be compacted
					oSiteId					: Site on which compaction is to be done
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	
	public int JPISCompactVolume(String	cabinetName, 
						  short	oVolumeId, 
						  short	oSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.CompactVolume(cabinetName,
										   oVolumeId,oSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
        catch(Exception e)
		{
           JerrLog.debug("",e);
		}
		return 1;
	}


	/*
		Description : Compact Volume Block
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: VolumeId 
					oVolBlockId		: Volume Block Id
					oSiteId				: Site on which block is to be compacted
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISCompactVolumeBlock(String cabinetName,short oVolumeId, int oVolBlockId,short oSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.CompactVolumeBlock(cabinetName,oVolumeId,oVolBlockId,oSiteId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	
	}

	/*
		Description : Create Volume Block( on the Default Path)
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: VolumeId of Volume in which block is created
					oSiteId				: Site Id on which block is created
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISCreateVolBlock(String cabinetName,short  oVolumeId, short oSiteId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.CreateVolBlock(cabinetName,oVolumeId, oSiteId );
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	
	/*
		Description : Moves volume block to new Path
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: VolumeId of Volume containing the block
					oVolBlockId			: Volblock Id
					oSiteId				: Site Id on which the block resides
					oNewDefaultPath		: New path where volurme block will be moved
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISMoveVolBlock(String cabinetName, 
							 short oVolumeId, 
							 int oVolBlockId,
							 short oSiteId,
							 String oNewDefaultPath) {

		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.MoveVolBlock(cabinetName,oVolumeId,oVolBlockId,oSiteId,oNewDefaultPath.trim());
		}
		catch(JPISException Excep)
		{
            JerrLog.debug("",Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	
	/*
		Description : Add Document in the cabinet
		Parameters  :
					cabinetName			: Name of cabinet
					oFullPath			: FullPath of Document
					oVolumeId			: VolumeId of Volume in which document has to be added
					oDocDBData			: Recovery data for DataBase,
					oUserIndex			: user index to be attached with document
					oIsIndex			: Index of the added document
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISAddDoc(String cabinetName, 
					   short 	   oVolumeId, 
					   String	   oFullPath,
					   JPDBRecoverDocData   oDocDBData, 
					   String      oUserIndex,
					   JPISIsIndex		   oIsIndex,
					   JPDBInteger		   oNoOfSites,
					   Vector 	   oReplicaStatusList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.AddDocument(cabinetName,oVolumeId,oFullPath.trim(),
									 oDocDBData,oUserIndex.trim(),oIsIndex,oNoOfSites,
									 oReplicaStatusList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;	
		}
		return 1;
	}
	
	/*
		Description : Add Document in the cabinet
		Parameters  :
					cabinetName			: Name of cabinet
					Buf					: Buffer containing document Image
					oVolumeId				: VolumeId of Volume in which document has to be added
					oDocDBData			: Recovery data for DataBase,
					UserIndex			: user index to be attached with document
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISAddDocFromBuffer(String cabinetName, 
							short 	  		oVolumeId, 
							byte[]		Buf,
							JPDBRecoverDocData  oDocDBData, 
							String      UserIndex,
							JPISIsIndex			oIsIndex,
							JPDBInteger			oNoOfSites,
							Vector 		oReplicaStatusList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.AddDocumentFromBuffer(cabinetName,
										oVolumeId, 
										Buf,
										oDocDBData, 
										UserIndex.trim() ,
										oIsIndex,
										oNoOfSites,
										oReplicaStatusList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Delete Document from the cabinet
		Parameters  :
					cabinetName			: Name of cabinet
					oIsIndex				: document Index for the document to be deleted
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISDeleteDoc(String cabinetName,JPISIsIndex oIsIndex)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.DeleteDoc(cabinetName,oIsIndex);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Salvage Document from the cabinet
		Parameters  :
					cabinetName			: Name of cabinet
					oIsIndex				: document Index for the document to be salvaged
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISSalvageDoc(String cabinetName,JPISIsIndex oIsIndex)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.SalvageDoc(cabinetName,oIsIndex);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Replicate Document to another site
		Parameters  :
				cabinetName			: Name of cabinet	
				oIsIndex	: Document Index for the document
				oSiteId				: Site to which document has to be replicated
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/

	public int JPISReplicateDoc(String cabinetName,	JPISIsIndex oIsIndex,
								short oSiteId,JPDBString oBaseSiteName)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.ReplicateDocument(cabinetName,
										  oIsIndex, 
										  oSiteId,
										  oBaseSiteName);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;

	}

	/*
		Description : Gets the partial document
		Parameters  :
					cabinetName			: Name of cabinet
					oReadOffset				: Offset from which read has to be done
					oReadSize				: Size of data to be read
					UserIndex			: user index attached with document
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
		NOTE	    Site Name can be only given if Document is replicated on Site
		other Than specified
	*/
	public int JPISGetDocPartial(String cabinetName,JPISIsIndex oIsIndex,
							  String UserIndex,
							  int oReadOffset,int oReadSize,
							  String DocFileName,
							  JPDBString oBaseSiteName) {

		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.GetDocPartial(cabinetName,oIsIndex, UserIndex.trim(),
									  oReadOffset,oReadSize,DocFileName.trim(),oBaseSiteName);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
		
	}
	/*
		Description : Gets the document into a file
		Parameters  :
					cabinetName			: Name of cabinet
					oIsIndex				: Document Index
					UserIndex			: user index attached with document
					oFileName			: file in which document is written
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
		NOTE	    Site Name can be only given if Document is replicated on Site
		other Than specified
	*/
public int JPISGetDocInFile(String cabinetName,JPISIsIndex oIsIndex,String UserIndex,
							 String oFileName,
							 JPDBString oSiteName)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.GetDocInFile(cabinetName,oIsIndex,UserIndex.trim(),oFileName.trim(),oSiteName);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}



	/*
		Description : Gets Volume List for the Volume of specified image cabinet
		Parameters  :
					cabinetName			: Name of cabinet
					oNoOfVolume				: Number of Volume read
					oVolumeList			: Volume List
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetVolumesList(String	cabinetName,
							   JPDBInteger	oNoOfVolume,
							   Vector	oVolumeList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetVolumesList(cabinetName,
									  oNoOfVolume,
									  oVolumeList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	

	/*
		Description : Gets List of sites holding the volume
		Parameters  :
			cabinetName			: Name of the cabinet
			oNoOfVolume				: Number of sites on which volume found
			oSiteList			: List of Sites (It is vector of JPISSiteInfo Classes)
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	
	public int JPISGetSitesForVolume(String	cabinetName,
								  short	VolumeId,
								  JPDBInteger	oNoOfVolume,
								  Vector	oSiteList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetSitesForVolume(cabinetName,	
									  VolumeId,
									  oNoOfVolume,
									  oSiteList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}


	/*
		Description : Gets List of All sites
		Parameters  :
					cabinetName			: Name of cabinet
					oNoOfSites				: Number of Sites read
					oSiteList			: List of Sites
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetSitesList(String cabinetName,JPDBInteger oNoOfSites,
							  Vector oSiteList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetSitesList(cabinetName,
									  oNoOfSites,
									  oSiteList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	public int JPISGetSitesList(String cabinetName,JPDBInteger oNoOfSites,
							  Vector oSiteList,int sortOrder)
	{
		// The sortOrder passed in is overwritten with 0 before it is forwarded.
		sortOrder = 0;
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetSitesList(cabinetName,
									  oNoOfSites,
									  oSiteList,sortOrder);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;

		}
		return 1;
	}

	/*
		Description : Gets Volume Attributes 
		Parameters  :
					cabinetName				: Name of cabinet
					oVolumeId					: Volume Id 
					oHomeSiteName			: Name of home Site,
					oVolumeBlockSize					: Size of Volume Block
					chReplicateType			: 	Replicate Type
					oDefaultPath				: oDefaultPath Path
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	
	public int JPISGetVolumeAttributes(	String		cabinetName,		
									 short		VolumeId,			
									 JPDBShort		HomeSiteId,		
									 JPDBString		oHomeSiteName,		
									 JPDBString		oVolumeName,		
									 JPDBShort		oVolumeBlockSize,					
									 JPDBChar		chReplicateType,	
									 JPDBString		oDefaultPath)				
	
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetVolumeAttributes(cabinetName,		
										  VolumeId, 
										  HomeSiteId,
										  oHomeSiteName,	
										  oVolumeName,		
										  oVolumeBlockSize,			
										  chReplicateType,
										  oDefaultPath);		
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
			return 1;
	}

	/*
		Description : Gets Volume Replication Status 
		Parameters  :
					cabinetName				: Name of cabinet
					oVolumeId					: Volume Id 
					oHomeSite					: Id of home Site,
					oTotalDocs					: Over All number of docs on home site
					oReplicaInfo				: Replication status of all sites
					
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int	JPISGetVolumeReplicationStatus(String	cabinetName, 	
										   short	VolumeId,	
										   JPDBShort	oHomeSite,
										   JPDBInteger	oTotalDocs,
										   JPDBInteger	oNoOfSites, 
										   Vector		oReplicaInfo	
										)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetVolumeReplicationStatus(cabinetName, 	
												  VolumeId,	
												  oHomeSite,
												  oTotalDocs,
												  oNoOfSites, 
												  oReplicaInfo);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Gets Volume Id from the name of volume 
		Parameters  :
					cabinetName				: Name of cabinet
					oVolumeName				: Name of volume
					oVolumeId				: Id of volume
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int	JPISGetVolumeIdFromName(String	cabinetName, 
									 String	oVolumeName,
									 JPDBShort		oVolumeId	)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetVolumeIdFromName(	cabinetName, 
											oVolumeName.trim(),
											oVolumeId	);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Gets Number of docs on a particular Site for Volume
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId					: Volume Id for which count has to be found
					oSiteId					: Id of site 
					oDocCount					: Document Count to be stored
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetDataReport(String cabinetName,short oVolumeId,short oSiteId,JPDBInteger oDocCount)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetDataReport(cabinetName,oVolumeId,oSiteId,oDocCount);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	
	/*
		Description : Gets periodic data Report
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId					: Volume Id for which count has to be found
					oSiteId					: Id of site 
					StartDate					: Starting Date for report
					EndDate					: Ending Date of the report
					oDocCount					: Document Count to be stored
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetPeriodicDataReport(String	cabinetName,
										  short	VolumeId,	
										  short		SiteId,
										  String	StartDate,
										  String	EndDate,
										  JPDBInteger	oDocCount)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try 
		{
			CPISReportTxn.GetPeriodicDataReport(cabinetName,
											  VolumeId,	
											  SiteId,
											  StartDate.trim(),
											  EndDate.trim(),
											  oDocCount);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Gets document Size 
		Parameters  :
					cabinetName			: Name of cabinet
					oIsIndex			: Document Index for which size is needed
					oDocSize			: Size of document
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetDocSize(String cabinetName, JPISIsIndex  oIsIndex, JPDBInteger  oDocSize)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetDocSize(	cabinetName, 
									 oIsIndex,		
									 oDocSize);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	return 1;
	}
	
	/*
		Description : Gets Volume Blocks List
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId					: Volume Id for which list has to be returned
					oSiteId					: Site Id on which query is fired
					oNoOfBlocks					: Number of blocks returned
					oBlParamsList				: Blocks List (JPISBlockParams objects)
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetVolumeBlocksList(String cabinetName,short oVolumeId,short oSiteId,
							  JPDBInteger oNoOfBlocks,Vector oBlParamsList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetVolumeBlocksList(cabinetName,oVolumeId,oSiteId,oNoOfBlocks,oBlParamsList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	
	}
	public int JPISGetVolumeBlocksList(String cabinetName,short oVolumeId,short oSiteId,
			  					JPDBInteger oNoOfBlocks,Vector oBlParamsList,int sortOrder)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
			{
				CPISReportTxn.GetVolumeBlocksList(cabinetName,oVolumeId,oSiteId,oNoOfBlocks,oBlParamsList,sortOrder);
		}
		catch(JPISException Excep)
			{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}
	
	/*
		Description : Gets SMS labels
		Parameters  :
					cabinetName			: Name of cabinet
					SiteId				: Site Id from which query is fired
					NoOfVol				: Number of labels returned
					VolList				: String List containing labels
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetSMSLabels(String	cabinetName,
							 short	SiteId,
							 JPDBShort		NoOfVol,
							 Vector	VolList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetSMSLabels(cabinetName,SiteId,NoOfVol,VolList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	
		return 1;
	}
	/*
		Description : Recover Site
		Parameters  :
					cabinetName			: Name of cabinet
					SiteToBeRecovered	: Id of the site to be recovered
					RecoverySiteAddress	: Address of the recovery site
					RecoverySitePort	: Port of the recovery site
					oStatus				: Recovery Status
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	
 	public int JPISRecoverSite(String	cabinetName,
							short	SiteToBeRecovered,
							String	RecoverySiteAddress, 
							short	RecoverySitePort,
							JPDBString oStatus)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISRecoveryTxn.RecoverSite(cabinetName,
								    SiteToBeRecovered,
									RecoverySiteAddress.trim(),
									RecoverySitePort,
									oStatus);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return	1;
	}

	
	/*
		Description : Recover a broken volume block
		Parameters  :
			cabinetName			: Name of the cabinet
			blockPath			: Path of the volume block file
		
		Returns     : Integer, return code error
	*/

	public int JPISRecoverVolBlock(String cabinetName,String  blockPath)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISRecoveryTxn.RecoverVolBlock(cabinetName,blockPath.trim());
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	
	/*
		Description : Add an annotation to document
		Parameters  :
			cabinetName			: Name of the cabinet
			oIsIndex			: Index of the document
			buf					: Byte array containing image
		
		Returns     : Integer, return code error
	*/
	public int JPISAddAnnotationBuffer(String cabinetName,JPISIsIndex  oIsIndex,
									 byte[] buf)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.AddAnnotationBuffer(cabinetName,oIsIndex,buf);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	
	/*
		Description : Deletes a list of documents
	
				cabinetName			: Name of the cabinet
				NoOfDocuments		: Number of Documents to delete
				IsIndexList			: List of Indexes of the documents
		
		Returns     : Integer, return code error
	*/

	public int JPISDeleteDocumentList(String cabinetName, int NoOfDocuments, Vector IsIndexList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.DeleteDocumentList(cabinetName,NoOfDocuments,IsIndexList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
	
		return 1;
		


	}

	
	/**
	 * Each API call starts with a fresh result and exception. The Txn classes fill oRetVal on
	 * failure, and the catch blocks read the error code from there.
	 */
	private static void Init()
	{
		oRetVal = new JPISReturnValue() ;	
		oExcep = new JPISException();
	}

	public int JPISGetPage(String  cabinetName,  //Name of the cabinet on ImageServer
						  JPISIsIndex   oIsIndex,//IsIndex of the document in the cabinet
						  String  UserIndex,  //Unique index corresponding to a IsIndex in the cabinet
						  int pageno,       //Page Number to be returned
						  ByteArrayOutputStream Buf           //Buffer to contain requested page
						 )
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISDocumentTxn.GetPage(cabinetName,oIsIndex,UserIndex,pageno,Buf);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;

	}		

	/***********************************************
	 * Description : Multi Thread enabled version of AddDocument() API
	 ****************************************************/	
	public int JPISAddDocument_MT(JtsConnection	JtsCon			,
							   String	JtsAddress		,
							   short	JtsPortId		,
							   String	cabinetName		,
							   short	oVolumeId		,
							   String	oFullPath		,
							   JPDBRecoverDocData	oDocDBData		,
							   String	UserIndex		,
							   JPISIsIndex	oNewIsIndex	)
	{
		Init();

		// The _MT variants take their connection as arguments, so there is no JtsIsrvr check.
		// Their error code comes from the exception's m_nError rather than from oRetVal.
		try {CPISDocumentTxn.AddDocument_MT(JtsCon, JtsAddress, JtsPortId,
										  cabinetName, oVolumeId, oFullPath,
										 oDocDBData,UserIndex,oNewIsIndex);}
		catch(JPISException e)
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;
	}

	/***********************************************
	 * Description : Multi Thread enabled version of AddDocument() API
	 ****************************************************/	
	public int JPISAddDocument_MT(String	ISProviderURL,
                         String	ISJndiContextFactory,
						 String 	ISLookupBean,
						 String	cabinetName			,
						 short	oVolumeId	          ,
						 String	oFullPath			  ,
						 JPDBRecoverDocData	oDocDBData                             ,
						 String	UserIndex     		  ,
						 JPISIsIndex	oNewIsIndex		   )
	{
		Init();

		try {CPISDocumentTxn.AddDocument_MT(ISProviderURL, ISJndiContextFactory, ISLookupBean,
			cabinetName, oVolumeId, oFullPath, oDocDBData, 
			UserIndex, oNewIsIndex);}
		catch(JPISException e)
		{	int Stat = e.m_nError;
		return Stat;
		}
		return 1;
	}
	/*
		Description : Multi Thread enabled version of Local GetDocInFile() API
	*/
	public int JPISGetDocInFile_MT(JtsConnection     JtsCon			,
								 String	   JtsAddress		,
								 short	   JtsPortId		,
								 String	   cabinetName		,
								 short	   SiteId		    ,
								 short     oVolumeId			,
								 int	   DocIndex			,
								 String	   UserIndex		,
								 String	   DocFileName		,
								 JPDBString  oSiteName		)
	{
		Init();
		try {CPISDocumentTxn.GetDocInFile_MT(JtsCon, JtsAddress,
											JtsPortId, cabinetName, SiteId,
											 oVolumeId, DocIndex,UserIndex, 
											 DocFileName, oSiteName);}
		catch(JPISException e)
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;
	}

	/*****************************************************
	 * Description: Get document attributes of a document
	 ******************************************************/
	public int JPISGetDocattrib_MT(	JtsConnection	JtsCon			,
								  String oJtsAddress  ,
								  short oJtsPortId    ,	
								  String oCabinetName ,
								  short SiteID        ,
								  short VolumeID      ,
								  int oDocIndex      ,
								  String UserIndex    ,
								  JPDBString oSiteName     ,
								  JPDBInteger oVolBlockId,
								  JPDBShort oRemotePortId ,
								  JPDBShort oRemoteSiteId ,
								  JPDBShort oDocHeader    ,
									JPDBShort oVolBlockHeader,
								  JPDBString oVolBlockPath,
								  JPDBString oRemoteSiteAddress,
								  JPDBString VolumeVersion,
								  JPDBShort oDiskID			,
								 JPDBInteger oDocsOnRemote,
								 JPDBInteger oStartOffset,
								 JPDBInteger oSQLStat,
								 JPDBInteger oDocSize,
								 JPDBShort oRemoteVolId)
		{
			Init();

			try{CPISDocumentTxn.GetDocattrib_MT( JtsCon		,
									oJtsAddress  ,
									  oJtsPortId    ,	
									oCabinetName ,
									SiteID        ,
									VolumeID      ,
									oDocIndex     ,
									UserIndex    ,
									oSiteName     ,
									oVolBlockId,
									oRemotePortId,
									oRemoteSiteId  ,
									oDocHeader    ,
								oVolBlockHeader,
									oVolBlockPath,
								oRemoteSiteAddress,
									VolumeVersion,
									oDiskID,
									oDocsOnRemote,
									oStartOffset,
									oSQLStat,
									oDocSize,
									oRemoteVolId);}
			catch(JPISException e)
				{	int Stat = e.m_nError;
					return Stat;
				}
			return 1;
		}
	public int JPISGetDocInFile_MT( short VolumeId, OutputStream Buf, JPDBInteger oVolBlockId, 
								   JPDBShort RemotePortId, JPDBShort RemoteSiteId, JPDBString VolBlockPath,
								   JPDBString RemoteSiteAdd, JPDBString Version, JPDBShort CachedDiskId, 	
								   JPDBInteger DocStartOffset , JPDBShort DocHeaderLen, JPDBInteger oDocSize, JPDBShort RemoteVolId,  int DocIndex)
	{
		int Stat = 0;
		Init();
		try 
		{
			CPISDocumentTxn.GetDocInFile_MT(VolumeId, Buf, oVolBlockId, RemotePortId, RemoteSiteId, VolBlockPath,
									RemoteSiteAdd, Version, CachedDiskId, DocStartOffset, DocHeaderLen, oDocSize, RemoteVolId, DocIndex);
		}
		catch(JPISException e)
		{	
			Stat = e.m_nError;
			return Stat;
		}
		return 1;		
	}
	/*
	Description: Multi Thread enabled version of Local GetDocInFile() API
	 */
	public int JPISGetDocInFile_MT(JtsConnection JtsCon          ,
								  String JtsAddress      ,
								  short  JtsPortId       ,
								  String cabinetName     ,
								  short  SiteId	       ,
								 short  VolumeId        ,
								 int   DocIndex      ,
								 String UserIndex    ,
								OutputStream Buf,
								JPDBString  oSiteName)
	{
		Init();

		try { CPISDocumentTxn.GetDocInFile_MT(JtsCon,JtsAddress,JtsPortId,cabinetName,SiteId,VolumeId,
											  DocIndex,UserIndex,Buf,oSiteName);}
		catch(JPISException e)
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;
	}

	/*
	Description : Multi Thread enabled version of Local GetPage() API
	Parameters  :   
				PageNumber - Page to be returned
	 */
	public int JPISGetPage_MT (	JtsConnection JtsCon,
							 String JtsAddress, 
							 short JtsPortId ,
							 String CabinetName,
							 short SiteId	   ,
							 short VolumeID  ,
							 int DocIndex,
							 String UserIndex,
							 int PageNumber,
							 ByteArrayOutputStream Buf
		 						)
	{
		Init();

		try
		{
			CPISDocumentTxn.GetPage_MT(  JtsCon,
										 JtsAddress, 
										 JtsPortId  ,
										 CabinetName,
                       SiteId       ,
                       VolumeID     ,
			                 DocIndex     ,
			                 UserIndex    ,
			                 PageNumber   ,
			                 Buf 
			                  );
		}
		catch(JPISException e)
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;
	}	

	/*****************************************************
	 Description: Multi enabled function to return a Page of the document using buffer
	 Parameters:
				Buf				- Buffer containing the the page data to be returned
	******************************************************/
	public int JPISGetPage_MT( short VolumeId,
						int DocIndex,
						int PageNumber,
						ByteArrayOutputStream Buf,
						JPDBInteger oVolBlockId,
						JPDBString  oVolBlockPath,
						JPDBInteger oDocOffset,
						JPDBInteger oDocSize,
						JPDBShort   oRemoteSiteId,
						JPDBString  oRemoteSiteAdd,
						JPDBShort   oRemotePortId,
						JPDBString VolVersion,
						JPDBShort oDocHeaderLen,
						JPDBShort oCachedDiskId,
						JPDBShort oRemoteVolId
					)
	{
		Init();

		try{
			CPISDocumentTxn.GetPage_MT( VolumeId, DocIndex, PageNumber, Buf, oVolBlockId, oVolBlockPath, 
					oDocOffset, oDocSize, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, VolVersion, oDocHeaderLen,oCachedDiskId,  oRemoteVolId);	
			}
		catch(JPISException e)
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;

	}

	/***********************************************
	 * Desc	  : Multi Thread enabled version of LocalCreateVolume
	 *************************************************/
	public int JPISCreateVolume_MT ( JtsConnection JtsCon,
									 String JtsAddress,
									 short JtsPortId,
									 String cabinetName,
									 short HomeSite, 
									 String VolumeName,
									 short oVolumeBlockSize,
									 String oDefaultPath,
									 char ReplicateType,
									 JPDBShort NewVolumeId
								   )

	{ 
	  Init();

		try {												  
			 CPISVolumeTxn.CreateVolume_MT ( JtsCon, JtsAddress, JtsPortId, 
											cabinetName, HomeSite, VolumeName,
											oVolumeBlockSize, oDefaultPath, ReplicateType,
											NewVolumeId);
			}
		catch(JPISException e)
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;			 												
	}

	/*****************************************************
		Description : Function to delete a document (finally)
			Parameters  :
				cabinetName			- name of cabinet
				oIsIndex				- Document Index
			Returns     :   
				This funciton returns 1 if successfully completed
				otherwise return appropriate error no
	*******************************************************/
	public int JPISDeleteDoc_MT ( JtsConnection	JtsCon,
									String 	JtsAddress,
									short 	JtsPortId,
									String 	cabinetName,
								JPISIsIndex oIsIndex )
	{
		Init();

		try
		{
			CPISDocumentTxn.DeleteDoc_MT 	(	JtsCon,
												JtsAddress,
												JtsPortId,
												cabinetName,
												oIsIndex);
		}
		catch(JPISException e )
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;
	}
	/*****************************************************
		Description : Function to salvage a document
			Parameters  :
				cabinetName			- name of cabinet
				oIsIndex			- Document Index
			Returns     :   
				This funciton returns 1 if successfully completed
				otherwise return appropriate error no
	*******************************************************/
	public int JPISSalvageDoc_MT ( JtsConnection	JtsCon,
									String 	JtsAddress,
									short 	JtsPortId,
									String 	cabinetName,
									JPISIsIndex oIsIndex )
	{
		Init();

		try
		{
			CPISDocumentTxn.SalvageDoc_MT 	(	JtsCon,
												JtsAddress,
												JtsPortId,
												cabinetName,
												oIsIndex);
		}
		catch(JPISException e )
		{	int Stat = e.m_nError;
			return Stat;
		}
		return 1;
	}
	/*
		Description : Replicate a volume block to destiantion site
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId			: Volume that has to be replicated
					oDestSiteId			: Site Id on which volume block will be replicated
					VolBlockID			: Volume block to replicate
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/

	public int JPISReplicateVolumeBlock(String cabinetName,	short  oVolumeId,
		short oDestSiteId, int  VolBlockID)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ReplicateVolumeBlock(cabinetName,
											oVolumeId, 
											oDestSiteId,
											VolBlockID);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;

	}	

		/*
		Description : Gets List of volblocks of a Volume for replication
		Parameters  :
					cabinetName			: Name of cabinet
					oVolumeId					: Volume Id for which list has to be returned
					oSiteId					: Id of site 
					oNoOfBlocks					: Number of blocks returned
					oBlParamsList				: Blocks List
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISGetVolumeBlocksListForReplication(String cabinetName,short oVolumeId,short oSiteId,
												   JPDBInteger oNoOfBlocks,Vector oBlParamsList)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISReportTxn.GetVolumeBlocksListForReplication(cabinetName,oVolumeId,oSiteId,oNoOfBlocks,oBlParamsList);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
		
	}
	/**
	 * Asks the optional config locator class, through reflection, for Omni_Config_Location. It
	 * returns "" when the class is absent, loading reports no success, or any call fails, so
	 * callers never receive null.
	 */
	public static String readLog4j(){
		Object[] input_Param_Values =  new Object[1] ;
		Class[] input_Param_Type = new Class[1];
		try {
			Class configLocator=Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			
			Method getInstance=configLocator.getMethod("getInstance");
			Object configInstance=getInstance.invoke(null);

			String confLocation=null;
			String loadStatus=null;
			if(configInstance!=null) {
				Method loadProperty=configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);		
				
				Method getStatus=configLocator.getDeclaredMethod("getStatus");		
				loadStatus=getStatus.invoke(configInstance).toString();
				if(loadStatus=="true"){				
					input_Param_Type[0] = Class.forName("java.lang.String");
			
					Method getLocation=configLocator.getDeclaredMethod("getLocation",input_Param_Type);
					input_Param_Values[0] = "Omni_Config_Location";
					confLocation=getLocation.invoke(configInstance,input_Param_Values).toString();
					getLocation=null;
				}
			loadProperty=null;
			getStatus=null;
				}
			configInstance=null;
			getInstance=null;	
			input_Param_Values[0] = null;
			if(confLocation==null){
				confLocation = "";
			}
			return confLocation;
		} catch (ClassNotFoundException e) {
				JerrLog.debug("",e);
		}
					catch(Exception e){
                        JerrLog.debug("",e);
					}


			return ""; //if any exception is handled.
	}

	/**
	 * Same as readLog4j() but checks getStatusOmniLogsLocator and looks up the given tag, for
	 * example "Omni_Logs_Location".
	 */
	public static String readLog4j(String logLocation){
		Object[] input_Param_Values =  new Object[1] ;
		Class[] input_Param_Type = new Class[1];
		try {
			Class configLocator=Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			
			Method getInstance=configLocator.getMethod("getInstance");
			Object configInstance=getInstance.invoke(null);

			String confLocation=null;
			String loadStatus=null;
			if(configInstance!=null) {
				Method loadProperty=configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);		
				
				Method getStatus=configLocator.getDeclaredMethod("getStatusOmniLogsLocator");		
				loadStatus=getStatus.invoke(configInstance).toString();
				if(loadStatus=="true"){				
					input_Param_Type[0] = Class.forName("java.lang.String");
			
					Method getLocation=configLocator.getDeclaredMethod("getLocation",input_Param_Type);
					input_Param_Values[0] = logLocation;
					confLocation=getLocation.invoke(configInstance,input_Param_Values).toString();
					getLocation=null;
				}
			loadProperty=null;
			getStatus=null;
				}
			configInstance=null;
			getInstance=null;	
			input_Param_Values[0] = null;
			if(confLocation==null){
				confLocation = "";
			}
			return confLocation;
		} catch (ClassNotFoundException e) {
                    JerrLog.debug("",e);
		}
					catch(Exception e){
			JerrLog.debug("",e);
					}


			return ""; //if any exception is handled.
	}
	/**
	 * Under the JBoss log4j bridge repository, loggers come from ISLogManager. Otherwise they come
	 * from plain log4j.
	 */
	public static Logger getLogger(String loggerName) {  
		Logger logger = null;  
		  
		if(loggerRepositoryCheck.getClass().getName().equals("org.jboss.logmanager.log4j.BridgeRepository")){                   
			logger = ISPack.ISLogManager.getLogger(loggerName);
		}  
		else{  
			logger = Logger.getLogger(loggerName);  
		}  
	  
		return logger;  
	}  	
	
	public static void configureProperty(String configFileName) {
		
		if(loggerRepositoryCheck.getClass().getName().equals("org.jboss.logmanager.log4j.BridgeRepository")){   
			propertyConfigurator.doConfigure(configFileName, ISPack.ISLogManager.getLoggerRepository());
		}  
		else{  
			propertyConfigurator.doConfigure(configFileName, LogManager.getLoggerRepository());
		}  
	  }
	  
	/**
	 * The repository is chosen the same way as in getLogger, so the loggers and their
	 * configuration stay in the same repository.
	 */
	public static void configureProperty(Properties pLog4j) {
		if(loggerRepositoryCheck.getClass().getName().equals("org.jboss.logmanager.log4j.BridgeRepository")){   
			propertyConfigurator.doConfigure(pLog4j, ISPack.ISLogManager.getLoggerRepository());
		}  
		else{  
			propertyConfigurator.doConfigure(pLog4j, LogManager.getLoggerRepository());
		}  
	  }  
	  
	/**
	 * Loads IS.ini into the static settings and returns the value of one tag. Only LogPath,
	 * Encoding, SMSTimeOut, SMSReadInterval, SMSRetryCount and SMSGenerateLog are recognised, and
	 * any other tag returns "". The file is re-parsed on every call.
	 */
	public static String readIni(String Tag){
		String LogPath = "";
		try
		{
			Object[] input_Param_Values =  new Object[1] ;
			Class[] input_Param_Type = new Class[1];
			// IS.ini is read from the working directory unless the config locator gives a
			// location, in which case <location>/IS.ini is used.
			File IniFileObj = new File("IS.ini");
			try
			{
                Class configLocator=Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");

                Method getInstance=configLocator.getMethod("getInstance");
                Object configInstance=getInstance.invoke(null);
                if(configInstance!=null) 
                {
                        Method loadProperty=configLocator.getDeclaredMethod("loadProperty");
                        loadProperty.invoke(configInstance);		

                        Method getStatus=configLocator.getDeclaredMethod("getStatus");		
                        String loadStatus=getStatus.invoke(configInstance).toString();
                        if(loadStatus=="true")
                        {				
                                input_Param_Type[0] = Class.forName("java.lang.String");
                                Method getLocation=configLocator.getDeclaredMethod("getLocation",input_Param_Type);
                                input_Param_Values[0] = "Omni_Config_Location";
								String confLocation=getLocation.invoke(configInstance,input_Param_Values).toString();
                                IniFileObj  = new File(confLocation+File.separator+"IS.ini");
								getLocation=null;
                        }
                        loadProperty=null;
                        getStatus=null;
                }
				configInstance=null;
				getInstance=null;	
				input_Param_Values[0] = null;
			} 
			catch (ClassNotFoundException e) 
			{
                JerrLog.debug("",e);
			}

			// A missing or empty file leaves every setting at its current value, and the summary
			// below is still logged.
			long IniLength = IniFileObj.length();
			FileReader IniFileReader = null;
			if(IniFileObj.exists())
			{
				IniFileReader = new FileReader(IniFileObj);
				if(IniLength != 0)
				{
					// The buffer size is the file length, and a single read call is used to fill
					// it.
					char[] IniChars = new char[(int)IniLength];
					IniFileReader.read(IniChars, 0, (int)IniLength);
					IniFileReader.close();
					String IniFile = new String(IniChars);
					XMLParser OutXML = new XMLParser(IniFile,true);
					LogPath = OutXML.getValueOf("LogPath",true);
					if(LogPath != "")
					{
						RepLog = LogPath;
					}
					String TmpEncoding = OutXML.getValueOf("Encoding",true);
					if(!TmpEncoding.equalsIgnoreCase(""))
						ISEncoding = TmpEncoding;
					String TmpStrSMSTimeOut = OutXML.getValueOf("SMSTimeOut",true);
					int TmpSMSTimeOut = SMSTimeOut;
					try
					{
						TmpSMSTimeOut = Integer.parseInt(TmpStrSMSTimeOut);
					}
					catch( Exception e)
					{
                        JerrLog.debug("",e);
					}
					// A value that does not parse, or a negative value, keeps the previous
					// setting. For example "abc" or "-5" leaves SMSTimeOut at 60000 ms.
					if(TmpSMSTimeOut >= 0)
						SMSTimeOut = TmpSMSTimeOut;
					//Added for SMS Configuration
					String TmpStrSMSSleepTime = OutXML.getValueOf("SMSReadInterval",true);
					int TmpSMSSleepTime = SMS_READ_SLEEP_TIME;
					try{
						TmpSMSSleepTime =Integer.parseInt(TmpStrSMSSleepTime);
					}
					catch(Exception e)
					{
                        JerrLog.debug("",e);
					}
					if(TmpSMSSleepTime >= 0)
						SMS_READ_SLEEP_TIME = TmpSMSSleepTime;
					String TmpStrSMSRetryCount = OutXML.getValueOf("SMSRetryCount",true);
					int	TmpSMSRetryCount = SMS_NO_OF_RETRYS;
					try
					{
						TmpSMSRetryCount = Integer.parseInt(TmpStrSMSRetryCount);
					}
					catch(Exception e)
					{
                        JerrLog.debug("",e);
					}
					if(TmpSMSRetryCount >= 0)
						SMS_NO_OF_RETRYS = TmpSMSRetryCount;
					String TmpStrSMSGenLog = OutXML.getValueOf("SMSGenerateLog",true);
					// Only the exact text "false", in any case, turns SMS logging off. An absent
					// tag leaves it on.
					if(TmpStrSMSGenLog.equalsIgnoreCase("false"))
						SMS_GENERATE_LOG = false;
					
					
					try
					{
						String TmpIsJNDI = OutXML.getValueOf("IsJNDI",true);
						if(TmpIsJNDI.equalsIgnoreCase("true"))
							IsJNDI = true;
					}
					catch(Exception ex)
					{
						IsJNDI = false;
					}
					//HomeFolder
					HomeFolder = IniFileObj.getParent();
					if(HomeFolder == null)
						HomeFolder = System.getProperty("user.dir");
					
		  			 //ProxyHost
					try
					{
						ProxyHost = OutXML.getValueOf("ProxyHost",true);
					}
					catch(Exception ex)
					{
						ProxyHost = "";
					}
					//ProxyPort
					try
					{
						String strTempPort = OutXML.getValueOf("ProxyPort",true);
						// An empty ProxyPort keeps -1, and -1 disables the proxy when the S3
						// client is built. A non-numeric value also resets the port to -1.
						if(strTempPort != "")
							ProxyPort = Integer.parseInt(strTempPort);
					}
					catch(Exception ex)
					{
						ProxyPort = -1;
					}
					//ProxyUserName
					try
					{
						ProxyUserName = OutXML.getValueOf("ProxyUserName",true);
					}
					catch(Exception ex)
					{
						ProxyUserName = "";
					}
					//ProxySecretWord
					try
					{
						proxySecretWord = OutXML.getValueOf("ProxyPassword",true);
					}
					catch(Exception ex)
					{
						proxySecretWord = "";
					}
					//region
					try
					{
						region = OutXML.getValueOf("region",true);
					}
					catch(Exception ex)
					{
						region = "";
					}
					//Describes whether enableRoleBasedAccess is present or not
					try
					{
						String strTempCache = OutXML.getValueOf("enableRoleBasedAccess",true);
						if(strTempCache.equalsIgnoreCase("true"))
							enableRoleBasedAccess = true;
					}
					catch(Exception ex)
					{
						enableRoleBasedAccess = false;
					}
					//Cache added documents if AddCache tag is true
					try
					{
						String strTempCache = OutXML.getValueOf("AddCache",true);
						if(strTempCache.equalsIgnoreCase("true"))
							cacheAddDocs = true;
					}
					catch(Exception ex)
					{
						cacheAddDocs = false;
					}
					//Cache pages if PageCache tag is true
					try
					{
						String strTempCache = OutXML.getValueOf("PageCache",true);
						if(strTempCache.equalsIgnoreCase("true"))
							cachePageDocs = true;
					}
					catch(Exception ex)
					{
						cachePageDocs = false;
					}
					
					//S3DelayInterval
					try
					{
						S3DelayInterval = OutXML.getValueOf("S3DelayInterval",true);
					}
					catch(Exception ex)
					{
						S3DelayInterval = "";
					}					
					//CacheDir
					try
					{
						String strTempCache = OutXML.getValueOf("CacheDir",true);
						// An empty CacheDir falls back to the relative folder CacheDocs. The
						// folder is created at once.
						if(strTempCache.equalsIgnoreCase(""))
							strTempCache = "CacheDocs";
						CacheDir = new File(strTempCache);
						CacheDir.mkdirs();
					}
					catch(Exception ex)
					{
						String strTempCache = "CacheDocs";
						CacheDir = new File(strTempCache);
						CacheDir.mkdirs();
					}

					String TmpIIOPURL = OutXML.getValueOf("ProviderUrl",true);
					ISIIOPURL = TmpIIOPURL;
					String TmpJndiServerName = OutXML.getValueOf("jndiServerName",true);
					ISJndiServerName = TmpJndiServerName;
					String TmpJndiServerPort = OutXML.getValueOf("jndiServerPort",true);
					ISJndiServerPort = TmpJndiServerPort;
					String TmpJndiContextFactory = OutXML.getValueOf("JndiContextFactory",true);
					ISJndiContextFactory = TmpJndiContextFactory;
					String TmpLookupBean = OutXML.getValueOf("LookupBean",true);
					// JNDI mode needs a LookupBean, so an empty one turns IsJNDI off even if the
					// IsJNDI tag said true.
					if(!TmpLookupBean.equalsIgnoreCase(""))
						ISLookupBean=TmpLookupBean;
					else
						IsJNDI = false;
					ISUrlPackagePrefix = OutXML.getValueOf("UrlPackagePrefix",true);

					ISPartitionName = OutXML.getValueOf("PartitionName",true);
		
					if(ISPartitionName.equals(""))
					{
						// Without a PartitionName the JBoss partition system property is used,
						// with DefaultPartition when that property is unset.
						ISPartitionName = System.getProperty("jboss.partition.name","DefaultPartition");
						ISPartitionName = encodeForLDAP(ISPartitionName);
					}
					StringBuilder tmpStr = null;         
					String tempSrvrInfo = null;
					tempSrvrInfo = new StringBuilder(OutXML.getValueOf("J2eeServersList",true)).toString();
					XMLParser tmpSrvrs = new XMLParser(tempSrvrInfo);
					int n = tmpSrvrs.getNoOfFields("ServerInfo");

					// Each ServerInfo with IsJNDI true is looked up right away. A lookup failure
					// throws JtsException, which the outer catch only logs, so later servers and
					// all the settings after this loop are skipped.
					for(int i=0;i<n;++i)
					{
						tempSrvrInfo = tmpSrvrs.getNextValueOf("ServerInfo");
						if(!tempSrvrInfo.equalsIgnoreCase(""))
						{
							XMLParser tmpSrvr = new XMLParser(tempSrvrInfo,true);
							String tmp_IsJNDI = tmpSrvr.getValueOf("IsJNDI",true);
							if(tmp_IsJNDI.trim().equalsIgnoreCase("true"))
							{
								String tmp_ProviderUrl = tmpSrvr.getValueOf("ProviderUrl",true);
								String tmp_jndiServerName = tmpSrvr.getValueOf("jndiServerName",true);
								String tmp_jndiServerPort = tmpSrvr.getValueOf("jndiServerPort",true);
								String tmp_JndiContextFactory = tmpSrvr.getValueOf("JndiContextFactory",true);
								String tmp_LookupBean = tmpSrvr.getValueOf("LookupBean",true);
								NGOClientServiceHandlerHome      tmp_obj = null;
								String key = tmp_jndiServerName;
								try
								{
									Properties env = new Properties();
									
									env.put(Context.INITIAL_CONTEXT_FACTORY, tmp_JndiContextFactory);
							
									env.put(Context.PROVIDER_URL, tmp_ProviderUrl + tmp_jndiServerName + ":" + tmp_jndiServerPort);
									
									Context        ctx = new InitialContext(env);   
									Object         home = ctx.lookup(tmp_LookupBean); 
									tmp_obj = (NGOClientServiceHandlerHome) PortableRemoteObject.narrow(home, NGOClientServiceHandlerHome.class);
            					}
								catch(NamingException e)
								{
                                	JerrLog.debug("",e);
									throw new JtsException(-1012,"Lookup Fail."+e.getMessage());			
								}
								catch(Exception e)
								{
                                    JerrLog.debug("",e);
									throw new JtsException(-1012,"Lookup Error."+e.getMessage());			 	
								}
								catch(Error e)
								{
                                     JerrLog.debug("",e);
									throw new JtsException(-1012,"Lookup Error."+e.getMessage());			 	
								}
			 
								// Keyed by JNDI server name, and the first entry wins. A later
								// server with the same name does not replace it.
								if(!AppServers.containsKey(key))
									{
										AppServers.put(key, tmp_obj);
										tmp_obj = null;
									}
							
							}
						}
					}
					String TmpISPACKTIMELOG = OutXML.getValueOf("ISPACKTIMELOG",true);
					if(TmpISPACKTIMELOG.equalsIgnoreCase("true"))
						ISPACKTIMELOG = true;
				
					//ISCLUSTER
					String TmpISCLUSTER = OutXML.getValueOf("ISCLUSTER",true);
					if(TmpISCLUSTER.equalsIgnoreCase("true"))
						ISCLUSTER = true;

					//ISCheckSum
					String TmpISCheckSum = OutXML.getValueOf("CHECKSUM",true);
					if(TmpISCheckSum.equalsIgnoreCase("true"))
						ISCheckSum = true;

					String CabinetStrTmp = new String();
					String CabName = null;
					String temp_IsJNDI = null;
					String StrCabName = OutXML.getValueOf("Cabinets",true);
					XMLParser OutXML1 = new XMLParser(StrCabName);
					int noOfFields = OutXML1.getNoOfFields("Cabinet");

					// Only cabinets with IsJNDI true are recorded. Each keeps its own JNDI
					// environment, and the first entry for a cabinet name wins.
					while(noOfFields > 0)
					{
						CabinetStrTmp = OutXML1.getNextValueOf("Cabinet");
						XMLParser CabinetXML = new XMLParser(CabinetStrTmp,true);
						CabName = CabinetXML.getValueOf("CabinetName",true);
						temp_IsJNDI = CabinetXML.getValueOf("IsJNDI",true);
						if(temp_IsJNDI.trim().equalsIgnoreCase("true"))
						{
							String temp_ProviderUrl = CabinetXML.getValueOf("ProviderUrl",true);
							String temp_jndiServerName = CabinetXML.getValueOf("jndiServerName",true);
							String temp_jndiServerPort = CabinetXML.getValueOf("jndiServerPort",true);
							String temp_JndiContextFactory = CabinetXML.getValueOf("JndiContextFactory",true);
							String temp_LookupBean = CabinetXML.getValueOf("LookupBean",true);
							String temp_UrlPackage = CabinetXML.getValueOf("UrlPackagePrefix",true);
							String temp_Partition = CabinetXML.getValueOf("PartitionName",true);
							Properties env = new Properties();
							env.put("INITIAL_CONTEXT_FACTORY", temp_JndiContextFactory );
							env.put("PROVIDER_URL", temp_ProviderUrl + temp_jndiServerName + ":" +temp_jndiServerPort );

							env.put("LOOKUP_BEAN", temp_LookupBean );
							env.put("URLPACKAGE_PREFIX",temp_UrlPackage );
							env.put("PARTITION_NAME",temp_Partition);

							if(!CabAppServer.containsKey(CabName))
								CabAppServer.put(CabName, env);
						}						
						noOfFields --;
					}
					// ISReadIni becomes true once at least one cabinet has its own JNDI settings.
					// Nothing here sets it back to false.
					if(!CabAppServer.isEmpty())
						ISReadIni = true;
				}
			}
		}
		catch(Exception e)
		{
            JerrLog.debug("Exception in reading IS.ini",e);
		}	
		// The global provider URL is built only when JNDI is on and all three parts are present.
		// Otherwise any earlier value is kept.
		if((IsJNDI == true) && !(ISIIOPURL.equals("")) && !(ISJndiServerName.equals("")) && !(ISJndiServerPort.equals("")))
		{
			ISProviderURL = ISIIOPURL + ISJndiServerName + ":" + ISJndiServerPort;
		}

		// The settings summary is logged only on the first call in the process, because the flag
		// is cleared straight after.
		if(GenerateISIniLog)
		{
		
		Date dd=new Date();
		CPISGeneral.ErrorLog(6,0,"Panorama Image Server","Image Server Initialized on "+dd
						+ " Replication Log File:" 
						+ RepLog + ": Image Server Encoding :"
						+ ISEncoding + ": SMS TimeOut :" + SMSTimeOut
						+ ": SMS Read Interval :" + SMS_READ_SLEEP_TIME 
						+ ": SMS Retry Count :" + SMS_NO_OF_RETRYS
						+ ": SMS Generate Log Flag :" + SMS_GENERATE_LOG
						+ ": JNDI Lookup Enabled : " + IsJNDI 
						+ ": ISLookupBean : "+ ISLookupBean
						+ ": Provider URL :" + ISIIOPURL
						+ ": JNDI Server Name :" + ISJndiServerName
						+ ": JNDI Server Port :"+ ISJndiServerPort 
						+ ": Image Server JNDI ContextFactory :" + ISJndiContextFactory 
						+ ": ISPACKTIMELOG : " + ISPACKTIMELOG 
						+ ": HomeFolder : " + HomeFolder 
						+ ": ProxyHost : " + ProxyHost 
						+ ": ProxyPort : " + ProxyPort 
						+ ": ProxyUserName : " + ProxyUserName
						+ ": cacheAddDocs : " + cacheAddDocs
						+ ": cachePageDocs : " + cachePageDocs
						+ ": CacheDir : " + CacheDir
						+ " : ISCLUSTER : " + ISCLUSTER
						+ " : ISCheckSum : " + ISCheckSum
						+ " : ISReadIni : " + ISReadIni
						+ " : ");
			GenerateISIniLog = false;
		}		
		if(Tag.equalsIgnoreCase("LogPath"))
		{
			return RepLog;
		}
		else if(Tag.equalsIgnoreCase("Encoding"))
		{
			return ISEncoding;
		}
		else if(Tag.equalsIgnoreCase("SMSTimeOut"))
		{
			return ""+SMSTimeOut;
		}
		else if(Tag.equalsIgnoreCase("SMSReadInterval"))
		{
			return ""+SMS_READ_SLEEP_TIME;
		}
		else if(Tag.equalsIgnoreCase("SMSRetryCount"))
		{
			return ""+SMS_NO_OF_RETRYS;
		}
		else if(Tag.equalsIgnoreCase("SMSGenerateLog"))
		{
			return ""+SMS_GENERATE_LOG;
		}
		return "";
	}

	/*
		Description : Reads an SMS parameter of a site of the given cabinet from IS.ini
					  Site values are cached per cabinet
	*/
	public static String readIniForSMS(String Parameter, int siteId, String CabinetName)
	{
		String ReturnParam = "";
		Hashtable SMSSiteInfoMap = null;
		SMSSiteInfo SiteInfo = null;
		// A cache hit answers only SMSIp and SMSPort. Any other parameter, or a miss, rebuilds the
		// cache from IS.ini.
		if((SMSSiteInfoMap = (Hashtable)SMSInfo.get(CabinetName)) != null
			&& (SiteInfo = (SMSSiteInfo)SMSSiteInfoMap.get(""+siteId)) != null)
		{
			if(Parameter.equalsIgnoreCase("SMSIp"))
				return SiteInfo.SMSIPAddress;
			if(Parameter.equalsIgnoreCase("SMSPort"))
				return ""+SiteInfo.Port;
		}
		// The whole cache is dropped before the re-read, so entries for other cabinets go too.
		// Only the requested cabinet is stored again.
		SMSInfo = new Hashtable();
		try
		{
			// This overload always reads IS.ini from the working directory. It does not ask the
			// config locator.
			File IniFileObj = new File("IS.ini");
			long IniLength = IniFileObj.length();
			FileReader IniFileReader = null;
			if(IniFileObj.exists())
			{
				IniFileReader = new FileReader(IniFileObj);
				if(IniLength != 0)
				{
					char[] IniChars = new char[(int)IniLength];
					IniFileReader.read(IniChars, 0, (int)IniLength);
					IniFileReader.close();
					// The file is upper-cased before parsing, so tag names and Parameter are
					// matched in upper case. Cache keys are the upper-cased cabinet names from the
					// file.
					String IniFile = new String(IniChars).toUpperCase();
					XMLParser IniXML = new XMLParser(IniFile);
					String StrCabName = IniXML.getValueOf("Cabinets");
					XMLParser OutXML = new XMLParser(StrCabName);
					int noOfFields = OutXML.getNoOfFields("Cabinet");
					while(noOfFields > 0)
					{
						String CabinetStrTmp = new String();
						CabinetStrTmp = OutXML.getNextValueOf("Cabinet");
						XMLParser CabinetXML = new XMLParser(CabinetStrTmp);
						String CabName = CabinetXML.getValueOf("CabinetName");
						if(CabName.equalsIgnoreCase(CabinetName))
						{
							String StrSites = CabinetXML.getValueOf("Sites");
							XMLParser SitesXML = new XMLParser(StrSites);
							int noOfSites = SitesXML.getNoOfFields("Site");
							SMSSiteInfoMap = new Hashtable();
							while(noOfSites > 0)
							{
								String SiteIdStrTmp = new String();
								String SiteStr = SitesXML.getNextValueOf("Site");
								XMLParser Site_XML = new XMLParser(SiteStr);
								SiteIdStrTmp = Site_XML.getValueOf("SiteId");
								int SiteIdTmp;
								try
								{
									SiteIdTmp = Integer.parseInt(SiteIdStrTmp);
								}
								catch(NumberFormatException e)
								{
									// skip a site with an invalid id
									noOfSites--;
									// A site whose id is not a number is skipped and not cached.
									// The counter is decremented here because continue jumps past
									// the decrement at the end of the loop.
									continue;
								}
								// ReturnParam keeps the value from the last site whose id matches.
								// It stays "" when no site matches.
								if(SiteIdTmp == siteId)
									ReturnParam = Site_XML.getValueOf(Parameter);
								SMSSiteInfoMap.put(SiteIdStrTmp,
										new SMSSiteInfo(Site_XML.getValueOf("SMSIp"), Site_XML.getValueOf("SMSPort")));
								noOfSites--;
							}
							SMSInfo.put(CabName, SMSSiteInfoMap);
						}
						noOfFields--;
					}
					return ReturnParam;
				}
			}
		}
		catch(Exception e)
		{
			JerrLog.debug("",e);
		}
		return ReturnParam;
	}

	/*
		Description : Reads an SMS parameter from IS.ini in the configuration location
	*/
	public static String readIniForSMS(String Parameter)
	{
		String ReturnParam = "";
		Object[] input_Param_Values =  new Object[1] ;
		Class[] input_Param_Type = new Class[1];
		File IniFileObj = new File("IS.ini");
		try
		{
			Class configLocator=Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			Method getInstance=configLocator.getMethod("getInstance");
			Object configInstance=getInstance.invoke(null);
			if(configInstance!=null)
			{
				Method loadProperty=configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);
				Method getStatus=configLocator.getDeclaredMethod("getStatus");
				String loadStatus=getStatus.invoke(configInstance).toString();
				if(loadStatus=="true")
				{
					input_Param_Type[0] = Class.forName("java.lang.String");
					Method getLocation=configLocator.getDeclaredMethod("getLocation",input_Param_Type);
					input_Param_Values[0] = "Omni_Config_Location";
					String confLocation=getLocation.invoke(configInstance,input_Param_Values).toString();
					IniFileObj = new File(confLocation+File.separator+"IS.ini");
					if(DebugLog.isDebugEnabled())
						DebugLog.debug("Path of IS.ini file is : "+IniFileObj);
					getLocation=null;
				}
				loadProperty=null;
				getStatus=null;
			}
			configInstance=null;
			getInstance=null;
			input_Param_Values[0] = null;
			long IniLength = IniFileObj.length();
			FileReader IniFileReader = null;
			if(IniFileObj.exists())
			{
				IniFileReader = new FileReader(IniFileObj);
				if(IniLength != 0)
				{
					char[] IniChars = new char[(int)IniLength];
					IniFileReader.read(IniChars, 0, (int)IniLength);
					IniFileReader.close();
					String IniFile = new String(IniChars).toUpperCase();
					XMLParser IniXML = new XMLParser(IniFile);
					ReturnParam = IniXML.getValueOf(Parameter);
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			JerrLog.debug("",e);
		}
		catch(IllegalAccessException e)
		{
			JerrLog.debug("",e);
		}
		catch(InvocationTargetException e)
		{
			JerrLog.debug("",e);
		}
		catch(SecurityException e)
		{
			JerrLog.debug("",e);
		}
		catch(NoSuchMethodException e)
		{
			JerrLog.debug("",e);
		}
		catch(ClassNotFoundException e)
		{
			JerrLog.debug("",e);
		}
		catch(IOException e)
		{
			JerrLog.debug("",e);
		}
		catch(Exception e)
		{
			JerrLog.debug("",e);
		}
		return ReturnParam;
	}

	/*
		Description : Reads an SMS parameter from the cabinet specific IS.ini
	*/
	public static String readIniForSMS(String Parameter, String CabinetName)
	{
		String ReturnParam = "";
		Object[] input_Param_Values =  new Object[1] ;
		Class[] input_Param_Type = new Class[1];
		File IniFileObj = new File("IS.ini");
		try
		{
			Class configLocator=Class.forName("com.newgen.omni.jts.srvr.OmniConfigLocator");
			Method getInstance=configLocator.getMethod("getInstance");
			Object configInstance=getInstance.invoke(null);
			if(configInstance!=null)
			{
				Method loadProperty=configLocator.getDeclaredMethod("loadProperty");
				loadProperty.invoke(configInstance);
				Method getStatus=configLocator.getDeclaredMethod("getStatus");
				String loadStatus=getStatus.invoke(configInstance).toString();
				if(loadStatus=="true")
				{
					input_Param_Type[0] = Class.forName("java.lang.String");
					Method getLocation=configLocator.getDeclaredMethod("getLocation",input_Param_Type);
					input_Param_Values[0] = "Omni_Config_Location";
					String confLocation=getLocation.invoke(configInstance,input_Param_Values).toString();
					// When the config locator answers, the file is taken from
					// <location>/ngdbini/Custom/<cabinet>/IS.ini. Otherwise ./IS.ini is used.
					IniFileObj = new File(confLocation+File.separator+"ngdbini"+File.separator+"Custom"
							+File.separator+CabinetName+File.separator+"IS.ini");
					if(DebugLog.isDebugEnabled())
						DebugLog.debug("Path of IS.ini file is : "+IniFileObj);
					getLocation=null;
				}
				loadProperty=null;
				getStatus=null;
			}
			configInstance=null;
			getInstance=null;
			input_Param_Values[0] = null;
			long IniLength = IniFileObj.length();
			FileReader IniFileReader = null;
			if(IniFileObj.exists())
			{
				IniFileReader = new FileReader(IniFileObj);
				if(IniLength != 0)
				{
					char[] IniChars = new char[(int)IniLength];
					IniFileReader.read(IniChars, 0, (int)IniLength);
					IniFileReader.close();
					String IniFile = new String(IniChars).toUpperCase();
					XMLParser IniXML = new XMLParser(IniFile);
					ReturnParam = IniXML.getValueOf(Parameter);
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			JerrLog.debug("",e);
		}
		catch(IllegalAccessException e)
		{
			JerrLog.debug("",e);
		}
		catch(InvocationTargetException e)
		{
			JerrLog.debug("",e);
		}
		catch(SecurityException e)
		{
			JerrLog.debug("",e);
		}
		catch(NoSuchMethodException e)
		{
			JerrLog.debug("",e);
		}
		catch(ClassNotFoundException e)
		{
			JerrLog.debug("",e);
		}
		catch(IOException e)
		{
			JerrLog.debug("",e);
		}
		catch(Exception e)
		{
			JerrLog.debug("",e);
		}
		return ReturnParam;
	}

	/*
		Description : Locks a volume block for the given user and process
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISLockObject(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId,
							short ProcId, JPDBInteger LockBy, JPDBShort ForProcId, JPDBInteger oSQLStat)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			// The site id is passed before the volume id here, so the argument order differs from
			// this method's own parameters.
			CPISVolumeTxn.LockObject(cabinetName,SiteId,VolumeId,VolBlockId,UserId,ProcId,LockBy,ForProcId,oSQLStat);
		}
		catch(JPISException Excep)
		{
            JerrLog.debug("",Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Unlocks a volume block
		Returns     :   
					This funciton returns 1 if successfully completed
					otherwise return appropriate error no
	*/
	public int JPISUNLockObject(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId,
							JPDBInteger oSQLStat)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.UNLockObject(cabinetName,SiteId,VolumeId,VolBlockId,oSQLStat);
		}
		catch(JPISException Excep)
		{
            JerrLog.debug("",Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Compact Volume with lock information
	*/
	public int JPISCompactVolume(String cabinetName, short VolumeId, short SiteId, int UserId,
							JPDBInteger LockBy, JPDBShort ProcId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.CompactVolume(cabinetName,VolumeId,SiteId,UserId,LockBy,ProcId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
        catch(Exception e)
		{
           JerrLog.debug("",e);
		}
		return 1;
	}

	/*
		Description : Compact Volume Block with lock information
	*/
	public int JPISCompactVolumeBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId, int UserId,
							JPDBInteger LockBy, JPDBShort ProcId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.CompactVolumeBlock(cabinetName,VolumeId,VolBlockId,SiteId,UserId,LockBy,ProcId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Moves volume block to new Path with lock information
	*/
	public int JPISMoveVolBlock(String cabinetName, short VolumeId, int VolBlockId, short SiteId,
							String NewVolBlockPath, int UserId, JPDBInteger LockBy, JPDBShort ProcId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.MoveVolBlock(cabinetName,VolumeId,VolBlockId,SiteId,NewVolBlockPath.trim(),UserId,
									LockBy,ProcId);
		}
		catch(JPISException Excep)
		{
            JerrLog.debug("",Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Changes the default path of a volume on a site
	*/
	public int JPISChangeDefVolumePath(String cabinetName, short VolumeId, short SiteId, String NewDefVolumePath)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ChangeDefVolumePath(cabinetName,VolumeId,SiteId,NewDefVolumePath.trim());
		}
		catch(JPISException Excep)
		{
            JerrLog.debug("",Excep);
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Replicate the volume with lock information
	*/
	public int JPISReplicateVolume(String cabinetName, short VolumeId, short RepSite, int UserId,
							JPDBInteger LockBy, JPDBShort ProcId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ReplicateVolume(cabinetName,VolumeId,RepSite,UserId,LockBy,ProcId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Replicate a volume block with lock information
	*/
	public int JPISReplicateVolumeBlock(String cabinetName, short VolumeId, short RepSite, int VolBlockId,
							int UserId, JPDBInteger LockBy, JPDBShort ProcId)
	{
		Init();
		//this id checks that whether there is handle present to Jts or not if not
		if(JtsIsrvr == null)
		{
			return -6020;
		}
		try
		{
			CPISVolumeTxn.ReplicateVolumeBlock(cabinetName,VolumeId,RepSite,VolBlockId,UserId,LockBy,ProcId);
		}
		catch(JPISException Excep)
		{
			int Stat = oRetVal.m_nErrorCode;
			return Stat;
		}
		return 1;
	}

	/*
		Description : Builds an HCP client from the credentials stored for the site
	*/
	public static HCPClient JPISGetHCPClient(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr) throws JPISException
	{
		try
		{
			JPDBString strNameSpace = new JPDBString();
			JPDBString strUserName = new JPDBString();
			JPDBString secretWord = new JPDBString();
			JPDBInteger oSQLStat = new JPDBInteger();
			JtsIsrvr.NGOISGetHCPCredentials(cabinetName,SiteId,strNameSpace,strUserName,secretWord,oSQLStat);
			// A non-zero SQL status becomes the exception code, and the credentials are not used.
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CImageServer/JPISGetHCPClient",oSQLStat.errorMsg,false,null);
				String message = "CImageServer/JPISGetHCPClient : "+oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value,message);
			}
			String decodedSecretWord = secretWord.value;
			HCPCredentials credentials = new HCPCredentials(strUserName.value,decodedSecretWord);
			HCPClient hcpclient = new HCPClient(credentials,strNameSpace.value);
			return hcpclient;
		}
		catch(JtsException e)
		{
			int JtsCode = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,JtsCode,"JPISGetHCPClient",e.errorMsg,false,null,e);
			String message = "JPISGetHCPClient : "+e.errorMsg;
			throw new JPISException(JtsCode,message);
		}
		catch(Exception e)
		{
			String message = "CImageServer/JPISGetHCPClient : Exception in fetching HCP client."+e.getMessage();
			CPISGeneral.ErrorLog_MT(-6027,-6027,"CImageServer/JPISGetHCPClient",message,false,null,e);
			throw new JPISException(-6027,message);
		}
		catch(Error e)
		{
			String message = "CImageServer/JPISGetHCPClient : Error in fetching HCP client."+e.getMessage();
			CPISGeneral.ErrorLog_MT(-6027,-6027,"CImageServer/JPISGetHCPClient",message,false,null,e);
			throw new JPISException(-6027,message);
		}
	}

	/*
		Description : Returns the cached Amazon S3 client for the site, creating it when absent
	*/
	public static AmazonS3 JPISGetAS3Object(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr) throws JPISException
	{
		// Clients are cached per cabinet and site, for example "Cab1_3". This read is
		// unsynchronised, and creation goes through the synchronized JPISPutAS3Object.
		String Key = new StringBuilder(cabinetName).append("_").append(SiteId).toString();
		AmazonS3 objS3 = (AmazonS3)AS3Map.get(Key);
		if(objS3 == null)
			return JPISPutAS3Object(cabinetName,SiteId,JtsIsrvr);
		return objS3;
	}

	/*
		Description : Creates and caches the Amazon S3 client for the site
	*/
	public static synchronized AmazonS3 JPISPutAS3Object(String cabinetName, int SiteId, JtsImgSrvr JtsIsrvr)
			throws JPISException
	{
		try
		{
			String Key = new StringBuffer(cabinetName).append("_").append(SiteId).toString();
			// The check is repeated under the lock, so two threads that both missed build only one
			// client.
			AmazonS3 s3Client = (AmazonS3)AS3Map.get(Key);
			if(s3Client == null)
			{
				JPDBString oAccessKey = new JPDBString();
				JPDBString oSecretKey = new JPDBString();
				JPDBInteger oSQLStat = new JPDBInteger();
				JtsIsrvr.NGOISGetAS3Credentials(cabinetName,SiteId,oAccessKey,oSecretKey,oSQLStat);
				BasicAWSCredentials b1 = new BasicAWSCredentials(oAccessKey.value,oSecretKey.value);
				// A proxy is used only when host, port, user name and password are all set. Any
				// one missing means a direct connection.
				if(!ProxyHost.equalsIgnoreCase("") && ProxyPort != -1 && !ProxyUserName.equalsIgnoreCase("")
						&& !proxySecretWord.equalsIgnoreCase(""))
				{
					ClientConfiguration c1 = new ClientConfiguration();
					c1.setProxyHost(ProxyHost);
					c1.setProxyPort(ProxyPort);
					c1.setProxyUsername(ProxyUserName);
					c1.setProxyPassword(proxySecretWord);
					// Without a region the older constructor is used. With a region the builder is
					// used.
					if(region.equalsIgnoreCase(""))
						s3Client = new AmazonS3Client(b1,c1);
					else
						s3Client = AmazonS3ClientBuilder.standard()
								.withCredentials(new AWSStaticCredentialsProvider(b1))
								.withRegion(region)
								.withClientConfiguration(c1)
								.build();
				}
				else
				{
					if(enableRoleBasedAccess)
					{
						s3Client = AmazonS3ClientBuilder.standard()
								.withRegion(region)
								.withCredentials(new InstanceProfileCredentialsProvider(true))
								.build();
					}
					else if(region.equalsIgnoreCase(""))
						s3Client = new AmazonS3Client(b1);
					else
						s3Client = AmazonS3ClientBuilder.standard()
								.withCredentials(new AWSStaticCredentialsProvider(b1))
								.withRegion(region)
								.build();
				}
				// Only a built client is cached. If an exception occurs, nothing is stored and the
				// next call tries again.
				AS3Map.put(Key,s3Client);
			}
			return s3Client;
		}
		catch(JtsException e)
		{
			int JtsCode = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,JtsCode,"JPISPutAS3Object",e.errorMsg,false,null,e);
			String message = "JPISPutAS3Object : "+e.errorMsg;
			throw new JPISException(JtsCode,message);
		}
		catch(Exception e)
		{
			String message = "CImageServer/JPISPutAS3Object : Exception in fetching Amazon S3 client."+e.getMessage();
			CPISGeneral.ErrorLog_MT(-6026,-6026,"CImageServer/JPISPutAS3Object",message,false,null,e);
			throw new JPISException(-6026,message);
		}
		catch(Error e)
		{
			String message = "CImageServer/JPISPutAS3Object : Error in fetching Amazon S3 client."+e.getMessage();
			CPISGeneral.ErrorLog_MT(-6026,-6026,"CImageServer/JPISPutAS3Object",message,false,null,e);
			throw new JPISException(-6026,message);
		}
	}

	/*
		Description : Returns the cached Azure blob client for the site, creating it when absent
	*/
	public static synchronized CloudBlobClient JPISGetAzureServiceClient(String cabinetName, int SiteId,
			JtsImgSrvr JtsIsrvr) throws JPISException
	{
		try
		{
			String Key = new StringBuffer(cabinetName).append("_").append(SiteId).toString();
			CloudBlobClient serviceClient = (CloudBlobClient)azureMap.get(Key);
			if(serviceClient == null)
			{
				JPDBString oAccountName = new JPDBString();
				JPDBString oAccountKey = new JPDBString();
				JPDBString oProtocol = new JPDBString();
				JPDBInteger oSQLStat = new JPDBInteger();
				JtsIsrvr.NGOISGetAzureCredentials(cabinetName,SiteId,oAccountName,oAccountKey,oProtocol,oSQLStat);
				// The stored protocol, account name and key are joined into a storage connection
				// string, for example
				// "DefaultEndpointsProtocol=https;AccountName=acc;AccountKey=k".
				String storageConnectionString = "DefaultEndpointsProtocol="+oProtocol.value+";"
						+"AccountName="+oAccountName.value+";"+"AccountKey="+oAccountKey.value;
				CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);
				serviceClient = account.createCloudBlobClient();
				azureMap.put(Key,serviceClient);
			}
			return serviceClient;
		}
		catch(Exception e)
		{
			JerrLog.debug("",e);
			String message = "CImageServer/JPISGetAzureServiceClient Error : Exception in fetching Azure serviceClient."+e.getMessage();
			CPISGeneral.ErrorLog_MT(-6026,-6026,"CImageServer/JPISGetAzureServiceClient",message,false,null,e);
			throw new JPISException(-6026,message);
		}
		catch(Error e)
		{
			String message = "CImageServer/JPISGetAzureServiceClient : Error in fetching Azure serviceClient."+e.getMessage();
			CPISGeneral.ErrorLog_MT(-6026,-6026,"CImageServer/JPISGetAzureServiceClient",message,false,null,e);
			throw new JPISException(-6026,message);
		}
	}

	/**
	 * Null or empty input returns "". Any other value is passed through replaceAll.
	 */
	private static String encodeForLDAP(String param)
	{
	  String encodedParam="";
	    
	  if (!(param==null || "".equals(param))) {
	    
	    encodedParam = param.replaceAll("'","'");
	  }
	  
	  return encodedParam;
	}
}
