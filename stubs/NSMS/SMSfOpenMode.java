// Stand-in for the storage server (SMS) client's open modes. The callers pass the modes as
// numbers in CSMSFileStruct.m_nOpenMode; CSMSRqstr reads the high 16 bits as what to do with the
// file on a write: 1 (0x10000) create a new file, status 80 if it exists; 2 (0x20000) create it,
// emptying a file already there; 3 (0x30000) open a file that must exist, status 2 if it does
// not; anything else opens the file, creating it if it is missing. The low bits ask for read (1)
// or read/write (2) access, which the local folder grants either way.
package NSMS;

public interface SMSfOpenMode
{
}
