/*
 * Finds image server client implementations by their short type code and hands out instances of
 * them. The first lookup loads every CPISClient provider through ServiceLoader and records each
 * provider's class under the code its getSMSType returns. Instances are then built by reflection
 * from that class. get either builds a new client on each call or returns one held in the nested
 * Cache, depending on a flag in CImageServer. Subclasses supply the document add, fetch, delete,
 * metadata and label operations declared here.
 */
package ISPack;

import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBShort;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * IS的客户端API抽象类。
 */
public abstract class CPISClient 
{
	/**
	 * Maps a type code to its provider class; it is filled once under the class lock and then only
	 * read.
	 */
	private static final Map<Short,Class<? extends CPISClient>> IMAGESERVER_CLIENTS = new HashMap<Short,Class<? extends CPISClient>>();
	private static volatile boolean IMAGESERVER_CLIENTS_LOADED = false;

	
	public static Class<? extends CPISClient> getImageServerClientClass(short smsType) {
		if (!IMAGESERVER_CLIENTS_LOADED) {
			loadImageServerClients();
		}

		Class<? extends CPISClient> clazz = null;

		if (clazz==null) {
			// Returns null when no provider reported this code; later providers with the same code
			// replace earlier ones in the map.
			clazz = IMAGESERVER_CLIENTS.get(new Short(smsType));
		}

		return clazz;
	}
	
	private static void loadImageServerClients() {

		synchronized(CPISClient.class) {

			// Checked again inside the lock because two threads can both pass the unlocked check
			// before one of them loads.
			if (!IMAGESERVER_CLIENTS_LOADED) {
				
				ServiceLoader<CPISClient> serviceLoader = ServiceLoader.load(CPISClient.class);
				
				Iterator<CPISClient> it = serviceLoader.iterator();

				while(it.hasNext()) {
					CPISClient client = null;
					try {
						client = it.next();
						try {
							// A provider that does not override getSMSType throws here; the
							// exception is swallowed, so that provider is skipped.
							IMAGESERVER_CLIENTS.put(new Short(client.getSMSType()), client.getClass());
						} catch (Exception e) {
									
						}
					} catch (ServiceConfigurationError ee) {
					}
				}

				// Set only after the loop, so a provider that failed to load is not retried on
				// later lookups.
				IMAGESERVER_CLIENTS_LOADED = true;
			}
		}
	}

	public short getSMSType()  {
		// Subclasses must override this to be registered by the loader.
		throw new UnsupportedOperationException("Not implemented by the " + getClass().getSimpleName() + " CPISClient implementation");
	}
	
	/**
	 * 获取客户端实例。
	 */
public static CPISClient get(short smsType) {
	if (CImageServer.cacheCPISClinet) {
		return createCPISClient(smsType);
	}
	return CACHE.get(smsType);
	}

	/**
	 * 创建一个客户端实例。
	 */
	private static CPISClient createCPISClient(short smsType) 
	{
		Class<?> clazz = getImageServerClientClass(smsType);
		CPISClient client = (CPISClient) CPISReflectionUtility.newInstance(clazz);

		return client;
	}
	
	static final Cache CACHE = new Cache();
	/**
	 * Set by Cache.getInternal to the key under which this instance was stored.
	 */
	private Cache.Key key;

	
	public abstract void addDocument(String filepath, short smsType,
			byte[] docData, String docType, String lobProperty,
			String workdocno, String userName, JtsImgSrvr server,
			short lobLen, int volId, int lobOffset, int lobLevel)
			throws JPISException;
	
	
	public abstract void addDocument(byte[] memBuff, short smsType,
			byte[] docData, String docType, String lobProperty,
			String workdocno, String userName, JtsImgSrvr server,
			short lobLen, int volId, int lobOffset, int lobLevel)
			throws JPISException;
			

	
	public abstract void getSMSLabel(short smsType, String smsLabel,JtsImgSrvr server,JPDBShort m_JDB,Vector vecOut) throws JPISException;
	

	public abstract void getDocument(String file, OutputStream OS,
			short smsType, String programName, String docNo, JtsImgSrvr server,
			int VolID, int VolBlockNo, int ByteOffset, int ByteLength)
			throws JPISException;
	
		public abstract void deleteDocument(String isWorkId, String dcoName, String docSize, short docFileName, JtsImgSrvr server, short docNo, int VolID) throws JPISException;
	

		public abstract void deleteDocumentIntern(String isWorkId, String dcoName, String docSize, short docFileName, JtsImgSrvr server, short docNo, int VolID) throws JPISException;
	

		public abstract void deleteVolBlock(String isWorkId, String dcoName, String docSize, short docFileName, JtsImgSrvr server, short docNo, int VolID) throws JPISException;
	

		public abstract void addDocumentmetadata(String file, short smsType,
				StringBuilder fsLabel, String docType, String lobProperty,
				JtsImgSrvr server,short docNo,int VolID,	int VolBlock) throws JPISException;
		
		
	/**
	 * 用以管理Cache的内部类。
	 */
	static class Cache 
	{
		static class Key 
		{
			final int smsType;
			final long unique;
			/**
			 * Uses unique 0, giving one shared entry per type, while getUnique draws from a
			 * counter that starts at 1 and so never reuses key 0.
			 */
			Key(int fsType) { this(fsType, 0); }
			Key(int fsType, long unique) {
				this.smsType = fsType;
				this.unique = unique;
			}

			// Value equality so that map lookups find an existing client
			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (!(obj instanceof Key)) {
					return false;
				}
				Key other = (Key) obj;
				return smsType == other.smsType && unique == other.unique;
			}

			@Override
			public int hashCode() {
				// For example, type 3 with unique 0 hashes to 93.
				return 31 * smsType + (int) (unique ^ (unique >>> 32));
			}
		}
		private final Map<Key,CPISClient> map = new HashMap<Key,CPISClient>();
		private final Set<Key> toAutoClose = new HashSet<Key>();
		private static AtomicLong unique = new AtomicLong(1);
		
		CPISClient get(short fsType) {
			Key key = new Key(fsType);
			return getInternal(fsType,key);
		}
		
		CPISClient getUnique(short fsType) {
			Key key = new Key(fsType,unique.getAndIncrement());
			return getInternal(fsType,key);
		}
		
		private CPISClient getInternal(short fsType, Key key) {
			CPISClient fs;
			synchronized(this) {
				fs = map.get(key);
			}
			if (fs!=null) {
				return fs;
			}
			// Built outside the lock so a slow constructor does not block other lookups.
			fs = createCPISClient(fsType);
			synchronized(this) {
				CPISClient oldfs = map.get(key);
				// Another thread stored a client for this key first; that one is returned, and the
				// one just built is dropped.
				if (oldfs!=null) {
					return oldfs;
				}
				fs.key = key;
				map.put(key, fs);
				return fs;
			}
		}
		
		synchronized void remove(Key key, CPISClient fs) {			
				if (map.containsKey(key)) {
					// Removes the entry only if the same instance is still mapped, so a stale
					// client cannot evict a newer one.
					if (fs==map.get(key)) {
						map.remove(key);
						toAutoClose.remove(key);
					}
				}			
		}
		
		synchronized void closeAll() {
			closeAll(false);
		}
		
		synchronized void closeAll(boolean onlyAutomatic) {
		}

	}
}
