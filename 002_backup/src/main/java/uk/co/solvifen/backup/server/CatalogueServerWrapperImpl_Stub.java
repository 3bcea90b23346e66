/*
 * Client-side proxy that lets a caller use a remote catalogue server through two interfaces at
 * once: CatalogueServerWrapper for catalogue reads, writes and liveness checks, and
 * CatalogueServerWrapperServer for directoryDisable and logout. A static initializer resolves one
 * reflective Method per remote operation when the class loads. Each public method packs its
 * arguments into an Object array and hands them to the RemoteRef given to the constructor, along
 * with that Method and a fixed per-method long. It then casts the reply to the declared return
 * type. Declared exceptions reach the caller unchanged and any other checked exception is wrapped.
 */
package uk.co.solvifen.backup.server;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.serverinterface.CatalogueServerWrapperServer;

public final class CatalogueServerWrapperImpl_Stub
    extends RemoteStub
    implements CatalogueServerWrapper, CatalogueServerWrapperServer, Remote
{
    private static final long serialVersionUID = 2;
    
    /**
     * Method handles for the ten remote operations, filled once by the static initializer; each
     * public method passes its matching handle to invoke.
     */
    private static Method $method_deletePartialCatalogue_0;
    private static Method $method_directoryDisable_1;
    private static Method $method_getCatalogue_2;
    private static Method $method_getCatalogueIndex_3;
    private static Method $method_getLatestCatalogue_4;
    private static Method $method_getName_5;
    private static Method $method_isAlive_6;
    private static Method $method_logout_7;
    private static Method $method_putCatalogue_8;
    private static Method $method_testGetLatestReceipt_9;

    /**
     * Class caches used only during static initialization; the null test before each $class call
     * means each type is loaded once even though some are named in many lookups.
     */
    static Class $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper;
    static Class $class$java$lang$String;
    static Class $class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer;
    static Class $class$uk$co$solvifen$backup$Catalogue;
    
    static {
	try {
	    $method_deletePartialCatalogue_0 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("deletePartialCatalogue", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    // directoryDisable takes two ints, so its parameter types are Integer.TYPE rather than a
	    // Class found by name; it and logout are looked up on CatalogueServerWrapperServer, the
	    // other eight on CatalogueServerWrapper.
	    $method_directoryDisable_1 = (($class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer == null) ? ($class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer = $class("uk.co.solvifen.backup.serverinterface.CatalogueServerWrapperServer")) : $class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer).getMethod("directoryDisable", new Class[] { Integer.TYPE, Integer.TYPE });
	    $method_getCatalogue_2 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("getCatalogue", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String), (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    $method_getCatalogueIndex_3 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("getCatalogueIndex", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    $method_getLatestCatalogue_4 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("getLatestCatalogue", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    $method_getName_5 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("getName", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    $method_isAlive_6 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("isAlive", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    $method_logout_7 = (($class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer == null) ? ($class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer = $class("uk.co.solvifen.backup.serverinterface.CatalogueServerWrapperServer")) : $class$uk$co$solvifen$backup$serverinterface$CatalogueServerWrapperServer).getMethod("logout", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	    // putCatalogue is the only lookup that needs the Catalogue class, which is why that cache
	    // field exists.
	    $method_putCatalogue_8 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("putCatalogue", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String), (($class$uk$co$solvifen$backup$Catalogue == null) ? ($class$uk$co$solvifen$backup$Catalogue = $class("uk.co.solvifen.backup.Catalogue")) : $class$uk$co$solvifen$backup$Catalogue) });
	    $method_testGetLatestReceipt_9 = (($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper == null) ? ($class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper = $class("uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper")) : $class$uk$co$solvifen$backup$clientinterface$CatalogueServerWrapper).getMethod("testGetLatestReceipt", new Class[] { (($class$java$lang$String == null) ? ($class$java$lang$String = $class("java.lang.String")) : $class$java$lang$String) });
	} catch (NoSuchMethodException e) {
	    // Thrown during static initialization, so a method missing from either interface makes the
	    // first use of the class fail rather than a later call.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }
    
    /**
     * The RemoteRef kept by RemoteStub becomes the ref field that every method below invokes
     * through.
     */
    public CatalogueServerWrapperImpl_Stub(RemoteRef ref) {
	super(ref);
    }
    
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError because the static
     * initializer only catches NoSuchMethodException.
     */
    static Class $class(String s) {
	try {
	    return Class.forName(s);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
    
    public void deletePartialCatalogue(String a$1) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    // The long is the operation identifier passed to RemoteRef.invoke for this method; each
	    // method passes its own value alongside its own Method handle.
	    ref.invoke(this, $method_deletePartialCatalogue_0, new Object[] { a$1 }, 1277819554351005956L);
	} catch (RuntimeException e) {
	    // RuntimeException is caught first so that the final catch of Exception, which would also
	    // match it, only sees checked exceptions; it is rethrown unchanged.
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    // A checked exception not named in the throws clause cannot be rethrown as is, so it is
	    // wrapped in UnexpectedException, a RemoteException subclass, with the original as cause.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void directoryDisable(int a$1, int a$2) throws java.rmi.RemoteException, InvalidArgumentException, SecretaryException {
	try {
	    // The ints are boxed with Integer.valueOf because invoke takes an Object array; for
	    // example directoryDisable(2, 5) sends { Integer 2, Integer 5 }.
	    ref.invoke(this, $method_directoryDisable_1, new Object[] { Integer.valueOf(a$1), Integer.valueOf(a$2) }, 2959480035817948288L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (SecretaryException e) {
	    // SecretaryException appears in the throws clauses of directoryDisable and logout in place
	    // of CatalogueServerException, so only those two methods rethrow it.
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public Catalogue getCatalogue(String a$1, String a$2) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    Object $result = ref.invoke(this, $method_getCatalogue_2, new Object[] { a$1, a$2 }, -6526598505738465414L);
	    // The reply is cast without a check; a reply of another type raises ClassCastException,
	    // which the RuntimeException catch passes on unchanged.
	    return (Catalogue) $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public CatalogueIndex getCatalogueIndex(String a$1) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    Object $result = ref.invoke(this, $method_getCatalogueIndex_3, new Object[] { a$1 }, -2873422694216009822L);
	    return (CatalogueIndex) $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public Catalogue getLatestCatalogue(String a$1) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    Object $result = ref.invoke(this, $method_getLatestCatalogue_4, new Object[] { a$1 }, 9096854442142816179L);
	    return (Catalogue) $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public String getName(String a$1) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    Object $result = ref.invoke(this, $method_getName_5, new Object[] { a$1 }, -5550074632900257592L);
	    return (String) $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public boolean isAlive(String a$1) throws java.rmi.RemoteException {
	try {
	    Object $result = ref.invoke(this, $method_isAlive_6, new Object[] { a$1 }, -8434565852845228831L);
	    // The boolean comes back boxed, so it is cast to Boolean and unboxed; isAlive declares
	    // only RemoteException, so every other checked exception is wrapped in
	    // UnexpectedException.
	    return ((Boolean) $result).booleanValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void logout(String a$1) throws java.rmi.RemoteException, InvalidArgumentException, SecretaryException {
	try {
	    // logout returns nothing, so the result of invoke is discarded and only an exception
	    // signals failure.
	    ref.invoke(this, $method_logout_7, new Object[] { a$1 }, 1391806347845084822L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (SecretaryException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void putCatalogue(String a$1, Catalogue a$2) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    // As with deletePartialCatalogue, nothing is returned, so the caller learns that
	    // putCatalogue failed only through an exception.
	    ref.invoke(this, $method_putCatalogue_8, new Object[] { a$1, a$2 }, -2786348981370359020L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public byte[] testGetLatestReceipt(String a$1) throws java.rmi.RemoteException, CatalogueServerException, InvalidArgumentException {
	try {
	    Object $result = ref.invoke(this, $method_testGetLatestReceipt_9, new Object[] { a$1 }, -1120479961535079955L);
	    // The reply is cast to byte[]; a null reply passes the cast and is returned as null.
	    return (byte[]) $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (CatalogueServerException e) {
	    throw e;
	} catch (InvalidArgumentException e) {
	    throw e;
	} catch (Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

}
