/*
 * Forwards each call on the two file-server interfaces to a remote object through the RemoteRef
 * held by RemoteStub, so a caller can use the interfaces without touching the RMI wire layer. A
 * static initializer resolves every interface method once into a java.lang.reflect.Method field,
 * using cached Class objects for the parameter types. Each public method packs its arguments into
 * an Object array in parameter order, hands it to ref.invoke with its Method and a fixed long,
 * then casts or unboxes the result. Exceptions the interface method declares, and unchecked ones,
 * reach the caller unchanged, while any other checked exception is wrapped in UnexpectedException.
 */
package uk.co.solvifen.backup.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.StoredFile;
import uk.co.solvifen.backup.clientinterface.AsyncJob;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.serverinterface.FileServerWrapperServer;

/**
 *  RMI client stub that forwards every call to the remote file server wrapper.
 */

public final class FileServerWrapperImpl_Stub

        extends RemoteStub

        implements FileServerWrapper, FileServerWrapperServer, Remote
{
    /**
     * Stub instances travel between JVMs by Java serialization, so this value must stay the same
     * on both sides or deserializing the stub fails with InvalidClassException.
     */
    private static final long serialVersionUID = 2;
    /**
     * Each Method field below is set exactly once in the static initializer and then passed to
     * ref.invoke by the matching public method; a field left unresolved would make the class fail
     * to load rather than fail at call time.
     */
    private static java.lang.reflect.Method cleanUpDeltaMethod;
    private static java.lang.reflect.Method closeReadMethod;
    private static java.lang.reflect.Method closeWriteMethod;
    private static java.lang.reflect.Method concatDeltaTempsMethod;
    private static java.lang.reflect.Method concatDeltaTempsAsyncMethod;
    /**
     * Resolved from FileServerWrapperServer, not FileServerWrapper, because that is the interface
     * whose getMethod lookup the initializer uses for it.
     */
    private static java.lang.reflect.Method directoryDisableMethod;
    private static java.lang.reflect.Method endDeltaMethod;
    /**
     * endDelta is overloaded, so this separate field holds the three-argument form with a byte
     * array; getMethod picks the overload by exact parameter types.
     */
    private static java.lang.reflect.Method endDeltaWithBytesMethod;
    private static java.lang.reflect.Method endDeltaAsyncMethod;
    private static java.lang.reflect.Method getDeltaTemp1Method;
    private static java.lang.reflect.Method getDeltaTemp2Method;
    private static java.lang.reflect.Method getFileBlockLengthMethod;
    private static java.lang.reflect.Method getHashMethod;
    private static java.lang.reflect.Method getNameMethod;
    private static java.lang.reflect.Method getNamesMethod;
    private static java.lang.reflect.Method isAliveMethod;
    /**
     * Like directoryDisableMethod, resolved from the server-side interface.
     */
    private static java.lang.reflect.Method logoutMethod;
    private static java.lang.reflect.Method openReadMethod;
    private static java.lang.reflect.Method openWriteMethod;
    private static java.lang.reflect.Method partialEndMethod;
    private static java.lang.reflect.Method partialEndAsyncMethod;
    private static java.lang.reflect.Method readMethod;
    private static java.lang.reflect.Method sendDeltaMethod;
    private static java.lang.reflect.Method startDeltaMethod;
    /**
     * Holds the four-argument startDelta that also takes a byte array, kept apart from
     * startDeltaMethod for the same overload reason as endDeltaWithBytesMethod.
     */
    private static java.lang.reflect.Method startDeltaWithBytesMethod;
    private static java.lang.reflect.Method startDeltaAsyncMethod;
    private static java.lang.reflect.Method writeMethod;

    /**
     * Package-visible caches of Class objects used only to build getMethod parameter lists; each
     * starts null and is filled by loadClass the first time the initializer needs it.
     */
    static java.lang.Class clientInterfaceClass;
    static java.lang.Class stringClass;
    static java.lang.Class storedFileClass;
    static java.lang.Class serverInterfaceClass;
    static java.lang.Class byteArrayClass;


    static {
        // Any lookup that finds no public method with exactly these parameter types aborts
        // initialization of the whole stub.
        try {
            // Each operand reads "use the cached Class if set, else load it, store it and use it",
            // so every class name is looked up with Class.forName at most once across all the
            // lookups below.
            cleanUpDeltaMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("cleanUpDelta", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            closeReadMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("closeRead", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            closeWriteMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("closeWrite", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            concatDeltaTempsMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("concatDeltaTemps", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), storedFileClass != null ? storedFileClass : (storedFileClass = loadClass("uk.co.solvifen.backup.StoredFile"))});
            concatDeltaTempsAsyncMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("concatDeltaTempsAsync", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), storedFileClass != null ? storedFileClass : (storedFileClass = loadClass("uk.co.solvifen.backup.StoredFile"))});
            // Integer.TYPE is the Class for primitive int; passing Integer.class instead would not
            // match an int parameter and getMethod would throw NoSuchMethodException.
            directoryDisableMethod = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("uk.co.solvifen.backup.serverinterface.FileServerWrapperServer"))).getMethod("directoryDisable", new java.lang.Class[]{Integer.TYPE, Integer.TYPE});
            endDeltaMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("endDelta", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            // "[B" is the JVM binary name of byte[], which Class.forName accepts for array types,
            // so byteArrayClass ends up as byte[].class.
            endDeltaWithBytesMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("endDelta", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))});
            endDeltaAsyncMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("endDeltaAsync", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))});
            getDeltaTemp1Method = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("getDeltaTemp1", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            getDeltaTemp2Method = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("getDeltaTemp2", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            getFileBlockLengthMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("getFileBlockLength", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            getHashMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("getHash", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            getNameMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("getName", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            // The second parameter is a primitive int, matching getNames(String, int) below, which
            // boxes its index before the call.
            getNamesMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("getNames", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE});
            isAliveMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("isAlive", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            // logout is looked up on FileServerWrapperServer, alongside directoryDisable; the
            // remaining methods all come from FileServerWrapper.
            logoutMethod = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("uk.co.solvifen.backup.serverinterface.FileServerWrapperServer"))).getMethod("logout", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            openReadMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("openRead", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            openWriteMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("openWrite", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), storedFileClass != null ? storedFileClass : (storedFileClass = loadClass("uk.co.solvifen.backup.StoredFile"))});
            partialEndMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("partialEnd", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            partialEndAsyncMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("partialEndAsync", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
            readMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("read", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE});
            sendDeltaMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("sendDelta", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))});
            startDeltaMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("startDelta", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), storedFileClass != null ? storedFileClass : (storedFileClass = loadClass("uk.co.solvifen.backup.StoredFile"))});
            // Four parameter types, the byte array last, to match startDelta(String, String,
            // StoredFile, byte[]).
            startDeltaWithBytesMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("startDelta", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), storedFileClass != null ? storedFileClass : (storedFileClass = loadClass("uk.co.solvifen.backup.StoredFile")), byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))});
            startDeltaAsyncMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("startDeltaAsync", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), storedFileClass != null ? storedFileClass : (storedFileClass = loadClass("uk.co.solvifen.backup.StoredFile"))});
            writeMethod = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = loadClass("uk.co.solvifen.backup.clientinterface.FileServerWrapper"))).getMethod("write", new java.lang.Class[]{stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))});
        } catch (java.lang.NoSuchMethodException e) {
            // The checked NoSuchMethodException becomes an Error so the static initializer can
            // throw it; the JVM then reports ExceptionInInitializerError and the class is unusable
            // from then on.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }

    // constructors
    public FileServerWrapperImpl_Stub(RemoteRef ref) {
        // RemoteStub keeps ref in the protected RemoteObject field that every method here reads;
        // the stub adds no state of its own.
        super(ref);
    }

    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked Error, so the static
     * initializer can call it without a checked-exception handler; only the original message is
     * carried over.
     */
    static java.lang.Class loadClass(java.lang.String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Every remote method below follows this pattern: pack arguments, call ref.invoke, then sort
     * exceptions. ref.invoke is declared to throw Exception, so the catches narrow it back to the
     * method's own throws clause.
     */
    public void cleanUpDelta(java.lang.String groupName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            // The Object array must list the arguments in the same order as the Method's
            // parameters, because they are marshalled positionally; here the single element is
            // groupName.
            ref.invoke(this, cleanUpDeltaMethod, new java.lang.Object[]{groupName}, -8572056887370662191L);
        } catch (RuntimeException e) {
            // RuntimeException is caught first so unchecked failures, such as a ClassCastException
            // from a result cast, pass through unwrapped instead of falling into the final catch.
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            // Reached only for a checked exception not in the throws clause; UnexpectedException
            // is itself a RemoteException, so callers still see it as a remote failure with the
            // original as its cause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends groupName then fileName and returns nothing; any failure surfaces only as one of the
     * three declared exceptions or an unchecked one.
     */
    public void closeRead(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, closeReadMethod, new java.lang.Object[]{groupName, fileName}, 6785654883425548510L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same two-string argument shape as closeRead but bound to closeWriteMethod, so the remote
     * side runs closeWrite.
     */
    public void closeWrite(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, closeWriteMethod, new java.lang.Object[]{groupName, fileName}, 3464177609262581252L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Four arguments, the StoredFile last; the StoredFile is sent in serialized form, so changes
     * the remote side makes to it are not seen in the caller's instance.
     */
    public void concatDeltaTemps(java.lang.String groupName, java.lang.String firstName, java.lang.String secondName,
                                 StoredFile file) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, concatDeltaTempsMethod, new java.lang.Object[]{groupName, firstName, secondName, file}, -6425806967535888099L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Returns whatever AsyncJob object the remote call produced; if the result is of another type
     * the cast throws ClassCastException, which the first catch lets through as it is.
     */
    public AsyncJob concatDeltaTempsAsync(java.lang.String groupName, java.lang.String firstName, java.lang.String secondName,
                                          StoredFile file) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, concatDeltaTempsAsyncMethod, new java.lang.Object[]{groupName, firstName, secondName, file}, -710580575437862874L);
            return ((AsyncJob) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Its exception set differs from the FileServerWrapper methods: SecretaryException takes the
     * place of FileServerException, so a remote FileServerException here would arrive wrapped in
     * UnexpectedException.
     */
    public void directoryDisable(int first, int second) throws RemoteException,
            InvalidArgumentException, SecretaryException {
        try {
            // The int arguments are boxed into Integer objects because the argument array holds
            // only Objects; for example directoryDisable(3, 7) sends {Integer 3, Integer 7}.
            ref.invoke(this, directoryDisableMethod, new java.lang.Object[]{new java.lang.Integer(first), new java.lang.Integer(second)}, 2959480035817948288L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (SecretaryException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Two-argument endDelta; the byte array result is the remote method's return value cast back
     * from Object.
     */
    public byte[] endDelta(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, endDeltaMethod, new java.lang.Object[]{groupName, fileName}, 6587428708863151032L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Overload that also sends a byte array; it uses endDeltaWithBytesMethod and its own long, so
     * the remote side can tell it apart from the two-argument form.
     */
    public byte[] endDelta(java.lang.String groupName, java.lang.String fileName, byte[] data) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, endDeltaWithBytesMethod, new java.lang.Object[]{groupName, fileName, data}, 3180253722229000188L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same arguments as the three-argument endDelta, but it goes through endDeltaAsyncMethod and
     * returns an AsyncJob rather than a byte array.
     */
    public AsyncJob endDeltaAsync(java.lang.String groupName, java.lang.String fileName, byte[] data) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, endDeltaAsyncMethod, new java.lang.Object[]{groupName, fileName, data}, -2031828113309197770L);
            return ((AsyncJob) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends only groupName and returns the remote String result as is; a null result stays null,
     * since casting null to String succeeds.
     */
    public java.lang.String getDeltaTemp1(java.lang.String groupName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, getDeltaTemp1Method, new java.lang.Object[]{groupName}, -8487847061110665479L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same shape as getDeltaTemp1, differing only in the Method and long passed to ref.invoke.
     */
    public java.lang.String getDeltaTemp2(java.lang.String groupName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, getDeltaTemp2Method, new java.lang.Object[]{groupName}, -1329470497145976226L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The return type is primitive long, so the remote value comes back as a boxed Long that must
     * be unboxed before returning.
     */
    public long getFileBlockLength(java.lang.String groupName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, getFileBlockLengthMethod, new java.lang.Object[]{groupName}, -3656801256805446855L);
            // If the result were null, longValue would throw NullPointerException, which the
            // RuntimeException catch passes to the caller unchanged.
            return ((java.lang.Long) $result).longValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Declares no InvalidArgumentException, so if the remote side threw one it would fall to the
     * final catch and reach the caller as an UnexpectedException with it as cause.
     */
    public byte[] getHash(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException {
        try {
            java.lang.Object $result = ref.invoke(this, getHashMethod, new java.lang.Object[]{groupName, fileName}, 2241229820162100125L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Takes only groupName and returns the remote String, with the same exception handling as
     * getDeltaTemp1.
     */
    public java.lang.String getName(java.lang.String groupName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, getNameMethod, new java.lang.Object[]{groupName}, -5550074632900257592L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Returns the remote String array cast back from Object; the int index is boxed before
     * sending, so getNames(g, 0) sends {g, Integer 0}.
     */
    public java.lang.String[] getNames(java.lang.String groupName, int index) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, getNamesMethod, new java.lang.Object[]{groupName, new java.lang.Integer(index)}, 3752287697413972190L);
            return ((java.lang.String[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Declares only RemoteException, so any checked exception the remote side raises,
     * FileServerException included, reaches the caller wrapped in UnexpectedException.
     */
    public boolean isAlive(java.lang.String groupName) throws RemoteException {
        try {
            java.lang.Object $result = ref.invoke(this, isAliveMethod, new java.lang.Object[]{groupName}, -8434565852845228831L);
            // Unboxes the remote Boolean, so Boolean.TRUE becomes true; a null result would throw
            // NullPointerException, which passes through as a RuntimeException.
            return ((java.lang.Boolean) $result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Bound to logoutMethod from FileServerWrapperServer and declares SecretaryException instead
     * of FileServerException, in the same way as directoryDisable.
     */
    public void logout(java.lang.String groupName) throws RemoteException,
            InvalidArgumentException, SecretaryException {
        try {
            ref.invoke(this, logoutMethod, new java.lang.Object[]{groupName}, 1391806347845084822L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (SecretaryException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Returns the StoredFile the remote call sends back, as a deserialized copy cast from Object.
     */
    public StoredFile openRead(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, openReadMethod, new java.lang.Object[]{groupName, fileName}, 6590908828807067624L);
            return ((StoredFile) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Passes a StoredFile to the remote openWrite and returns nothing, so the caller's StoredFile
     * is not updated by the remote side.
     */
    public void openWrite(java.lang.String groupName, StoredFile file) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, openWriteMethod, new java.lang.Object[]{groupName, file}, 2258935222448376661L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends groupName and fileName to partialEnd, with the same exception handling as closeRead.
     */
    public void partialEnd(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, partialEndMethod, new java.lang.Object[]{groupName, fileName}, -7982740210618060085L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The AsyncJob form of partialEnd; the result is cast like the one in concatDeltaTempsAsync.
     */
    public AsyncJob partialEndAsync(java.lang.String groupName, java.lang.String fileName) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, partialEndAsyncMethod, new java.lang.Object[]{groupName, fileName}, -5993263006961913180L);
            return ((AsyncJob) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The requested length is boxed alongside the two names; for example read(g, f, 4096) sends
     * {g, f, Integer 4096} and returns the remote byte array.
     */
    public byte[] read(java.lang.String groupName, java.lang.String fileName, int length) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, readMethod, new java.lang.Object[]{groupName, fileName, new java.lang.Integer(length)}, 4404831896283579665L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The data array is marshalled by value with the call, so later changes to it by the caller
     * are not seen by the remote side.
     */
    public void sendDelta(java.lang.String groupName, java.lang.String fileName, byte[] data) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, sendDeltaMethod, new java.lang.Object[]{groupName, fileName, data}, 7101622260026716829L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Three-argument startDelta, bound to startDeltaMethod; it returns the remote byte array
     * result.
     */
    public byte[] startDelta(java.lang.String groupName, java.lang.String fileName, StoredFile file) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, startDeltaMethod, new java.lang.Object[]{groupName, fileName, file}, 2821216103711083559L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Four-argument overload that adds a byte array after the StoredFile; it must use
     * startDeltaWithBytesMethod, since startDeltaMethod describes a different parameter list.
     */
    public byte[] startDelta(java.lang.String groupName, java.lang.String fileName, StoredFile file, byte[] data) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, startDeltaWithBytesMethod, new java.lang.Object[]{groupName, fileName, file, data}, 7447907074988116848L);
            return ((byte[]) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same arguments as the three-argument startDelta, returning an AsyncJob instead of a byte
     * array.
     */
    public AsyncJob startDeltaAsync(java.lang.String groupName, java.lang.String fileName, StoredFile file) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            java.lang.Object $result = ref.invoke(this, startDeltaAsyncMethod, new java.lang.Object[]{groupName, fileName, file}, 7715982882447872498L);
            return ((AsyncJob) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends the byte array with both names to the remote write method; like every method here, it
     * blocks until ref.invoke returns or throws.
     */
    public void write(java.lang.String groupName, java.lang.String fileName, byte[] data) throws RemoteException,
            FileServerException, InvalidArgumentException {
        try {
            ref.invoke(this, writeMethod, new java.lang.Object[]{groupName, fileName, data}, -191192352281306118L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (FileServerException e) {
            throw e;
        } catch (InvalidArgumentException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
