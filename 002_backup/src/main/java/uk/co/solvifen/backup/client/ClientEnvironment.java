/*
 * Loads the backup client's settings from a Java properties file into typed fields, each with a
 * built-in default, and exposes them through getters. Construction first opens a log on standard
 * error, then loadProps reads the file: logging settings come first, so the log moves to its file
 * before the rest, then server, backup, restore, dialup, SOCKS proxy, native library and tuning
 * values, and finally brand details from a separate CSV file. Setters update both the field and
 * the in-memory Properties, so writeProperties can save the changed set. Passwords are kept in the
 * file as hex made by the private XOR encoder bill and read back with its inverse ben.
 */
package uk.co.solvifen.backup.client;

import java.awt.GridBagConstraints;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import uk.co.solvifen.backup.CSVPairsFile;
import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.InvalidArgumentException;

/* =BEGIN CLASS DECLARATION=================================================
NAME: ClientEnvironment

PACKAGE: uk.co.solvifen.backup.client
 =END CLASS DECLARATION===================================================*/
public class ClientEnvironment
{
	/**
	 * Version numbers returned by the getters and joined by getVersionString, e.g. "3.1.17".
	 */
	private static final int VERSION_X = 3; private static final int VERSION_Y = 1; private static final int VERSION_Z = 17;
	/**
	 * Returned by getProtocolVersion; never read from the properties file.
	 */
	private static final int PROTOCOL_VERSION = 1;

	/**
	 * Relative path, so it resolves against the working directory of the process; used when the
	 * constructor gets no file or a null file.
	 */
	private static final File _defaultPropFile = new File("ClientEnvironment.txt");

	/**
	 * Raw key/value text from the properties file; replaced by a fresh object on each loadProps,
	 * and each setter writes its new value back here so writeProperties can persist it.
	 */
	private Properties _prop;
	/**
	 * File read by loadProps and the default target of writeProperties and canWriteProperties.
	 */
	private File       _propFile;

	/**
	 * Created in the constructor before loadProps, so code that runs during loading, such as
	 * setSocksProperties, always has a log to write to.
	 */
	private ClientLog    _log;
	/**
	 * Null until the first loadProps opens the log file; closed and replaced on each reload.
	 */
	private PrintWriter  _logStream;
	private String       _clientLogFile;        private static final String  _clientLogFileDefault        = "ClientLog.txt";
	private boolean      _logVerbose;           private static final boolean _logVerboseDefault           = false;
	private boolean      _copyLogToStdOut;      private static final boolean _copyLogToStdOutDefault      = false;

	//server communication attributes
	private String _receptionistRMIName;    private static final String _receptionistRMINameDefault    = "Receptionist";
	private String _receptionistHost;       private static final String _receptionistHostDefault       = "store.backup.example:44400";
	/**
	 * Not read from the file: built from host and RMI name in loadProps and rebuilt by
	 * setReceptionistName.
	 */
	private String _receptionistName;
	private String _transferEncryption;     private static final String _transferEncryptionDefault     = "";
	private String _user;                   private static final String _userDefault                   = "";
	private String _password;               private static final String _passwordDefault               = "";
	/**
	 * loadProps sets this from the password's suffix marker; the default constant is not read
	 * there.
	 */
	private boolean _passwordOnRestore;            private static final boolean _passwordOnRestoreDefault      = true;
	/**
	 * Suffix markers appended to the password before encoding: POR_T records password-on-restore
	 * true, POR_F false; loadProps strips them after decoding.
	 */
	private static final String POR_T = "$(";
	private static final String POR_F = "$)";
	/**
	 * Alternative markers, checked in loadProps only when non-empty.
	 */
	private static final String OLD_POR_T = "";
	private static final String OLD_POR_F = "";

	//backup
	private String _backupDefinitionsDir;   private static final String _backupDefinitionsDirDefault   = "backupdefs";
	private String _backupScheduleFile;     private static final String _backupScheduleFileDefault     = "schedule";
	private int    _backupDaemonPort;       private static final int _backupDaemonPortDefault           = 44499;
	private long   _backupDaemonPeriod;     private static final long _backupDaemonPeriodDefault        = 30000; //ms
	private long   _backupDaemonStartupDelay; private static final long _backupDaemonStartupDelayDefault = 60000; //ms
	private long   _backupDaemonErrorDelay; private static final long _backupDaemonErrorDelayDefault     = 300000; //ms
	private long   _backupDaemonRestartPeriod; private static final long _backupDaemonRestartPeriodDefault  = 60000; //ms
	/**
	 * 64*512 = 32768 bytes.
	 */
	private int    _backupBlocksize;        private static final int  _backupBlocksizeDefault           = 64*512; //bytes
	private int    _maxBackupAttempts;      private static final int _maxBackupAttemptsDefault          = 3;
	private long   _backupRetryDelay;       private static final long _backupRetryDelayDefault          = 1200000; //ms (20 minutes)
	private int _maxBackup2Attempts; private static final int _maxBackup2AttemptsDefault = 10;
	private long _backup2RetryDelay; private static final long _backup2RetryDelayDefault = 5000; //ms (5s)
	private long _backupManagerKeepAlivePeriod; private static final long _backupManagerKeepAlivePeriodDefault = 60000; //ms (60s)
	private boolean _autoUploadPartialCats; private static final boolean _autoUploadPartialCatsDefault = false;
	private long _initialPartialCatUploadPeriod; private static final long _initialPartialCatUploadPeriodDefault = 60000; //ms (60s)
	private long _maxPartialCatUploadPeriod; private static final long _maxPartialCatUploadPeriodDefault = 3600000; //ms (1hr)
	/**
	 * Default comes from the JVM's java.io.tmpdir property when the class loads.
	 */
	private String _tempDir; private static final String _tempDirDefault = System.getProperty("java.io.tmpdir");
	/**
	 * 1024*1024*1024 = 1073741824, which still fits in an int before being widened to long.
	 */
	private long _maxFileBlockLength; private static final long _maxFileBlockLengthDefault = 1024*1024*1024; //bytes (1GB)
	private long _minFileBlockLength; private static final long _minFileBlockLengthDefault = 1024*1024; //bytes (1MB)

	//restore
	private int    _restoreBlocksize;       private static final int  _restoreBlocksizeDefault          = 64*512; //bytes
	private int    _maxRestoreAttempts;     private static final int _maxRestoreAttemptsDefault         = 5;
	private long   _restoreRetryDelay;      private static final long _restoreRetryDelayDefault         = 5000; //ms

	//dialup
	private boolean _useDialup;             private static final boolean _useDialupDefault             = false;
	private String _dialupName;             private static final String _dialupNameDefault             = "";
	private String _dialupUser;             private static final String _dialupUserDefault             = "";
	private String _dialupPass;             private static final String _dialupPassDefault             = "";
	private String _dialupLibrary;          private static final String _dialupLibraryDefault          = "";
	private int    _maxDialupAttempts;      private static final int _maxDialupAttemptsDefault          = 3;
	private long   _dialupConnectedPause;   private static final long _dialupConnectedPauseDefault      = 1000; //ms
	private boolean _dialupForceDisconnect; private static final boolean _dialupForceDisconnectDefault   = false;

	//socks proxy
	private boolean _useSocksProxy;         private static final boolean _useSocksProxyDefault         = false;
	private String _socksProxyHost;         private static final String _socksProxyHostDefault         = "";
	private String _socksProxyPort;         private static final String _socksProxyPortDefault         = "1080";
	/**
	 * Package-private fields, read at request time by the Authenticator that setSocksProperties
	 * installs.
	 */
	String _socksProxyUser;         private static final String _socksProxyUserDefault         = "";
	String _socksProxyPass;         private static final String _socksProxyPassDefault         = "";

	//windows integration
	private String _netHoodLibrary;         private static final String _netHoodLibraryDefault         = "NetHood.dll";
	private String _serviceUtilsLibrary;    private static final String _serviceUtilsLibraryDefault    = "ServiceUtils.dll";
	/**
	 * Set true only after the library loads and a probe call into ServiceUtils succeeds.
	 */
	private boolean _useServiceUtils = false;
	/**
	 * Holds the Throwable's text when loading or probing failed; null otherwise.
	 */
	private String _serviceUtilsError = null;

	//unix integration
	private String _unixUtilsLibrary;    private static final String _unixUtilsLibraryDefault    = "UnixUtils.so";
	/**
	 * True only if the library file loaded without error.
	 */
	private boolean _useUnixUtils = false;
	private String _unixUtilsError = null;

	//diagnostics
	private boolean _uploadDiagLog;         private static final boolean _uploadDiagLogDefault         = true;

	//performance tuning and workarounds
	private boolean _deltaBlockEnabled;     private static final boolean _deltaBlockEnabledDefault     = true;
	/**
	 * 5l*1024l = 5120.
	 */
	private long _deltaBlockThreshold;      private static final long _deltaBlockThresholdDefault      = 5l*1024l; //KB
	private boolean _asyncEnabled;          private static final boolean _asyncEnabledDefault          = true;
	private long _asyncJobInitialPollPeriod;   private static final long _asyncJobInitialPollPeriodDefault = 100l; //ms (0.1s)
	private long _asyncJobMaxPollPeriod;       private static final long _asyncJobMaxPollPeriodDefault     = 60l*1000l; //ms (1min)
	/**
	 * 365*24*60*60*1000 = 31536000000 ms; the long literals keep the product from overflowing int.
	 */
	private long _asyncJobTimeLimit;           private static final long _asyncJobTimeLimitDefault         = 365l*24l*60l*60l*1000l; //ms (365 days)
	private int  _asyncJobMaxPollFailures;     private static final int _asyncJobMaxPollFailuresDefault    = 5;
	private boolean _localPathsEnabled;     private static final boolean _localPathsEnabledDefault = false;
	private long   _backupMonitorPeriod;    private static final long _backupMonitorPeriodDefault     = 300000l; //ms
	private boolean _backupMonitorEnabled;  private static final boolean _backupMonitorEnabledDefault = true;
	private long   _backupMonitorDaemonDelay; private static final long _backupMonitorDaemonDelayDefault  = 300000l; //ms
	private int    _backupMonitorPort;      private static final int _backupMonitorPortDefault         = 44498;
	private boolean _oldFileOnFail; private static final boolean _oldFileOnFailDefault = true;
	private boolean _estimateBackupSizeOnSave; private static final boolean _estimateBackupSizeOnSaveDefault = true;
	private String _volumeShadowVolume; private static final String _volumeShadowVolumeDefault = "";
	private boolean _useVolumeShadowForNewDefinitions; private static final boolean _useVolumeShadowForNewDefinitionsDefault = true;

	//helper bytes
	private static final byte bytes[] = new byte[256];

        //brand information
        private CSVPairsFile _brandInformation;
        private String      _brand;
        private String      _supportContact;
        private String      _passResetUrl;
        private boolean     _showDigitalReceipt;
        /**
         * Overwritten by loadProps from the brand file.
         */
        private int         _regformLogoAnchor = GridBagConstraints.EAST; //default to anchor east
	
	//file filters for definitions
	private String 		_backupFileFilters;
	
	/**
	 * Uses the default properties file.
	 */
	public ClientEnvironment() throws ClientEnvironmentException
	{
		this(_defaultPropFile);
	}

	public ClientEnvironment(File propFile) throws ClientEnvironmentException
	{
		// A null file falls back to the default file rather than failing.
		if(propFile == null)
		{
			propFile = _defaultPropFile;
		}
		_propFile = propFile;

		// Starting log goes to standard error, non-verbose, until loadProps points it at the
		// client log file.
		_log = new ClientLog(false, new PrintWriter(new OutputStreamWriter(System.err)));

		// Must run before the library loads below, because the library paths come from the
		// properties.
		loadProps();
		if(isWindows()){
			try {
				// System.load needs an absolute path, so the configured name, possibly relative,
				// is resolved against the working directory.
				System.load( new File(this._serviceUtilsLibrary).getAbsolutePath() );
				// Probe call: if the native code cannot be linked this throws, and the catch
				// leaves _useServiceUtils false.
				ServiceUtils.getServiceUser();
				this._useServiceUtils = true;
			} catch (Throwable t){
				// Throwable is caught so link errors such as UnsatisfiedLinkError do not abort
				// construction; the message is kept for later reporting.
				this._serviceUtilsError = t.toString();
			}
		} else {
			this._unixUtilsError = null;
			try {
				// Unlike the Windows branch there is no probe call; a successful load alone
				// enables UnixUtils.
				System.load( new File(this._unixUtilsLibrary).getAbsolutePath() );
				this._useUnixUtils = true;
			} catch (Throwable t){
				this._unixUtilsError = t.toString() ;
				this._log.logInfo("Unable to load UnixUtils: " + t);
			}
		}
	}

	/**
	 * Reads the properties file and sets every setting field; it can be called again to reload,
	 * which replaces _prop and reopens the log file. A failure to open or parse the file is
	 * rethrown as ClientEnvironmentException, and the brand information at the end is then not
	 * loaded.
	 */
	public void loadProps() throws ClientEnvironmentException
	{
		_prop = new Properties();

		try
		{
			// A missing or unreadable file throws here; the fields keep whatever values they
			// already had.
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(_propFile));
			_prop.load(stream);
			stream.close();

                        try{
                                // Logging settings are read first so the rest of loading logs to
                                // the configured file.
                                _clientLogFile   = readString("ClientLogFile"      , _clientLogFileDefault);
                                _logVerbose      = readBoolean("LogVerbose"        , _logVerboseDefault);
                                _copyLogToStdOut = readBoolean("CopyLogToStdOut"   , _copyLogToStdOutDefault);
                                try{
									// On the first load _logStream is still null; the resulting
									// exception is swallowed by the empty catch.
									_logStream.flush();
									_logStream.close();
                                }catch(Exception e){
                                	//do nothing...
                                }
                                _log.setVerbose(getLogVerbose());
                                // Opens the log file in append mode, as UTF-8, with autoflush so
                                // each println reaches the file.
                                _logStream = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(_clientLogFile, true /* append */)), "UTF8"), true /* autoflush */);
								_log.setPS(_logStream);
								_log.setVerbose2(getLogVerbose());
								// The second stream copies log output to standard output only when
								// CopyLogToStdOut is true; null turns the copy off.
								_log.setPS2(getCopyLogToStdOut() ? new PrintWriter(new OutputStreamWriter(System.out), true) : null);
							} catch (Exception e) {
									// A log-file failure is reported but does not stop loading;
									// the remaining settings are still read.
									System.err.println("Unable to set log: "+e.toString());
									try {
											_log.logInfo("Unable to set log: "+e.toString());
									} catch (Exception f) { }
			        }

			_receptionistRMIName  = readString(  "ReceptionistRMIName"      , _receptionistRMINameDefault);
			_receptionistHost     = readString(  "ReceptionistHost"         , _receptionistHostDefault);
			// Example: host "h:1" and RMI name "R" give "//h:1/R".
			_receptionistName     = "//"+getReceptionistHost()+"/"+getReceptionistRMIName();
			_transferEncryption   = readString(  "TransferEncryption"        , _transferEncryptionDefault);
			_user                 = readString(  "User"                     , _userDefault);
			try {                                                                                                                      
				// The stored value is hex made by bill; a value ben cannot decode leaves the
				// default instead.
				_password           = ben(readString(  "Password"           , _passwordDefault));                                            
			} catch(Exception e) {                                                                                                     
				_password           = _passwordDefault;                                                                                    
			}                                                                                                                          
			// Reset on every load, so it stays true when neither suffix marker is present.
			_passwordOnRestore = true;                                                                                                  
			// Example: a decoded value "abc$)" ends with POR_F, so the next branch leaves "abc"
			// and sets password-on-restore false; "abc$(" gives "abc" and true.
			if(_password.endsWith(POR_T) || (OLD_POR_T.length() > 0 && _password.endsWith(OLD_POR_T)))                                                                  
			{                                                                                                                           
				// Strips the marker so callers see the bare password.
				_password = _password.substring(0, _password.length() - POR_T.length());                                               
				_passwordOnRestore = true;                                                                                              
			}                                                                                                                           
			else if(_password.endsWith(POR_F) || (OLD_POR_F.length() > 0 && _password.endsWith(OLD_POR_F)))                                                              
			{                                                                                                                           
				_password = _password.substring(0, _password.length() - POR_F.length());                                               
				_passwordOnRestore = false;                                                                                             
			}

                        //backup attributes
			_backupDefinitionsDir           = readString("BackupDefinitionsDir"        , _backupDefinitionsDirDefault);
			_backupScheduleFile             = readString("BackupScheduleFile"          , _backupScheduleFileDefault);
			_backupDaemonPort               = readInt(   "BackupDaemonPort"            , _backupDaemonPortDefault);
			_backupDaemonPeriod             = readLong(  "BackupDaemonPeriod"          , _backupDaemonPeriodDefault);
			_backupDaemonStartupDelay       = readLong(  "BackupDaemonStartupDelay"    , _backupDaemonStartupDelayDefault);
			_backupDaemonErrorDelay         = readLong(  "BackupDaemonErrorDelay"      , _backupDaemonErrorDelayDefault);
			_backupDaemonRestartPeriod      = readLong(  "BackupDaemonRestartPeriod"   , _backupDaemonRestartPeriodDefault);
			_backupBlocksize                = readInt(   "BackupBlocksize"             , _backupBlocksizeDefault);
			_maxBackupAttempts              = readInt(   "MaxBackupAttempts"           , _maxBackupAttemptsDefault);
			_backupRetryDelay               = readLong(  "BackupRetryDelay"            , _backupRetryDelayDefault);
			_maxBackup2Attempts             = readInt(   "MaxBackup2Attempts"          , _maxBackup2AttemptsDefault);
			_backup2RetryDelay              = readLong(  "Backup2RetryDelay"           , _backup2RetryDelayDefault);
			_backupManagerKeepAlivePeriod   = readLong(  "BackupManagerKeepAlivePeriod", _backupManagerKeepAlivePeriodDefault);
			_autoUploadPartialCats          = readBoolean("AutoUploadPartialCats"      , _autoUploadPartialCatsDefault);
			_initialPartialCatUploadPeriod  = readLong(  "InitialPartialCatUploadPeriod"    , _initialPartialCatUploadPeriodDefault);
			_maxPartialCatUploadPeriod      = readLong(  "MaxPartialCatUploadPeriod"   , _maxPartialCatUploadPeriodDefault);
			_tempDir                        = readString("TempDir"                     , _tempDirDefault);
			_maxFileBlockLength             = readLong(  "MaxFileBlockLength"          , _maxFileBlockLengthDefault);
			_minFileBlockLength             = readLong(  "MinFileBlockLength"          , _minFileBlockLengthDefault);

                        //restore attributes
			_restoreBlocksize               = readInt(   "RestoreBlocksize"            , _restoreBlocksizeDefault);
			_maxRestoreAttempts             = readInt(   "MaxRestoreAttempts"          , _maxRestoreAttemptsDefault);
			_restoreRetryDelay              = readLong(  "RestoreRetryDelay"           , _restoreRetryDelayDefault);

                        //dialup attributes
			_useDialup                      = readBoolean("UseDialup"          , _useDialupDefault);
			_dialupName                     = readString( "DialupName"         , _dialupNameDefault);
			_dialupUser                     = readString( "DialupUser"         , _dialupUserDefault);
			try {
				// Same hex decoding as the password, with the same fallback to the default on
				// failure.
				_dialupPass           = ben(readString(  "DialupPass"           , _dialupPassDefault));
			} catch(Exception e) {
				_dialupPass           = _dialupPassDefault;
			}
			_dialupLibrary                  = readString( "DialupLibrary"      , _dialupLibraryDefault);
			_maxDialupAttempts              = readInt(    "MaxDialupAttempts"  , _maxDialupAttemptsDefault);
			_dialupConnectedPause           = readLong(   "DialupConnectedPause",_dialupConnectedPauseDefault);
			_dialupForceDisconnect          = readBoolean("DialupForceDisconnect", _dialupForceDisconnectDefault);

                        //socks proxy
			_useSocksProxy                  = readBoolean("UseSocksProxy", _useSocksProxyDefault);
			_socksProxyHost                 = readString("SocksProxyHost", _socksProxyHostDefault);
			_socksProxyPort                 = readString("SocksProxyPort", _socksProxyPortDefault);
			_socksProxyUser                 = readString("SocksProxyUser", _socksProxyUserDefault);
			try {
				_socksProxyPass           = ben(readString(  "SocksProxyPass"           , _socksProxyPassDefault));
			} catch(Exception e) {
				_socksProxyPass           = _socksProxyPassDefault;
			}
			// Applies the proxy settings to the JVM as soon as they are read.
			setSocksProperties();

                        //windows integration
			_netHoodLibrary                 = readString("NetHoodLibrary"       , _netHoodLibraryDefault);
			_serviceUtilsLibrary            = readString("ServiceUtilsLibrary"       , _serviceUtilsLibraryDefault);

			//unix integration
			_unixUtilsLibrary            = readString("UnixUtilsLibrary"       , _unixUtilsLibraryDefault);

                        //diagnostics
			_uploadDiagLog                  = readBoolean("UploadDiagLog"      , _uploadDiagLogDefault);

                        //performance tuning and work arounds
			_deltaBlockEnabled              = readBoolean("DeltaBlockEnabled"         , _deltaBlockEnabledDefault);
			_deltaBlockThreshold            = readLong(   "DeltaBlockThreshold"       , _deltaBlockThresholdDefault);
			_asyncEnabled                   = readBoolean("AsyncEnabled"              , _asyncEnabledDefault);
			_asyncJobInitialPollPeriod      = readLong(   "AsyncJobInitialPollPeriod" , _asyncJobInitialPollPeriodDefault);
			_asyncJobMaxPollPeriod          = readLong(   "AsyncJobMaxPollPeriod"     , _asyncJobMaxPollPeriodDefault);
			_asyncJobTimeLimit              = readLong(   "AsyncJobTimeLimit"         , _asyncJobTimeLimitDefault);
			_asyncJobMaxPollFailures        = readInt(    "AsyncJobMaxPollFailures"   , _asyncJobMaxPollFailuresDefault);
			_localPathsEnabled              = readBoolean("LocalPathsEnabled"         , _localPathsEnabledDefault);
			_backupMonitorPeriod            = readLong(   "BackupMonitorPeriod"       , _backupMonitorPeriodDefault);
			_backupMonitorEnabled           = readBoolean("BackupMonitorEnabled"      , _backupMonitorEnabledDefault);
			_backupMonitorDaemonDelay       = readLong(   "BackupMonitorDaemonDelay"  , _backupMonitorDaemonDelayDefault);
			_backupMonitorPort              = readInt(    "BackupMonitorPort"         , _backupMonitorPortDefault);
			_oldFileOnFail                  = readBoolean("OldFileOnFail"             , _oldFileOnFailDefault);
			_estimateBackupSizeOnSave       = readBoolean("EstimateBackupSizeOnSave"  , _estimateBackupSizeOnSaveDefault);
			_volumeShadowVolume             = readString( "VolumeShadowVolume"        , _volumeShadowVolumeDefault);
			// && short-circuits, so off Windows the property is not read and the value is false.
			_useVolumeShadowForNewDefinitions = isWindows() && readBoolean("UseVolumeShadowForNewDefinitions", _useVolumeShadowForNewDefinitionsDefault);
			
			//file filters
			_backupFileFilters		= readString( "BackupFileFilters"	, "" );
		}
		catch( Exception e )
		{
			// Printed to standard error as well, because the log file may not be set up yet.
			System.err.println("Unable to read properties: "+e.toString());
			throw new ClientEnvironmentException("Unable to read properties: "+e.toString());
		}

                // Read from a fixed relative file name, separate from the properties file; reached
                // only if the properties loaded.
                _brandInformation =  new CSVPairsFile("clientInformation.csv");
                _brand =_brandInformation.getValue("Brand Name", "");
                // The default text embeds the brand name read just above.
                _supportContact = _brandInformation.getValue("Support Contact", "contact " + _brand + " technical support");
                _passResetUrl = _brandInformation.getValue("Password Reset URL", null);
                // Presence of the key switches the receipt on, whatever its value.
                _showDigitalReceipt = _brandInformation.getValue("Show Digital Receipt", null) != null;
				final String logoAnchor = _brandInformation.getValue("Registration Logo Anchor", null);
				
				// Only exact upper-case "WEST" or "CENTER" change the anchor; anything else,
				// including a missing key, gives EAST.
				if (logoAnchor != null && logoAnchor.equals("WEST"))
				{
					_regformLogoAnchor = GridBagConstraints.WEST;
				}
				else if (logoAnchor != null && logoAnchor.equals("CENTER"))
				{
					_regformLogoAnchor = GridBagConstraints.CENTER;
				}
				else
				{
					_regformLogoAnchor = GridBagConstraints.EAST; //default to anchor east
				}
	}

	/**
	 * Returns the property value, or the default when the key is absent; lookup errors are printed
	 * and also fall back to the default.
	 */
	private String readString(String propName, String propDefault)
	{
		String propValue;
		try
		{
			propValue = _prop.getProperty(propName, propDefault);
		}
		catch(Exception e)
		{
			System.err.println("Problem reading property: "+propName+" : "+e.toString());
			propValue = propDefault;
		}
		if( propValue == null )
		{
			propValue = propDefault;
		}
		return propValue;
	}

	/**
	 * A missing key parses the default's decimal text; a value that is not a valid int, e.g. "12a"
	 * or a number beyond int range, is reported on standard error and replaced by the default.
	 */
	private int readInt(String propName, int propDefault)
	{
		int propValue;
		try
		{
			propValue = Integer.parseInt( _prop.getProperty(propName, ""+propDefault) );
		}
		catch(Exception e)
		{
			System.err.println("Problem reading property: "+propName+" : "+e.toString());
			propValue = propDefault;
		}
		return propValue;
	}

	/**
	 * Same scheme as readInt, with the long range.
	 */
	private long readLong(String propName, long propDefault)
	{
		long propValue;
		try
		{
			propValue = Long.parseLong( _prop.getProperty(propName, ""+propDefault) );
		}
		catch(Exception e)
		{
			System.err.println("Problem reading property: "+propName+" : "+e.toString());
			propValue = propDefault;
		}
		return propValue;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case; any other present value, such
	 * as "yes", gives false rather than the default.
	 */
	private boolean readBoolean(String propName, boolean propDefault)
	{
		boolean propValue;
		try
		{
			propValue = Boolean.valueOf( _prop.getProperty(propName, ""+propDefault) );
		}
		catch(Exception e)
		{
			System.err.println("Problem reading property: "+propName+" : "+e.toString());
			propValue = propDefault;
		}
		return propValue;
	}

	//start of section of accessor methods
	public ClientLog getLog()
	{
		// Loading changes this object's streams in place, so callers holding it keep a working log
		// after a reload.
		return _log;
	}

	public String getClientLogFile()
	{
		return _clientLogFile;
	}

	public boolean getLogVerbose()
	{
		return _logVerbose;
	}

	public boolean getCopyLogToStdOut()
	{
		return _copyLogToStdOut;
	}

	public String getReceptionistRMIName()
	{
		return _receptionistRMIName;
	}

	public String getReceptionistHost()
	{
		return _receptionistHost;
	}

	public String getReceptionistName()
	{
		return _receptionistName;
	}

        public void setReceptionistName(String domain)
	{
                // Replaces only the host part; with RMI name "Receptionist", domain "d" gives
                // "//d/Receptionist".
                _receptionistName = "//"+domain+"/"+getReceptionistRMIName();
	}

	/**
	 * Converts the stored text to a numeric code; "NONE" gives 2.
	 */
	public int getTransferEncryption()
	{
		int trans_enc = 0;
		if(_transferEncryption.equals("NONE"))
                    trans_enc = 2;
		if(_transferEncryption.equals(""))
                    trans_enc = 1;
		if(_transferEncryption.equals(""))
                    trans_enc = 0;
                return trans_enc;
	}

	public String getUser()
	{
		// Lower-cased on every read, so after setUser("Bob") getUser() returns "bob" while the
		// file keeps "Bob".
		return _user.toLowerCase();
	}

	public String getPassword()
	{
		return _password;
	}

	public boolean getPasswordOnRestore()
	{
		return _passwordOnRestore;
	}

	public String getBackupDefinitionsDir()
	{
		return _backupDefinitionsDir;
	}

	public String getBackupScheduleFile()
	{
		return _backupScheduleFile;
	}

	public int getBackupDaemonPort()
	{
		return _backupDaemonPort;
	}

	public long getBackupDaemonPeriod()
	{
		return _backupDaemonPeriod;
	}

	public long getBackupDaemonStartupDelay()
	{
		return _backupDaemonStartupDelay;
	}

	public long getBackupDaemonErrorDelay()
	{
		return _backupDaemonErrorDelay;
	}

	public long getBackupDaemonRestartPeriod()
	{
		return _backupDaemonRestartPeriod;
	}

	public int getBackupBlocksize()
	{
		return _backupBlocksize;
	}

	public int getMaxBackupAttempts()
	{
		return _maxBackupAttempts;
	}

	public long getBackupRetryDelay()
	{
		return _backupRetryDelay;
	}

	public int getMaxBackup2Attempts()
	{
		return _maxBackup2Attempts;
	}

	public long getBackup2RetryDelay()
	{
		return _backup2RetryDelay;
	}

	public long getBackupManagerKeepAlivePeriod()
	{
		return _backupManagerKeepAlivePeriod;
	}

	public boolean getAutoUploadPartialCats()
	{
		return _autoUploadPartialCats;
	}

	public long getInitialPartialCatUploadPeriod()
	{
		return _initialPartialCatUploadPeriod;
	}

	public long getMaxPartialCatUploadPeriod()
	{
		return _maxPartialCatUploadPeriod;
	}

	public String getTempDir()
	{
		return _tempDir;
	}

	public long getMaxFileBlockLength()
	{
		return _maxFileBlockLength;
	}

	public long getMinFileBlockLength()
	{
		return _minFileBlockLength;
	}

	public int getRestoreBlocksize()
	{
		return _restoreBlocksize;
	}

	public int getMaxRestoreAttempts()
	{
		return _maxRestoreAttempts;
	}

	public long getRestoreRetryDelay()
	{
		return _restoreRetryDelay;
	}

	public boolean getUseDialup()
	{
		return _useDialup;
	}

	public String getDialupName()
	{
		return _dialupName;
	}

	public String getDialupUser()
	{
		return _dialupUser;
	}

	public String getDialupPass()
	{
		return _dialupPass;
	}

	public String getDialupLibrary()
	{
		return _dialupLibrary;
	}

	public int getMaxDialupAttempts()
	{
		return _maxDialupAttempts;
	}

	public long getDialupConnectedPause()
	{
		return _dialupConnectedPause;
	}

	public boolean getDialupForceDisconnect()
	{
		return _dialupForceDisconnect;
	}

	public boolean getUseSocksProxy()
	{
		return _useSocksProxy;
	}

	/**
	 * Each SOCKS setter updates the field and _prop, then reapplies the JVM-wide proxy settings at
	 * once.
	 */
	public void setUseSocksProxy(boolean useSocksProxy)
	{
		_useSocksProxy = useSocksProxy;
		_prop.setProperty("UseSocksProxy", ""+useSocksProxy);
		setSocksProperties();
	}

	public String getSocksProxyHost()
	{
		return _socksProxyHost;
	}

	public void setSocksProxyHost(String socksProxyHost)
	{
		_socksProxyHost = socksProxyHost;
		_prop.setProperty("SocksProxyHost", socksProxyHost);
		setSocksProperties();
	}

	public String getSocksProxyPort()
	{
		return _socksProxyPort;
	}

	public void setSocksProxyPort(String socksProxyPort)
	{
		_socksProxyPort = socksProxyPort;
		_prop.setProperty("SocksProxyPort", socksProxyPort);
		setSocksProperties();
	}

	public String getSocksProxyUser()
	{
		return _socksProxyUser;
	}

	public void setSocksProxyUser(String socksProxyUser)
	{
		_socksProxyUser = socksProxyUser;
		_prop.setProperty("SocksProxyUser", socksProxyUser);
		setSocksProperties();
	}

	public String getSocksProxyPass()
	{
		return _socksProxyPass;
	}

	public void setSocksProxyPass(String socksProxyPass) throws InvalidArgumentException
	{
		_socksProxyPass = socksProxyPass;
		// Written to _prop in encoded hex form, while the field keeps the plain text.
		_prop.setProperty("SocksProxyPass", bill(socksProxyPass));
		setSocksProperties();
	}

	/**
	 * When the proxy is on, sets the socksProxyHost and socksProxyPort system properties and
	 * installs a process-wide default Authenticator; when off, removes those properties.
	 * Exceptions are printed and logged, never thrown.
	 */
	private void setSocksProperties()
	{
		try {
			if(_useSocksProxy)
			{
				enableSocksProxy();
				// Keeps toCharArray in the authenticator from failing on a null password.
				if(_socksProxyUser == null) _socksProxyUser = "";
				if(_socksProxyPass == null) _socksProxyPass = "";
				Authenticator.setDefault(new Authenticator() 
				{
					protected PasswordAuthentication getPasswordAuthentication()
					{
						// Answers only SOCKS requests; any other protocol gets null, so this
						// authenticator supplies no credentials for it.
						String protocol = getRequestingProtocol();
						if (protocol != null && protocol.startsWith("SOCKS")) 
						{
							// Reads the outer fields when the request arrives, so it uses the
							// values current at that moment.
							return new PasswordAuthentication(_socksProxyUser, _socksProxyPass.toCharArray());
						}
						return null;
					}
				});
			}
			else
			{
				disableSocksProxy();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			_log.logInfo("Unable to set SOCKS proxy properties: "+e.toString());
		}
	}

	public void disableSocksProxy()
	{
		// Removes each property only if present, so calling this while already disabled changes
		// nothing.
		if(System.getProperty("socksProxyHost") != null)
			System.getProperties().remove("socksProxyHost");
		if(System.getProperty("socksProxyPort") != null)
			System.getProperties().remove("socksProxyPort");
	}

	public void enableSocksProxy()
	{
		// Does nothing unless the proxy setting is on, even when called directly.
		if(_useSocksProxy)
		{
			System.setProperty("socksProxyHost", _socksProxyHost);
			System.setProperty("socksProxyPort", _socksProxyPort);
		}
	}

	public String getNetHoodLibrary()
	{
		return _netHoodLibrary;
	}
	
	public String getServiceUtilsLibrary(){ return _serviceUtilsLibrary; }
	public boolean getUseServiceUtils(){ return _useServiceUtils; }
	
	public String getUnixUtilsLibrary(){ return _unixUtilsLibrary; }
	public boolean getUseUnixUtils(){ return _useUnixUtils; }
	
	public boolean getUploadDiagLog()
	{
		return _uploadDiagLog;
	}

	public boolean getDeltaBlockEnabled()
	{
		return _deltaBlockEnabled;
	}

	public long getDeltaBlockThreshold()
	{
		return _deltaBlockThreshold;
	}

	public boolean getAsyncEnabled()
	{
		return _asyncEnabled;
	}

	public long getAsyncJobInitialPollPeriod()
	{
		return _asyncJobInitialPollPeriod;
	}

	public long getAsyncJobMaxPollPeriod()
	{
		return _asyncJobMaxPollPeriod;
	}

	public long getAsyncJobTimeLimit()
	{
		return _asyncJobTimeLimit;
	}

	public int getAsyncJobMaxPollFailures()
	{
		return _asyncJobMaxPollFailures;
	}

	public boolean getLocalPathsEnabled()
	{
		return _localPathsEnabled;
	}

	public long getBackupMonitorPeriod()
	{
		return _backupMonitorPeriod;
	}

	public boolean getBackupMonitorEnabled()
	{
		return _backupMonitorEnabled;
	}

	public void setBackupMonitorEnabled(boolean backupMonitorEnabled)
	{
		_backupMonitorEnabled = backupMonitorEnabled;
		// Kept in _prop; saved to disk only when writeProperties runs.
		_prop.setProperty("BackupMonitorEnabled", ""+backupMonitorEnabled);
	}

	public long getBackupMonitorDaemonDelay()
	{
		return _backupMonitorDaemonDelay;
	}

	public int getBackupMonitorPort()
	{
		return _backupMonitorPort;
	}

	public boolean getOldFileOnFail()
	{
		return _oldFileOnFail;
	}

	public boolean getEstimateBackupSizeOnSave()
	{
		return _estimateBackupSizeOnSave;
	}

	public void setEstimateBackupSizeOnSave(boolean estimateBackupSizeOnSave)
	{
		_estimateBackupSizeOnSave = estimateBackupSizeOnSave;
		_prop.setProperty("EstimateBackupSizeOnSave", ""+estimateBackupSizeOnSave);
	}

	public String getVolumeShadowVolume()
	{
		return _volumeShadowVolume;
	}

	public boolean getUseVolumeShadowForNewDefinitions()
	{
		return _useVolumeShadowForNewDefinitions;
	}

	public void setUser(String user)
	{
		_user = user;
		_prop.setProperty("User", user);
	}

	public void setPassword(String password) throws InvalidArgumentException
	{
		_password = password;
		// The current password-on-restore marker is appended before encoding, so both settings
		// travel in one stored value; e.g. "abc" with the flag true is encoded from "abc$(".
		_prop.setProperty("Password", bill(_password + (_passwordOnRestore ? POR_T : POR_F)));
	}

	public void setPasswordOnRestore(boolean passwordOnRestore) throws InvalidArgumentException
	{
		_passwordOnRestore = passwordOnRestore;
		// Re-encodes the current password with the new marker; bill throws if the password is
		// null.
		_prop.setProperty("Password", bill(_password + (_passwordOnRestore ? POR_T : POR_F)));
	}

	public void setUseDialup(boolean useDialup)
	{
		_useDialup = useDialup;
		_prop.setProperty("UseDialup", ""+useDialup);
	}

	public void setDialupName(String name)
	{
		_dialupName = name;
		_prop.setProperty("DialupName", name);
	}

	public void setDialupUser(String user)
	{
		_dialupUser = user;
		_prop.setProperty("DialupUser", user);
	}

	public void setDialupPass(String pass) throws InvalidArgumentException
	{
		_dialupPass = pass;
		// Encoded before storing, matching the ben call in loadProps.
		_prop.setProperty("DialupPass", bill(pass));
	}

        /**
         * Stores the text form of the code; 2 gives "NONE". A code outside 0 to 2 leaves the field
         * unchanged but still writes it to _prop.
         */
        public void setTransferEncryption(int enc)
        {
             if(enc==2)
                _transferEncryption = "NONE";
             if(enc==1)
                _transferEncryption = "";
             if(enc==0)
                _transferEncryption = "";
                     _prop.setProperty("TransferEncryption", _transferEncryption);
        }

	/**
	 * A null path writes to the file that was loaded, otherwise to the given path.
	 * Properties.store writes a comment header with a timestamp, then every key in _prop,
	 * including keys this class never reads.
	 */
	public void writeProperties(String path) throws ClientEnvironmentException
	{
		BufferedOutputStream stream = null;
		File f = null;
		if(path == null)
		{
			f = _propFile;
		}
		else
		{
			f = new File(path);
		}

		try
		{
			stream = new BufferedOutputStream(new FileOutputStream(f));
			_prop.store(stream, "Client Environment File");
			stream.close();
		}
		catch(Exception e)
		{
			System.err.println("Unable to write properties: "+e.toString());
			throw new ClientEnvironmentException("Unable to write properties: "+e.toString());
		}
	}

	public boolean canWriteProperties(String path)
	{
		File f = null;
		if(path == null)
			f = _propFile;
		else
			f = new File(path);
		// File.canWrite is false for a file that does not exist yet, so a new target path reports
		// false even when its directory is writable.
		return f.canWrite();
	}

	/**
	 * Encodes text as hex: each byte is XORed with the XOR of all earlier plain bytes and with two
	 * table entries picked by its index. With k(i) = bytes[i%128]^bytes[i%128+128], output byte 0
	 * is p0^k(0), byte 1 is p1^p0^k(1), byte 2 is p2^p0^p1^k(2); the table index repeats every 128
	 * bytes. Null input throws InvalidArgumentException.
	 */
	private static String bill(String plainText) throws InvalidArgumentException
	{
		String encrText = null;
		if( plainText == null )
		{
			throw new InvalidArgumentException("null argument");
		}

		// Uses the platform default charset; ben decodes with the same default, so a round trip
		// holds on one machine.
		byte[] plain = plainText.getBytes();
		byte[] encr  = new byte[plain.length];

		byte prev = 0;
		for(int i=0; i<plain.length; i++)
		{
			encr[i] = (byte)(plain[i] ^ prev ^ bytes[i%128] ^ bytes[i%128+128]);
			// prev is the running XOR of the plain bytes, not the encoded ones; ben must rebuild
			// it the same way.
			prev ^= plain[i];
		}
		encrText = HexUtils.bytesToHex(encr);

		return encrText;
	}

	/**
	 * Inverse of bill: XORs each byte with the same table entries and with the running XOR of the
	 * bytes already decoded, which restores the original text. Null input throws
	 * InvalidArgumentException.
	 */
	private static String ben(String encrText) throws InvalidArgumentException
	{
		String plainText = null;
		if( encrText == null )
		{
			throw new InvalidArgumentException("null argument");
		}

		byte[] encr  = HexUtils.hexToBytes(encrText);
		byte[] plain = new byte[encr.length];

		byte prev = 0;
		for(int i=0; i<encr.length; i++)
		{
			plain[i] = (byte)(encr[i] ^ prev ^ bytes[i%128] ^ bytes[i%128+128]);
			// Uses the byte just decoded, mirroring bill's use of the plain byte.
			prev ^= plain[i];
		}

		plainText = new String(plain);
		return plainText;
	}

	public int getVersionX()
	{
		return VERSION_X;
	}

	public int getVersionY()
	{
		return VERSION_Y;
	}

	public int getVersionZ()
	{
		return VERSION_Z;
	}

	/**
	 * Static, so it works without loading any properties.
	 */
	public static String getVersionString()
	{
		return VERSION_X + "." + VERSION_Y + "." + VERSION_Z;
	}

	public int getProtocolVersion()
	{
		return PROTOCOL_VERSION;
	}

	/**
	 * Prefix test on os.name; it decides which native library the constructor loads and whether
	 * the volume-shadow setting is read.
	 */
	public static boolean isWindows() {

		String os = System.getProperty("os.name");
		if(os.startsWith("Windows"))
			return true;
		return false;
	}
        
	/**
	 * Prefix test on os.name for "Mac OS".
	 */
	public static boolean isMacOS() {
                
		String os = System.getProperty("os.name");
		if(os.startsWith("Mac OS") )
                    return true;
                return false;
	}

	/**
	 * Null when the library loaded, and also on Windows, where this load is never tried.
	 */
	public String getUnixUtilsError()
	{
		return _unixUtilsError;
	}

        public String getBrand()
        {
            return _brand;
        }
        
        public String getSupportContact()
        {
            return _supportContact;
        }
        
        public String getPassResetUrl()
        {
            return _passResetUrl;
        }
        
        public boolean getShowDigitalReceipt()
        {
            return _showDigitalReceipt;
        }
		
        /**
         * Returns a GridBagConstraints anchor constant: WEST, CENTER or EAST.
         */
        public int getRegformLogoAnchor()
        {
            return _regformLogoAnchor;
        }
        
        public String getBackupFileFilters(){
        	return _backupFileFilters;
        }
        
        public void setBackupFileFilters( String filters ) {
			_backupFileFilters = filters;
			// Also written to _prop, so the filters are saved on the next writeProperties.
			_prop.setProperty("BackupFileFilters", filters);
        }

}
