// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.rmi.RemoteException;

import uk.co.solvifen.backup.AsyncJobResult;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.AsyncJob;

/**
 * A file server call run on a thread of its own; the session that started it polls getResult. The
 * job is withdrawn once it has handed out its outcome.
 */
public class AsyncJobImpl implements AsyncJob
{
	/** The work of a job: the result it hands out (may be null), or the exception it throws. */
	interface Work
	{
		Object run() throws Exception;
	}

	private final StandInServer _server;
	private final String _token;
	private boolean _done;
	private Object _result;
	private Exception _failure;

	private AsyncJobImpl(StandInServer server, String token)
	{
		_server = server;
		_token = token;
	}

	/** Exports a job for the session of token and starts work on it. */
	static AsyncJob start(StandInServer server, String token, final Work work) throws FileServerException
	{
		final AsyncJobImpl job = new AsyncJobImpl(server, token);
		AsyncJob stub;
		try
		{
			stub = (AsyncJob) server.export(job);
		}
		catch (RemoteException e)
		{
			throw new FileServerException("Unable to start the job: " + e);
		}
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				job.run(work);
			}
		}, "AsyncJob");
		t.setDaemon(true);
		t.start();
		return stub;
	}

	private void run(Work work)
	{
		Object result = null;
		Exception failure = null;
		try
		{
			result = work.run();
		}
		catch (FileServerException | InvalidArgumentException e)
		{
			failure = e;
		}
		catch (Exception e)
		{
			failure = new FileServerException(e.toString());
		}
		synchronized (this)
		{
			_result = result;
			_failure = failure;
			_done = true;
		}
	}

	/** Null while the job runs; then its result, or its exception (a FileServerException on failure). */
	public synchronized AsyncJobResult getResult(String token) throws Exception
	{
		if (!_token.equals(token))
			throw new InvalidArgumentException("Not the session of this job");
		if (!_done)
			return null;
		_server.unexport(this);
		if (_failure != null)
			throw _failure;
		return new AsyncJobResult(_result);
	}
}
