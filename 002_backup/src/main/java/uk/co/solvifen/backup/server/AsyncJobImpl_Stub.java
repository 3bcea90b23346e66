/*
 * Client-side proxy for an AsyncJob remote object: getResult forwards its String argument through
 * the RemoteRef given to the constructor and casts the reply to AsyncJobResult.
 */
package uk.co.solvifen.backup.server;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import uk.co.solvifen.backup.AsyncJobResult;
import uk.co.solvifen.backup.clientinterface.AsyncJob;

public final class AsyncJobImpl_Stub
    extends RemoteStub
    implements AsyncJob, Remote
{
    private static final long serialVersionUID = 2;
    
    /**
     * Looked up once in the static initializer and shared by every instance, so calls reuse it
     * instead of reflecting again.
     */
    private static Method $method_getResult_0;

    static Class $class$uk$co$solvifen$backup$clientinterface$AsyncJob;
    static Class $class$java$lang$String;
    
    static {
	try {
	    // Resolves AsyncJob lazily through $class and caches the Class in the static field; if
	    // getResult(String) is absent, class initialization fails with NoSuchMethodError.
	    $method_getResult_0 = (($class$uk$co$solvifen$backup$clientinterface$AsyncJob == null) ? ($class$uk$co$solvifen$backup$clientinterface$AsyncJob = $class("uk.co.solvifen.backup.clientinterface.AsyncJob")) : $class$uk$co$solvifen$backup$clientinterface$AsyncJob).getMethod("getResult", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	} catch (NoSuchMethodException e) {
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }
    
    public AsyncJobImpl_Stub(RemoteRef ref) {
	super(ref);
    }
    
    static Class $class(String s) {
	try {
	    return Class.forName(s);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
    
    public AsyncJobResult getResult(String a$1) throws Exception {
	// There is no catch here because getResult declares Exception, so anything invoke throws
	// reaches the caller unchanged.
	Object $result = ref.invoke(this, $method_getResult_0, new Object[] { a$1 }, 8294223683448773835L);
	return (AsyncJobResult) $result;
    }

}
