package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.util.Vector;

/** Wrapper for native network neighbourhood functions */
public class NetHood
{
	/** Constructor - loads the library */
	public NetHood(String nethoodLibPath)
	{
		System.load(nethoodLibPath);
	}
	
	/** Get a list of servers */
	private native void nGetHosts(Vector result)
		throws
			IOException
		;
	
	/** Get a list of servers */
	public String[] getHosts()
		throws
			IOException
	{
		Vector result = new Vector();
		nGetHosts(result);
		return (String[])result.toArray(new String[0]);
	}
	
	/** List available shares on a server */
	private native void nGetShares(Vector result, String server)
		throws
			IOException
		;
	
	/** List available shares on a server */
	public String[] getShares(String server)
		throws
			IOException
	{
		Vector result = new Vector();
		nGetShares(result, server);
		return (String[])result.toArray(new String[0]);
	}

  /** Get the universal (UNC) name for a local name */
  public native String getUniversalName(String localName)
    throws
      IOException
    ;
}
