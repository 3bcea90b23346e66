/*
 * Writes timestamped log lines to up to two optional PrintWriters while collecting diagnostic
 * lines in an in-memory buffer. logInfo goes to both writers with a " | " separator and to the
 * buffer with " ! ". logDiag goes to the buffer and through logVerbose, and logError wraps
 * diagnostic text in begin and end markers via logInfo. Null writers are skipped and write
 * exceptions swallowed, so a failing writer does not interrupt the caller.
 */
package uk.co.solvifen.backup.client;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientLog
{
	private PrintWriter _ps;
	private boolean _verbose;

	private PrintWriter _ps2;
	private boolean _verbose2;

	private DateFormat _df;
	
	private StringWriter _sw;
	private PrintWriter _pw;
	
	public ClientLog(boolean verbose, PrintWriter ps)
	{
		this(verbose, ps, false, null);
	}
	
	public ClientLog(boolean verbose, PrintWriter ps, boolean verbose2, PrintWriter ps2)
	{
		setVerbose(verbose);
		setPS(ps);
		
		setVerbose2(verbose2);
		setPS2(ps2);
		
		// Formats as year-month-day, the literal word at, then 24-hour time with seconds.
		_df = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
		
		createWriter();
	}
	
	private void createWriter()
	{
		_sw = new StringWriter();
		_pw = new PrintWriter(_sw);
	}
	
	/**
	 * Returns everything buffered since construction or the previous call, then starts a fresh
	 * buffer, so each line is returned once.
	 */
	public String getDiagLog()
	{
		_pw.flush();
		_pw.close();
		
		String str = _sw.toString();
		
		createWriter();
		
		return str;
	}
	
	public void logInfo(String err)
	{
		logDiag2(err);
		
		String timeErr = _df.format(new Date()) + " | " + err;
		try
		{
			if (_ps != null)
			{
				_ps.println(timeErr);
			}
		}
		catch (Exception e)
		{
			// do nothing
		}

		try
		{
			if (_ps2 != null)
			{
				_ps2.println(timeErr);
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	public void logDiag(String err)
	{
		logVerbose(err);
		logDiag2(err);
	}
	
	private void logDiag2(String err)
	{
		String timeErr = _df.format(new Date()) + " ! " + err;
		_pw.println(timeErr);
	}
	
	public void logError(String err, String diag)
	{
		logInfo(err);
		
		logInfo("-- Begin diagnostic information --");
		logInfo(diag);
		logInfo("-- End diagnostic information --");
	}
	
	public void logStackTrace(Throwable t)
	{
		// Stack traces go to the writers without a timestamp and are not added to the diagnostic
		// buffer.
		if (_ps != null)
		{
			t.printStackTrace(_ps);
		}
		if (_ps2 != null)
		{
			t.printStackTrace(_ps2);
		}
	}

	public void logVerbose(String err)
	{
		if (_verbose)
		{
			String timeErr = _df.format(new Date()) + " : " + err;
			try
			{
				if (_ps != null)
				{
					_ps.println(timeErr);
				}
			}
			catch (Exception e)
			{
				// do nothing
			}
	
			try
			{
				// The second writer gets verbose lines only when both flags are set, while the
				// first needs only _verbose.
				if (_verbose2)
				{
					if (_ps2 != null)
					{
						_ps2.println(timeErr);
					}
				}
			}
			catch (Exception e)
			{
				// do nothing
			}
		}
	}
	
	public void setVerbose(boolean verbose)
	{
		_verbose = verbose;
	}
	
	public void setPS(PrintWriter ps)
	{
		_ps = ps;
	}
	
	public void setVerbose2(boolean verbose)
	{
		_verbose2 = verbose;
	}
	
	public void setPS2(PrintWriter ps)
	{
		_ps2 = ps;
	}

}
