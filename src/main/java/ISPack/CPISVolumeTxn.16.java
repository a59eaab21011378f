package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static volume operations against the transaction server. Error codes and constants come from the
 * implemented interfaces.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
		//VOLUME RELATED METHODS

		// Connects to the transaction server, creates a new volume block, then compacts every
		// block of the volume whose id is lower than the new block's id.
		public static void CompactVolume_MT(
			JtsConnection				JtsCon,
			String				JtsAddress,
			short				PortId,
			String				cabinetName,
			short				VolumeId,
			short				SiteId,

			int					UserId,	
			JPDBInteger			LockBy,
			JPDBShort			ProcId
			) throws JPISException
		{
			boolean			VolumeReplicaExists	= false;
			JtsImgSrvr		JtsIsrvr			= null;
			boolean			JtsCloseConFlag		= false;
			String			message				= null;
			String          ISEncoding          = CImageServer.ISEncoding;
			
			try
			{
				// At least one of JtsCon or JtsAddress is required. JtsAddress is used only when
				// JtsCon is null and JNDI mode is off.
				if ((JtsCon == null) && (JtsAddress == null))
				{
					message = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = "CompactVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					throw new JPISException(-6001, message);
				} 
			
				if ((PortId < 0) || (PortId > 65535) )
				{
					message = "Invalid PortId specified for Transaction Server.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(": Invalid PortId : "
										).append(PortId
										).append(" specified for Transaction Server."
										).toString();
					throw new JPISException(-6001, message);
				}
			

				if (cabinetName == null) 
				{
					message = "Invalid cabinet name specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(" : Invalid Cabinet Name : "
										).append(cabinetName
										).append(" specified."
										).toString();
					throw new JPISException(-6001, message);
				}

				if (VolumeId <= 0) 
				{
					message = "Invalid VolumeId specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(" : Invalid VolumeId : "
										).append(VolumeId
										).append(" specified."
										).toString();
					throw new JPISException(-6001, message);
				}

				if (SiteId <= 0) 
				{
					message = "Invalid SiteId specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("CompactVolume_MT"
										).append(" : Invalid SiteId : "
										).append(SiteId
										).append(" specified."
										).toString();
					throw new JPISException(-6001, message);
				}
            
				// LockBy and ProcId are output holders and are handed on to every
				// CompactVolumeBlock_MT call, so they must exist before any work starts.
				if (LockBy == null)
				{
					message = "Invalid Output Parameter For LockBy:NULL specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("Invalid Output Parameter For LockBy : "
											).append(LockBy
											).append(" specified."
											).toString();
					throw new JPISException(-6001, message);
				}
				
				if (ProcId == null)
				{
					message = "Invalid Output Parameter For ProcId:NULL specified.";
					CPISGeneral.ErrorLog_MT(3, -6001,"CompactVolume_MT",message,false,null);

					message = new StringBuilder("Invalid Output Parameter For ProcId: "
											).append(ProcId
											).append(" specified."
											).toString();
					throw new JPISException(-6001, message);
				}			
				
			    // JNDI mode takes precedence: a new connection is opened from the CImageServer
			    // settings even when JtsCon is supplied.
			    if(CImageServer.IsJNDI)
				{
					try {
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(
												CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,
												CImageServer.ISUrlPackagePrefix,
			                        		    CImageServer.ISPartitionName);
						// JtsCloseConFlag is set only when this method opened the connection
						// itself. Every exit closes the connection only in that case, so a
						// caller-supplied JtsCon stays open.
						JtsCloseConFlag = true;
					}
							      
				    catch (JtsException JtsExcep) {
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
						message = new StringBuilder ("CompactVolume_MT/NGOConnectToServer : "
													).append(JtsExcep.errorMsg
													).toString();
			            throw new JPISException(JtsCode, message);
				    }
				}
					
				else if(JtsCon == null) //Not in JNDI mode and no socket handle given: open a new connection
				{
					try 
					{	
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
						JtsCloseConFlag = true;
					}
				    catch (JtsException JtsExcep) 
					{
						JtsIsrvr = null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOConnectToServer", JtsExcep.errorMsg, false, null, JtsExcep);
						message = new StringBuilder ("CompactVolume_MT/NGOConnectToServer : "
													).append(JtsExcep.errorMsg
													).toString();
						throw new JPISException(JtsCode, message);
					}				
					
				}

				else
				{
					// Wraps the caller's connection. No close is owed here because JtsCloseConFlag
					// stays false.
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
				}
				
				// Receives the id of the block created below. That id is the upper bound
				// (exclusive) for which blocks get compacted.
				JPDBInteger oNewVolBlkId = new JPDBInteger();
				try
				{
					CreateVolBlock_MT(JtsIsrvr, null, (short) 0, cabinetName, VolumeId, SiteId, oNewVolBlkId);

				}
				catch(JPISException Excep)
				{
					int JtsCode = Excep.m_nError;
					message = new StringBuilder (
									"CompactVolume_MT/CreateVolBlock_MT: "
										).append(Excep.m_strMsg
										).toString();
					CPISGeneral.ErrorLog_MT(3, JtsCode, "CompactVolume_MT/CreateVolBlock_MT", message, false, null, Excep);
	                if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
					throw Excep;
				}
				JPDBInteger oSQLStat = new JPDBInteger();
				Vector vVolBlkList = new Vector();
				JPDBInteger oNoOfBlocks = new JPDBInteger();
				// Block listing and compaction both use the caller's SiteId as the client site.
				short ClientSite = SiteId;
				try
				{
						JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId,ClientSite,oNoOfBlocks, oSQLStat,vVolBlkList);
                        // A nonzero SQL status from the listing call is turned into a
                        // JPISException carrying that status as its code.
                        if (oSQLStat.value != 0)
                        {
            					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"CompactVolume_MT/NGOISGetVolBlocksList",oSQLStat.errorMsg,false,null);
                                message =  new StringBuilder (
														"CompactVolume_MT/NGOISGetVolBlocksList: "
														).append(oSQLStat.errorMsg
														).toString();
				                if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
                                throw new JPISException(oSQLStat.value, message);
                        }
				}
				catch(JtsException Excep)
				{
						int JtsCode = Excep.getErrorCode();
						message = new StringBuilder ( 
							"CompactVolume_MT/NGOISGetVolBlocksList: "
								).append(Excep.errorMsg
								).toString();
						CPISGeneral.ErrorLog_MT(5, JtsCode, "CompactVolume_MT/NGOISGetVolBlocksList", message, false, null, Excep);
						if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode, message);
				}

				// The loop below walks the list by oNoOfBlocks rather than by the vector's size. A
				// count larger than the vector would make nextElement throw, and a smaller one
				// would leave entries unchecked, so a mismatch is rejected first.
				if (oNoOfBlocks.value != vVolBlkList.size())
				{
						message = "CompactVolume_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server";
						CPISGeneral.ErrorLog_MT(5, -6002, "CompactVolume_MT/NGOISGetVolBlocksList", message, false, null);
						if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
						throw new JPISException(-6002, message);
				}
				// Counts blocks that failed with 60012, which is compared with the total block
				// count after the loop.
				int BlocksNotCompacted = 0;
				Enumeration enumBlkList = vVolBlkList.elements();
				for ( int i = 0; i < oNoOfBlocks.value; i++)
				{
					JPDBFragment fragment = (JPDBFragment) enumBlkList.nextElement();
					// Only blocks with an id lower than the new block's id are compacted, so the
					// block just created and any with a higher id are skipped. Each list entry
					// must really be a JPDBISIdPath, or the cast fails with ClassCastException.
					if( ((JPDBISIdPath)(Object)fragment).m_nId < oNewVolBlkId.value)
					{
						try
						{
							CompactVolumeBlock_MT(JtsIsrvr, null, (short) 0, cabinetName,VolumeId,((JPDBISIdPath)(Object)fragment).m_nId,ClientSite,
																		UserId,
	                                                                    LockBy, ProcId);
						}
						catch(JPISException ISExcep)
						{
							// Error 60012 only counts the block as not compacted; any other error ends the run
							if(ISExcep.m_nError == 60012)
								BlocksNotCompacted++;
							else
								throw ISExcep;
						}
					}
				}
				// A run is "already compacted" only when every listed block reported 60012. For
				// example, 3 blocks with 3 such errors gives -6008, but 3 blocks with 2 errors
				// returns normally.
				if(BlocksNotCompacted == oNoOfBlocks.value)
				{
					if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
					message = "CompactVolume_MT: Volume is already compacted";
					CPISGeneral.ErrorLog_MT(3, -6008, "CompactVolume_MT", message, false, null);
					throw new JPISException(-6008, message);
				}
				if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();

				
			}
			catch (Exception e)
			{
				// Failures not handled earlier are reported with code -1000 and the original
				// message, after closing any connection this method opened.
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolume_MT/Exception", e.getMessage(), false, null, e);
				message = new StringBuilder("CompactVolume_MT/Exception : "
										).append(e.getMessage()
										).toString();
				if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
	            throw new JPISException(JtsCode, message);
			}
			catch (Error er)
			{
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT(-1000, JtsCode, "CompactVolume_MT/Error", er.getMessage(), false, null, er);
				message = new StringBuilder("CompactVolume_MT/Error : "
										).append(er.getMessage()
										).toString();
				 if (JtsCloseConFlag == true)JtsIsrvr.NGOCloseConnection();
	             throw new JPISException(JtsCode, message);
			}
			
		}
		
	}
