/*
 * Serializable holder that wraps one arbitrary result object. The object is set at construction
 * and read back through getResult.
 */
package uk.co.solvifen.backup;

import java.io.Serializable;

public class AsyncJobResult implements Serializable
{
	private static final long serialVersionUID = 1;
	private Object _result;
	
	public AsyncJobResult(Object result)
	{
		_result = result;
	}
	
	public Object getResult()
	{
		return _result;
	}
}
