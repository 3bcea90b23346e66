/*
 * Client-side proxy that turns calls on the Lobby and LobbyServer interfaces into Java RMI remote
 * calls through the RemoteRef held by RemoteStub. When the class is loaded, the static initializer
 * resolves one reflective Method per remote operation and caches the interface and parameter Class
 * objects it needs on the way. Each public method then boxes its primitive arguments into an
 * Object array and hands it to ref.invoke together with the cached Method and a fixed long hash.
 * It casts or unboxes the reply to the declared return type and rethrows remote failures under the
 * exception types the interface declares. No state changes after class initialization except
 * inside the shared reference.
 */
package uk.co.solvifen.backup.server;

/**
 * Implements both remote interfaces at once, so a single stub instance can be cast to either Lobby
 * or LobbyServer by callers. Every operation is a pure forwarding method. The only per-instance
 * state is the RemoteRef inherited from RemoteStub, and every call goes through it.
 */
public final class LobbyImpl_Stub
    extends java.rmi.server.RemoteStub
    implements uk.co.solvifen.backup.clientinterface.Lobby, uk.co.solvifen.backup.serverinterface.LobbyServer, java.rmi.Remote
{
    /**
     * Fixed serial version, so a serialized stub can only be read back by a class that declares
     * the same value.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One Method per remote operation, set once in the static initializer and passed to ref.invoke
     * on every call. The numeric suffix only keeps overloads apart: isAlive, login,
     * updateCatalogueIndex and uploadClientLog each have two entries, and each entry carries its
     * own signature and hash.
     */
    private static java.lang.reflect.Method $method_addUser_0;
    private static java.lang.reflect.Method $method_capabilitySignup_1;
    private static java.lang.reflect.Method $method_checkAuth_2;
    private static java.lang.reflect.Method $method_deleteBackupDef_3;
    private static java.lang.reflect.Method $method_deleteCatalogue_4;
    private static java.lang.reflect.Method $method_deletePartialCatalogue_5;
    private static java.lang.reflect.Method $method_directoryFail_6;
    private static java.lang.reflect.Method $method_gcKeepAlive_7;
    private static java.lang.reflect.Method $method_getBrandedClientUpdate_8;
    private static java.lang.reflect.Method $method_getCatalogueIndex_9;
    private static java.lang.reflect.Method $method_getCatalogueServer_10;
    private static java.lang.reflect.Method $method_getClientAutoUploadPartialCats_11;
    private static java.lang.reflect.Method $method_getClientUpdate_12;
    private static java.lang.reflect.Method $method_getFileServer_13;
    private static java.lang.reflect.Method $method_getLobbyUsage_14;
    private static java.lang.reflect.Method $method_getPriceBandsList_15;
    private static java.lang.reflect.Method $method_getRsyncJob_16;
    private static java.lang.reflect.Method $method_isAlive_17;
    /**
     * Unlike its namesake above, this isAlive takes three Strings and is looked up on Lobby rather
     * than LobbyServer. The two are separate remote operations.
     */
    private static java.lang.reflect.Method $method_isAlive_18;
    private static java.lang.reflect.Method $method_listBackupDefs_19;
    private static java.lang.reflect.Method $method_login_20;
    /**
     * Second login overload, with one more int parameter than the first. It must stay a distinct
     * Method, because the server tells the two apart by their hashes.
     */
    private static java.lang.reflect.Method $method_login_21;
    private static java.lang.reflect.Method $method_loginGC_22;
    private static java.lang.reflect.Method $method_logout_23;
    private static java.lang.reflect.Method $method_logoutGC_24;
    private static java.lang.reflect.Method $method_logoutRsync_25;
    private static java.lang.reflect.Method $method_notifyAdmin_26;
    private static java.lang.reflect.Method $method_putCatalogueIndex_27;
    private static java.lang.reflect.Method $method_registerSecretary_28;
    private static java.lang.reflect.Method $method_removeSession_29;
    private static java.lang.reflect.Method $method_requestGCJob_30;
    private static java.lang.reflect.Method $method_rsyncIsAlive_31;
    private static java.lang.reflect.Method $method_rsyncSuccess_32;
    private static java.lang.reflect.Method $method_sendBackupCompleteMail_33;
    private static java.lang.reflect.Method $method_sendReceipt_34;
    private static java.lang.reflect.Method $method_sendRestoreCompleteMail_35;
    private static java.lang.reflect.Method $method_updateCatalogueIndex_36;
    /**
     * Overload of updateCatalogueIndex that adds a trailing boolean. It is resolved and invoked
     * separately from the five-argument form above.
     */
    private static java.lang.reflect.Method $method_updateCatalogueIndex_37;
    private static java.lang.reflect.Method $method_updateGCI_38;
    private static java.lang.reflect.Method $method_updatePass_39;
    private static java.lang.reflect.Method $method_uploadClientLog_40;
    /**
     * Overload of uploadClientLog that adds a ClientBackupStats argument. It has its own Method
     * and hash, separate from the four-String form.
     */
    private static java.lang.reflect.Method $method_uploadClientLog_41;
    private static java.lang.reflect.Method $method_userAllowedExchange_42;
    private static java.lang.reflect.Method $method_userLoggedIn_43;
    /**
     * Package-visible Class caches that the static initializer fills lazily. Each one is null
     * until its first use inside the initializer and set at most once there, which saves repeating
     * classForName for every parameter type.
     */
    static java.lang.Class lobbyServerClass;
    static java.lang.Class registrationInfoClass;
    static java.lang.Class stringClass;
    static java.lang.Class lobbyClass;
    static java.lang.Class lobbySessionClass;
    static java.lang.Class secretaryClass;
    static java.lang.Class catalogueIndexClass;
    static java.lang.Class garbageCollectorInfoClass;
    static java.lang.Class clientBackupStatsClass;

    static {
	// Resolves every remote Method by exact name and parameter types on the interface that
	// declares it. If an interface signature changes without the matching line here being changed,
	// getMethod throws NoSuchMethodException and the whole class fails to initialize.
	try {
	    // Each ternary reads the cached Class if it has been set and otherwise loads it by name
	    // and stores it. For example, the first reference to stringClass loads java.lang.String,
	    // and every later String parameter in this block reuses the cached value.
	    $method_addUser_0 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("addUser", new java.lang.Class[] {(registrationInfoClass != null ? registrationInfoClass : (registrationInfoClass = classForName("uk.co.solvifen.backup.server.RegistrationInfo")))});
	    $method_capabilitySignup_1 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("capabilitySignup", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), boolean.class, boolean.class, boolean.class, boolean.class, boolean.class});
	    $method_checkAuth_2 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("checkAuth", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_deleteBackupDef_3 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("deleteBackupDef", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_deleteCatalogue_4 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("deleteCatalogue", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_deletePartialCatalogue_5 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("deletePartialCatalogue", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_directoryFail_6 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("directoryFail", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), int.class, int.class});
	    $method_gcKeepAlive_7 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("gcKeepAlive", new java.lang.Class[] {(lobbySessionClass != null ? lobbySessionClass : (lobbySessionClass = classForName("uk.co.solvifen.backup.server.LobbySession")))});
	    $method_getBrandedClientUpdate_8 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("getBrandedClientUpdate", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), int.class, int.class, int.class});
	    $method_getCatalogueIndex_9 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("getCatalogueIndex", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_getCatalogueServer_10 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("getCatalogueServer", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_getClientAutoUploadPartialCats_11 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("getClientAutoUploadPartialCats", new java.lang.Class[] {});
	    $method_getClientUpdate_12 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("getClientUpdate", new java.lang.Class[] {int.class, int.class, int.class});
	    $method_getFileServer_13 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("getFileServer", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_getLobbyUsage_14 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("getLobbyUsage", new java.lang.Class[] {});
	    $method_getPriceBandsList_15 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("getPriceBandsList", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_getRsyncJob_16 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("getRsyncJob", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (secretaryClass != null ? secretaryClass : (secretaryClass = classForName("uk.co.solvifen.backup.serverinterface.Secretary")))});
	    // The no-argument isAlive comes from LobbyServer, while the three-String isAlive on the
	    // next line comes from Lobby. Both interfaces define isAlive, so the correct declaring
	    // interface must be used for each lookup.
	    $method_isAlive_17 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("isAlive", new java.lang.Class[] {});
	    $method_isAlive_18 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("isAlive", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_listBackupDefs_19 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("listBackupDefs", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_login_20 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("login", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), boolean.class, int.class});
	    $method_login_21 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("login", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), boolean.class, int.class, int.class});
	    $method_loginGC_22 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("loginGC", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (secretaryClass != null ? secretaryClass : (secretaryClass = classForName("uk.co.solvifen.backup.serverinterface.Secretary"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_logout_23 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("logout", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_logoutGC_24 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("logoutGC", new java.lang.Class[] {(lobbySessionClass != null ? lobbySessionClass : (lobbySessionClass = classForName("uk.co.solvifen.backup.server.LobbySession")))});
	    $method_logoutRsync_25 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("logoutRsync", new java.lang.Class[] {(lobbySessionClass != null ? lobbySessionClass : (lobbySessionClass = classForName("uk.co.solvifen.backup.server.LobbySession")))});
	    $method_notifyAdmin_26 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("notifyAdmin", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_putCatalogueIndex_27 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("putCatalogueIndex", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (catalogueIndexClass != null ? catalogueIndexClass : (catalogueIndexClass = classForName("uk.co.solvifen.backup.CatalogueIndex")))});
	    $method_registerSecretary_28 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("registerSecretary", new java.lang.Class[] {(secretaryClass != null ? secretaryClass : (secretaryClass = classForName("uk.co.solvifen.backup.serverinterface.Secretary"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_removeSession_29 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("removeSession", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_requestGCJob_30 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("requestGCJob", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_rsyncIsAlive_31 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("rsyncIsAlive", new java.lang.Class[] {(lobbySessionClass != null ? lobbySessionClass : (lobbySessionClass = classForName("uk.co.solvifen.backup.server.LobbySession")))});
	    $method_rsyncSuccess_32 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("rsyncSuccess", new java.lang.Class[] {(lobbySessionClass != null ? lobbySessionClass : (lobbySessionClass = classForName("uk.co.solvifen.backup.server.LobbySession"))), int.class});
	    $method_sendBackupCompleteMail_33 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("sendBackupCompleteMail", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), boolean.class, boolean.class});
	    $method_sendReceipt_34 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("sendReceipt", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), boolean.class});
	    $method_sendRestoreCompleteMail_35 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("sendRestoreCompleteMail", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), boolean.class, boolean.class});
	    $method_updateCatalogueIndex_36 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("updateCatalogueIndex", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), long.class, int.class});
	    $method_updateCatalogueIndex_37 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("updateCatalogueIndex", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), long.class, int.class, boolean.class});
	    $method_updateGCI_38 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("updateGCI", new java.lang.Class[] {(garbageCollectorInfoClass != null ? garbageCollectorInfoClass : (garbageCollectorInfoClass = classForName("uk.co.solvifen.backup.server.GarbageCollectorInfo")))});
	    $method_updatePass_39 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("updatePass", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_uploadClientLog_40 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("uploadClientLog", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_uploadClientLog_41 = (lobbyClass != null ? lobbyClass : (lobbyClass = classForName("uk.co.solvifen.backup.clientinterface.Lobby"))).getMethod("uploadClientLog", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (clientBackupStatsClass != null ? clientBackupStatsClass : (clientBackupStatsClass = classForName("uk.co.solvifen.backup.ClientBackupStats")))});
	    $method_userAllowedExchange_42 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("userAllowedExchange", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	    $method_userLoggedIn_43 = (lobbyServerClass != null ? lobbyServerClass : (lobbyServerClass = classForName("uk.co.solvifen.backup.serverinterface.LobbyServer"))).getMethod("userLoggedIn", new java.lang.Class[] {(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))});
	} catch (java.lang.NoSuchMethodException e) {
	    // Turns the checked lookup failure into an Error. Because it is an Error, the JVM throws
	    // it out of the static initializer unwrapped and marks the class as failed, so any later
	    // attempt to use the stub fails with NoClassDefFoundError.
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }

    // constructors
    public LobbyImpl_Stub(java.rmi.server.RemoteRef ref) {
	// Stores the remote reference in RemoteObject's protected ref field. Every forwarding method
	// below reads ref, so a stub built around a null or unconnected reference cannot complete any
	// call.
	super(ref);
    }

    // methods from remote interfaces

    // implementation of addUser(RegistrationInfo)
    public java.lang.String addUser(uk.co.solvifen.backup.server.RegistrationInfo $param_RegistrationInfo_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException, uk.co.solvifen.backup.server.UserDatabaseException
    {
	// Forwards addUser to the LobbyServer side. The RegistrationInfo is marshalled by RMI's rules,
	// so the server works on its own copy, and the reply is cast to String. Runtime and remote
	// failures, along with the three declared checked exceptions, propagate unchanged. Any other
	// checked exception is wrapped in UnexpectedException.
	try {
	    // ref.invoke sends the call, blocks until the reply arrives, and returns the unmarshalled
	    // result or throws whatever the remote side threw. The long argument is the operation hash
	    // for this exact signature and must not be changed on its own.
	    Object $result = ref.invoke(this, $method_addUser_0, new java.lang.Object[] {$param_RegistrationInfo_1}, 98346967921549276L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.server.UserDatabaseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // Reached only for a checked exception that this method does not declare.
	    // UnexpectedException is itself a RemoteException, so callers still see it through the
	    // declared RemoteException.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of capabilitySignup(String, boolean, boolean, boolean, boolean, boolean)
    public void capabilitySignup(java.lang.String $param_String_1, boolean $param_boolean_2, boolean $param_boolean_3, boolean $param_boolean_4, boolean $param_boolean_5, boolean $param_boolean_6)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException, uk.co.solvifen.backup.server.UserDatabaseException
    {
	// Sends one String and five flags to capabilitySignup. Each primitive boolean is turned into
	// the shared Boolean.TRUE or Boolean.FALSE constant, because ref.invoke takes only objects.
	// The reply is discarded, since the operation is void.
	try {
	    Object $result = ref.invoke(this, $method_capabilitySignup_1, new java.lang.Object[] {$param_String_1, ($param_boolean_2 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), ($param_boolean_3 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), ($param_boolean_4 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), ($param_boolean_5 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), ($param_boolean_6 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, -7710502433406444317L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.server.UserDatabaseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of checkAuth(String, String, String)
    public boolean checkAuth(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // The three Strings travel in declaration order. The server's boolean comes back boxed,
	    // and the next line unboxes it with booleanValue.
	    Object $result = ref.invoke(this, $method_checkAuth_2, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, -2067087686958407628L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    // checkAuth declares only InvalidArgumentException and LobbyException besides
	    // RemoteException, so those are the only domain exceptions rethrown directly. Any other
	    // checked exception is wrapped below.
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of classForName(java.lang.String)
    static java.lang.Class classForName(java.lang.String $className) {
	 {
	    // Converts the checked ClassNotFoundException into NoClassDefFoundError and keeps the
	    // original message. This lets the static initializer use the helper inside expressions
	    // without handling a checked exception. A missing interface or parameter class therefore
	    // stops class initialization.
	    try {
		// Class.forName uses the defining loader of this stub class, so the named types have to be
		// visible from that loader.
		return Class.forName($className);
	    } catch (ClassNotFoundException e) {
		throw new java.lang.NoClassDefFoundError(
		    e.getMessage());
	    }
	}
    }

    // implementation of deleteBackupDef(String, String, String)
    public void deleteBackupDef(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Forwards deleteBackupDef, which is looked up on Lobby, with three Strings. The method is
	// void, so the result of ref.invoke is ignored. A completed remote call with no exception is
	// the only sign of success.
	try {
	    Object $result = ref.invoke(this, $method_deleteBackupDef_3, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 2732630208600369730L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of deleteCatalogue(String, String, String, String)
    public void deleteCatalogue(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, java.lang.String $param_String_4)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Forwards deleteCatalogue from Lobby with four Strings in the order given. There is no return
	// value, and failures reach the caller only as exceptions.
	try {
	    Object $result = ref.invoke(this, $method_deleteCatalogue_4, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, $param_String_4}, 5121858100397424319L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of deletePartialCatalogue(String, String)
    public void deletePartialCatalogue(java.lang.String $param_String_1, java.lang.String $param_String_2)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Forwards deletePartialCatalogue from LobbyServer with two Strings. The exception set matches
	// the other void LobbyServer operations: InvalidArgumentException and LobbyException are
	// rethrown as they are.
	try {
	    Object $result = ref.invoke(this, $method_deletePartialCatalogue_5, new java.lang.Object[] {$param_String_1, $param_String_2}, -6400830323395923195L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of directoryFail(String, String, int, int)
    public void directoryFail(java.lang.String $param_String_1, java.lang.String $param_String_2, int $param_int_3, int $param_int_4)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // The two int parameters are boxed into new Integer objects, because the argument array
	    // holds only objects. The server side unboxes them back to int before its method runs.
	    Object $result = ref.invoke(this, $method_directoryFail_6, new java.lang.Object[] {$param_String_1, $param_String_2, new java.lang.Integer($param_int_3), new java.lang.Integer($param_int_4)}, -1017667347618418876L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of gcKeepAlive(LobbySession)
    public void gcKeepAlive(uk.co.solvifen.backup.server.LobbySession $param_LobbySession_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Passes a LobbySession to gcKeepAlive. As with every argument, RMI marshals it. Whether the
	// server sees the caller's session object or a copy depends on how LobbySession itself is
	// defined.
	try {
	    Object $result = ref.invoke(this, $method_gcKeepAlive_7, new java.lang.Object[] {$param_LobbySession_1}, -2862964651586934559L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getBrandedClientUpdate(String, int, int, int)
    public java.lang.String getBrandedClientUpdate(java.lang.String $param_String_1, int $param_int_2, int $param_int_3, int $param_int_4)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Boxes the three ints after the leading String, in declaration order, and casts the reply
	    // to String. A mismatch between the reply type and String would surface here as a
	    // ClassCastException, which the RuntimeException clause rethrows.
	    Object $result = ref.invoke(this, $method_getBrandedClientUpdate_8, new java.lang.Object[] {$param_String_1, new java.lang.Integer($param_int_2), new java.lang.Integer($param_int_3), new java.lang.Integer($param_int_4)}, -8905905561379654336L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getCatalogueIndex(String, String)
    public uk.co.solvifen.backup.CatalogueIndex getCatalogueIndex(java.lang.String $param_String_1, java.lang.String $param_String_2)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Calls getCatalogueIndex on LobbyServer and casts the reply to CatalogueIndex. Because the
	// object was unmarshalled, changing it locally does not change the server's copy.
	try {
	    Object $result = ref.invoke(this, $method_getCatalogueIndex_9, new java.lang.Object[] {$param_String_1, $param_String_2}, -2053339278555058126L);
	    return ((uk.co.solvifen.backup.CatalogueIndex) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getCatalogueServer(String, String, String)
    public uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper getCatalogueServer(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.BackupException
    {
	// getCatalogueServer comes from Lobby and declares only BackupException as a domain exception.
	// That is a different exception set from the LobbyServer methods, so only BackupException is
	// passed through unwrapped.
	try {
	    Object $result = ref.invoke(this, $method_getCatalogueServer_10, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 7519599706547978880L);
	    return ((uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.BackupException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getClientAutoUploadPartialCats()
    public boolean getClientAutoUploadPartialCats()
	throws java.rmi.RemoteException
    {
	// A no-argument operation, so ref.invoke receives null rather than an empty array for the
	// parameters. The boxed Boolean reply is unboxed, and only RemoteException is declared.
	try {
	    Object $result = ref.invoke(this, $method_getClientAutoUploadPartialCats_11, null, -743307391782777453L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getClientUpdate(int, int, int)
    public java.lang.String getClientUpdate(int $param_int_1, int $param_int_2, int $param_int_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // All three parameters are primitive ints, each boxed in order. The reply is cast to
	    // String.
	    Object $result = ref.invoke(this, $method_getClientUpdate_12, new java.lang.Object[] {new java.lang.Integer($param_int_1), new java.lang.Integer($param_int_2), new java.lang.Integer($param_int_3)}, -3319483452131386262L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getFileServer(String, String, String)
    public uk.co.solvifen.backup.clientinterface.FileServerWrapper getFileServer(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.BackupException
    {
	// Like getCatalogueServer, but the reply is cast to FileServerWrapper. BackupException is the
	// only domain exception passed through directly.
	try {
	    Object $result = ref.invoke(this, $method_getFileServer_13, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 3199907850237665652L);
	    return ((uk.co.solvifen.backup.clientinterface.FileServerWrapper) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.BackupException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getLobbyUsage()
    public double getLobbyUsage()
	throws java.rmi.RemoteException, uk.co.solvifen.backup.LobbyException
    {
	// Takes no arguments, so null is passed as the parameter array. The server's double arrives as
	// a Double and is unboxed by doubleValue. LobbyException is the only domain exception
	// declared.
	try {
	    Object $result = ref.invoke(this, $method_getLobbyUsage_14, null, 8140072518509869621L);
	    return ((java.lang.Double) $result).doubleValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getPriceBandsList(String)
    public java.lang.String getPriceBandsList(java.lang.String $param_String_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException, uk.co.solvifen.backup.server.UserDatabaseException
    {
	// Sends one String and casts the reply to String. This method declares UserDatabaseException
	// as well, so that exception is rethrown directly instead of being wrapped.
	try {
	    Object $result = ref.invoke(this, $method_getPriceBandsList_15, new java.lang.Object[] {$param_String_1}, 284308401494828607L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.server.UserDatabaseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of getRsyncJob(String, Secretary)
    public uk.co.solvifen.backup.server.LobbySession getRsyncJob(java.lang.String $param_String_1, uk.co.solvifen.backup.serverinterface.Secretary $param_Secretary_2)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends a String and a Secretary to getRsyncJob and receives a LobbySession. The session
	// object returned here is the one later passed back to rsyncIsAlive, rsyncSuccess and
	// logoutRsync in this class.
	try {
	    Object $result = ref.invoke(this, $method_getRsyncJob_16, new java.lang.Object[] {$param_String_1, $param_Secretary_2}, 7757090790579923560L);
	    return ((uk.co.solvifen.backup.server.LobbySession) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of isAlive()
    public boolean isAlive()
	throws java.rmi.RemoteException, uk.co.solvifen.backup.LobbyException
    {
	// The LobbyServer form of isAlive takes no arguments, so it passes a null parameter array. It
	// declares LobbyException, which the three-String Lobby form below does not.
	try {
	    Object $result = ref.invoke(this, $method_isAlive_17, null, -7806089699036536482L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of isAlive(String, String, String)
    public boolean isAlive(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException
    {
	// The Lobby form of isAlive declares only RemoteException. Any other checked exception from
	// the far side therefore arrives wrapped in UnexpectedException.
	try {
	    Object $result = ref.invoke(this, $method_isAlive_18, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 2299482146509328275L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of listBackupDefs(String, String)
    public uk.co.solvifen.backup.BackupDefIndex listBackupDefs(java.lang.String $param_String_1, java.lang.String $param_String_2)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.BackupException
    {
	// Sends two Strings and casts the reply to BackupDefIndex. Only BackupException is passed
	// through unwrapped.
	try {
	    Object $result = ref.invoke(this, $method_listBackupDefs_19, new java.lang.Object[] {$param_String_1, $param_String_2}, -455164961975361402L);
	    return ((uk.co.solvifen.backup.BackupDefIndex) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.BackupException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of login(String, String, String, boolean, int)
    public java.lang.String login(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, boolean $param_boolean_4, int $param_int_5)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.BackupException
    {
	try {
	    // The five-argument login boxes its boolean as a Boolean constant and its int as a new
	    // Integer, then casts the String reply. It uses $method_login_20 and its own hash, so it
	    // always reaches the five-parameter server method.
	    Object $result = ref.invoke(this, $method_login_20, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, ($param_boolean_4 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), new java.lang.Integer($param_int_5)}, 5907990663047345556L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.BackupException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of login(String, String, String, boolean, int, int)
    public java.lang.String login(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, boolean $param_boolean_4, int $param_int_5, int $param_int_6)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.BackupException
    {
	try {
	    // Same as the other login, plus one more boxed int. It uses $method_login_21 and a
	    // different hash, so the server dispatches it to the six-parameter overload.
	    Object $result = ref.invoke(this, $method_login_21, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, ($param_boolean_4 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), new java.lang.Integer($param_int_5), new java.lang.Integer($param_int_6)}, 1211172465456743260L);
	    return ((java.lang.String) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.BackupException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of loginGC(String, String, Secretary, String)
    public uk.co.solvifen.backup.server.LobbySession loginGC(java.lang.String $param_String_1, java.lang.String $param_String_2, uk.co.solvifen.backup.serverinterface.Secretary $param_Secretary_3, java.lang.String $param_String_4)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends two Strings, a Secretary and a String to loginGC and receives a LobbySession. That
	// session is what gcKeepAlive and logoutGC take later.
	try {
	    Object $result = ref.invoke(this, $method_loginGC_22, new java.lang.Object[] {$param_String_1, $param_String_2, $param_Secretary_3, $param_String_4}, 6836631765319348647L);
	    return ((uk.co.solvifen.backup.server.LobbySession) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of logout(String, String, String)
    public void logout(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.BackupException
    {
	// Sends three Strings to logout on Lobby. The call is void, and only BackupException is passed
	// through as a domain exception.
	try {
	    Object $result = ref.invoke(this, $method_logout_23, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, -8488539603535721502L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.BackupException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of logoutGC(LobbySession)
    public void logoutGC(uk.co.solvifen.backup.server.LobbySession $param_LobbySession_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends the LobbySession to logoutGC. The reply is ignored, and failures come back as
	// InvalidArgumentException, LobbyException or RemoteException.
	try {
	    Object $result = ref.invoke(this, $method_logoutGC_24, new java.lang.Object[] {$param_LobbySession_1}, -3912792766758642984L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of logoutRsync(LobbySession)
    public void logoutRsync(uk.co.solvifen.backup.server.LobbySession $param_LobbySession_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends the LobbySession to logoutRsync. It has the same shape as logoutGC but uses a
	// different Method and hash.
	try {
	    Object $result = ref.invoke(this, $method_logoutRsync_25, new java.lang.Object[] {$param_LobbySession_1}, -8677909103950609583L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of notifyAdmin(String, String, String)
    public void notifyAdmin(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Forwards three Strings to notifyAdmin on LobbyServer. The operation is void.
	try {
	    Object $result = ref.invoke(this, $method_notifyAdmin_26, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 2579606181326636301L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of putCatalogueIndex(String, String, CatalogueIndex)
    public void putCatalogueIndex(java.lang.String $param_String_1, java.lang.String $param_String_2, uk.co.solvifen.backup.CatalogueIndex $param_CatalogueIndex_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends two Strings and a CatalogueIndex. RMI serializes the index as part of the call, so the
	// server receives it as a copy of its state at the time of the call.
	try {
	    Object $result = ref.invoke(this, $method_putCatalogueIndex_27, new java.lang.Object[] {$param_String_1, $param_String_2, $param_CatalogueIndex_3}, -3414909997456047970L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of registerSecretary(Secretary, String)
    public boolean registerSecretary(uk.co.solvifen.backup.serverinterface.Secretary $param_Secretary_1, java.lang.String $param_String_2)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException, uk.co.solvifen.backup.server.SecretaryException
    {
	// registerSecretary returns a boolean, which arrives boxed and is unboxed. SecretaryException
	// is declared only here, so it has its own catch before the final wrap.
	try {
	    Object $result = ref.invoke(this, $method_registerSecretary_28, new java.lang.Object[] {$param_Secretary_1, $param_String_2}, 1011403873673603434L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.server.SecretaryException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of removeSession(String, String, String)
    public boolean removeSession(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Forwards removeSession from Lobby with three Strings and unboxes the Boolean reply.
	    Object $result = ref.invoke(this, $method_removeSession_29, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, -7671878975276867930L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of requestGCJob(String)
    public void requestGCJob(java.lang.String $param_String_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends a single String to requestGCJob. The operation is void, with the usual
	// InvalidArgumentException and LobbyException pass-through.
	try {
	    Object $result = ref.invoke(this, $method_requestGCJob_30, new java.lang.Object[] {$param_String_1}, 7168421380693702835L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of rsyncIsAlive(LobbySession)
    public void rsyncIsAlive(uk.co.solvifen.backup.server.LobbySession $param_LobbySession_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	// Sends the LobbySession to rsyncIsAlive. No reply value is used.
	try {
	    Object $result = ref.invoke(this, $method_rsyncIsAlive_31, new java.lang.Object[] {$param_LobbySession_1}, -155730250824705301L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of rsyncSuccess(LobbySession, int)
    public void rsyncSuccess(uk.co.solvifen.backup.server.LobbySession $param_LobbySession_1, int $param_int_2)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Sends the LobbySession and one int, which is boxed as new Integer, to rsyncSuccess.
	    Object $result = ref.invoke(this, $method_rsyncSuccess_32, new java.lang.Object[] {$param_LobbySession_1, new java.lang.Integer($param_int_2)}, -7994402415163694725L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of sendBackupCompleteMail(String, String, String, String, boolean, boolean)
    public void sendBackupCompleteMail(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, java.lang.String $param_String_4, boolean $param_boolean_5, boolean $param_boolean_6)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Four Strings are followed by two booleans, each mapped to the Boolean.TRUE or
	    // Boolean.FALSE constant. The order has to match the remote signature exactly, because the
	    // server unmarshals by position.
	    Object $result = ref.invoke(this, $method_sendBackupCompleteMail_33, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, $param_String_4, ($param_boolean_5 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), ($param_boolean_6 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, -2377279480301145589L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of sendReceipt(String, String, String, boolean)
    public byte[] sendReceipt(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, boolean $param_boolean_4)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException, uk.co.solvifen.backup.server.UserDatabaseException
    {
	try {
	    // Sends three Strings and a flag, then casts the reply to byte[]. The array is a fresh
	    // unmarshalled copy that belongs to the caller. UserDatabaseException is declared here and
	    // rethrown unwrapped.
	    Object $result = ref.invoke(this, $method_sendReceipt_34, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, ($param_boolean_4 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, 4254528806377379820L);
	    return ((byte[]) $result);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.server.UserDatabaseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of sendRestoreCompleteMail(String, String, String, String, boolean, boolean)
    public void sendRestoreCompleteMail(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, java.lang.String $param_String_4, boolean $param_boolean_5, boolean $param_boolean_6)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Same argument layout as sendBackupCompleteMail, but with its own Method and hash, so the
	    // server runs the restore operation.
	    Object $result = ref.invoke(this, $method_sendRestoreCompleteMail_35, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, $param_String_4, ($param_boolean_5 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), ($param_boolean_6 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, -320486867342672211L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of updateCatalogueIndex(String, String, String, long, int)
    public void updateCatalogueIndex(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, long $param_long_4, int $param_int_5)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // The long is boxed as new Long and the int as new Integer, after three Strings. This
	    // five-argument overload uses $method_updateCatalogueIndex_36.
	    Object $result = ref.invoke(this, $method_updateCatalogueIndex_36, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, new java.lang.Long($param_long_4), new java.lang.Integer($param_int_5)}, 2541881959660347996L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of updateCatalogueIndex(String, String, String, long, int, boolean)
    public void updateCatalogueIndex(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, long $param_long_4, int $param_int_5, boolean $param_boolean_6)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Adds a trailing boolean to the five arguments above. It uses the _37 Method and a
	    // separate hash, so the server calls the six-parameter overload and not the five-parameter
	    // one.
	    Object $result = ref.invoke(this, $method_updateCatalogueIndex_37, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, new java.lang.Long($param_long_4), new java.lang.Integer($param_int_5), ($param_boolean_6 ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE)}, 5578040867562365375L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of updateGCI(GarbageCollectorInfo)
    public void updateGCI(uk.co.solvifen.backup.server.GarbageCollectorInfo $param_GarbageCollectorInfo_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Sends a GarbageCollectorInfo to updateGCI. The object is marshalled with the call, and
	    // the operation is void.
	    Object $result = ref.invoke(this, $method_updateGCI_38, new java.lang.Object[] {$param_GarbageCollectorInfo_1}, 5019169234618035452L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of updatePass(String, String, String)
    public void updatePass(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Forwards three Strings to updatePass on Lobby. Nothing is returned, and a failure can
	    // only show up as an exception.
	    Object $result = ref.invoke(this, $method_updatePass_39, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, -2727976758453877979L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of uploadClientLog(String, String, String, String)
    public void uploadClientLog(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, java.lang.String $param_String_4)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // The four-String uploadClientLog uses $method_uploadClientLog_40. It has no
	    // ClientBackupStats parameter and must not be confused with the five-argument overload
	    // below.
	    Object $result = ref.invoke(this, $method_uploadClientLog_40, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, $param_String_4}, 6462194525812269067L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of uploadClientLog(String, String, String, String, ClientBackupStats)
    public void uploadClientLog(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, java.lang.String $param_String_4, uk.co.solvifen.backup.ClientBackupStats $param_ClientBackupStats_5)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // The five-argument uploadClientLog appends a ClientBackupStats, which is marshalled along
	    // with the Strings. It is dispatched through the _41 Method and its own hash.
	    Object $result = ref.invoke(this, $method_uploadClientLog_41, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3, $param_String_4, $param_ClientBackupStats_5}, 7846996903519852320L);
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of userAllowedExchange(String)
    public boolean userAllowedExchange(java.lang.String $param_String_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Sends one String and unboxes the server's boolean reply. Only InvalidArgumentException
	    // and LobbyException pass through as domain exceptions.
	    Object $result = ref.invoke(this, $method_userAllowedExchange_42, new java.lang.Object[] {$param_String_1}, -2056466881240795983L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

    // implementation of userLoggedIn(String)
    public boolean userLoggedIn(java.lang.String $param_String_1)
	throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException, uk.co.solvifen.backup.LobbyException
    {
	try {
	    // Same shape as userAllowedExchange, with a single String and a boolean result, but routed
	    // through $method_userLoggedIn_43 and its own hash.
	    Object $result = ref.invoke(this, $method_userLoggedIn_43, new java.lang.Object[] {$param_String_1}, 1538898763312167667L);
	    return ((java.lang.Boolean) $result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.InvalidArgumentException e) {
	    throw e;
	} catch (uk.co.solvifen.backup.LobbyException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    // As in every forwarding method, a checked exception that userLoggedIn does not declare
	    // reaches the caller only as the cause of an UnexpectedException.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
