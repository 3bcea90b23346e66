/*
 * Runs scheduled backups on a worker thread, and in its static main serves a loopback command port
 * whose connections are each passed to a BackupDaemonSocket. The instance side holds a
 * BackupSchedule loaded from the definitions directory. Its run loop reloads that schedule when
 * asked, backs up each due entry through a BackupManager, and saves the schedule after each entry.
 * The flags _stop, _inProgress and _updateBS, plus _progress and _response, are shared between the
 * worker, command-handling threads and the BackupManager progress callbacks. The constructor must
 * run before start(), and stop() or stopWait() end the worker. The static send* methods form the
 * client side: each writes one command, with optional argument lines, to the daemon's port and
 * checks the reply.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import uk.co.solvifen.backup.CSVPairsFile;
import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.InvalidArgumentException;

public class BackupDaemon
   implements Runnable, BackupProgressMeter
{
   /**
    * Used by the running instance; the static _sClientEnv and _sLog below serve main and startup
    * before any instance exists.
    */
   private ClientEnvironment _clientEnv;
   private static ClientEnvironment _sClientEnv;
   private ClientLog _log;
   private static ClientLog _sLog;
   /**
    * Parallel to _backupDefsFiles: element i of each describes the same definition file, and
    * readBackupDefs fills both arrays together.
    */
   private BackupDefinition[] _backupDefs;
   private File[] _backupDefsFiles;
   private BackupSchedule _backupSchedule;
   /**
    * Worker thread, or null when stopped; run keeps looping only while this still refers to the
    * thread running it.
    */
   private volatile Thread _thread;
   /**
    * Written only under _stopLock; volatile so the worker's loop sees a stop request without
    * taking the lock.
    */
   private volatile Boolean _stop;
   private final Object _stopLock = new Object();
   /**
    * True while one schedule entry is being handled; stop, updateWait, setLastBackup and run also
    * synchronize on its current Boolean object.
    */
   private volatile Boolean _inProgress;
   /**
    * Set by update, updateWait and the run loop's error path, and cleared by run once the schedule
    * has been reloaded; updateWait polls it to detect completion.
    */
   private volatile boolean _updateBS;
   /**
    * Name of the definition whose last error updateBS clears after a successful reload; run resets
    * it to null afterwards.
    */
   private volatile String _updateBackupDef;
   //Message, bytes done, bytes total, files done, files total,
   //directories done, directories total, errors, rate done, rate total
   private String _progress =
      "0\n0\n0\n0\n0\n0\n0\n0\n0\n0";
   /**
    * Pending user choice handed to BackupManager by updateBPM; it is returned once and then reset
    * to "Continue Backup".
    */
   private String _response = "Continue Backup";
   /**
    * Name of the definition currently being backed up, or empty, reported as the second line of
    * getProgress.
    */
   private String _backupDefName = "";
   private boolean _startupDelay;
   private boolean _restartDaemon;
   
   private static BackupDaemon _backupDaemon;
   private static ServerSocket _serverSocket;
   private static String _failureLogMessage;
   
   /**
    * Command words a client writes as the first line on the daemon socket; BackupDaemonSocket
    * receives the connection.
    */
   static final String STOP = "stop";
   static final String STOPWAIT = "stopwait";
   static final String START = "start";
   static final String ISRUNNING = "isrunning";
   static final String ISINPROGRESS = "isinprogress";
   static final String SHUTDOWN = "shutdown";
   public static final String EXIT = "exit";
   static final String UPDATE = "update";
   static final String UPDATEWAIT = "updatewait";
   static final String UPDATEWAITDEF = "updatewaitdef";
   static final String SETLASTBACKUP = "setlastbackup";
   
   public static final String PROGRESSMETER = "progressmeter";
   
   /**
    * Reply codes that sendCommand expects as the first reply line, and value lines parsed by the
    * send* methods.
    */
   public static final String OK = "ok";
   static final String INPROGRESS = "inprogress";
   public static final String ERROR = "error";
   public static final String BADCOMMAND = "badcommand";
   static final String TRUE = "true";
   static final String FALSE = "false";
   public static final String PROGRESSEND = "\\/\\/progressend";
   
   /**
    * Starts in the stopped state (_stop TRUE, _thread null), which isRunning accepts as the
    * consistent "not running" pair; a null environment is rejected before anything is loaded.
    */
   public BackupDaemon(ClientEnvironment clientEnv, boolean startupDelay,
      boolean restartDaemon)
      throws InvalidArgumentException
   {
      if (clientEnv == null)
      {
         throw new InvalidArgumentException("null clientEnv");
      }
      
      _clientEnv = clientEnv;
      _startupDelay = startupDelay;
      _restartDaemon = restartDaemon;
      _log = _clientEnv.getLog();
      _stop = Boolean.TRUE;
      _inProgress = Boolean.FALSE;
      _backupSchedule = BackupSchedule.load(new File(new File(
         _clientEnv.getBackupDefinitionsDir()),
         _clientEnv.getBackupScheduleFile()));
   }
   
   /**
    * Under _stopLock, refuses to start if running. Otherwise it clears any recorded daemon error
    * and re-reads definitions before launching the thread, so the first pass uses a fresh
    * schedule. setDaemon(false) keeps the JVM alive while the worker runs. BackupDaemonException
    * passes through unchanged, and any other exception is logged and wrapped.
    */
   public void start()
      throws BackupDaemonException
   {
      try
      {
         synchronized (_stopLock)
         {
            if (!_stop || _thread != null)
            {
               _log.logDiag("BackupDaemon: Tried to start when already "+
                  "running");
               throw new BackupDaemonException("Tried to start when already "+
                  "running");
            }
            
            _log.logDiag("BackupDaemon: Starting...");
            
            //Remove any daemon errors set before starting
            _backupSchedule.setDaemonError(null);
            updateBS();
            
            _stop = Boolean.FALSE;
            _thread = new Thread(this);
            _thread.setDaemon(false);
            _thread.start();
         }
      }
      catch (BackupDaemonException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         _log.logDiag("BackupDaemon: "+e.toString());
         throw new BackupDaemonException(e.toString());
      }
   }
   
   /**
    * Stops even if a backup is under way: it sets _stop, interrupts the worker, then joins,
    * retrying whenever the caller itself is interrupted. It returns only after run has exited, and
    * throws if no worker exists.
    */
   public void stopWait()
      throws BackupDaemonException
   {
      try
      {
         synchronized (_stopLock)
         {
            if (_thread != null)
            {
               _log.logDiag("BackupDaemon: Stopping...");
               _stop = Boolean.TRUE;
               _thread.interrupt();
               for (;;)
               {
                  try
                  {
                     _thread.join();
                     break;
                  }
                  catch (InterruptedException e) {}
               }
               _thread = null;
            }
            else
            {
               _log.logDiag("BackupDaemon: Tried to stop when already "+
                  "stopped");
               throw new BackupDaemonException("Tried to stop when already "+
                  "stopped");
            }
         }
      }
      catch (BackupDaemonException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         _log.logDiag("BackupDaemon: "+e.toString());
         throw new BackupDaemonException(e.toString());
      }
   }
   
   /**
    * Unlike stopWait, declines while a backup is in progress and returns false, leaving the worker
    * running. The check and the setting of _stop share the _inProgress monitor with run's check
    * before it marks an entry in progress. As a result, once stop returns true, no new entry
    * starts.
    */
   public boolean stop()
      throws BackupDaemonException
   {
      try
      {
         synchronized (_stopLock)
         {
            if (_thread != null)
            {
               boolean stopped = false;
               
               synchronized (_inProgress)
               {
                  if (!_inProgress.booleanValue())
                  {
                     stopped = true;
                     
                     _log.logDiag("BackupDaemon: Stopping...");
                     _stop = Boolean.TRUE;
                     _thread.interrupt();
                  }
               }
               
               if (stopped)
               {
                  for (;;)
                  {
                     try
                     {
                        _thread.join();
                        break;
                     }
                     catch (InterruptedException e) {}
                  }
                  _thread = null;
               }
               
               return stopped;
            }
            else
            {
               _log.logDiag("BackupDaemon: Tried to stop when already "+
                  "stopped");
               throw new BackupDaemonException("Tried to stop when already "+
                  "stopped");
            }
         }
      }
      catch (BackupDaemonException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         _log.logDiag("BackupDaemon: "+e.toString());
         throw new BackupDaemonException(e.toString());
      }
   }
   
   public boolean isInProgress()
      throws BackupDaemonException
   {
      synchronized (_inProgress)
      {
         return _inProgress.booleanValue();
      }
   }
   
   /**
    * Only two states are accepted: running (_stop false and a thread) and stopped (_stop true and
    * no thread). Any mixed pair is reported as an exception instead of a guess.
    */
   public boolean isRunning()
      throws BackupDaemonException
   {
      synchronized (_stopLock)
      {
         if (!_stop && _thread != null)
         {
            return true;
         }
         else if (_stop && _thread == null)
         {
            return false;
         }
         else
         {
            throw new BackupDaemonException("bad thread state");
         }
      }
   }
   
   /**
    * Does not wait: it sets the reload flag and interrupts the worker so a sleeping loop wakes at
    * once. The flag is set before the null check, so it remains set even when this throws.
    */
   public void update()
      throws BackupDaemonException
   {
      _updateBS = true;
      if (_thread != null)
      {
         _thread.interrupt();
      }
      else
      {
         throw new BackupDaemonException("Tried to update when stopped");
      }
   }
   
   public boolean updateWait()
      throws BackupDaemonException
   {
      return updateWait(null);
   }
   
   /**
    * Interrupts the worker only when no backup is in progress, then polls every 500 ms for run to
    * clear _updateBS, throwing once more than 5000 ms have passed. For example, if the reload
    * finishes after 1.2 s, the loop wakes at 0.5, 1.0 and 1.5 s and returns true at the third
    * check. While a backup runs it returns false at once, and the flag is picked up when the loop
    * next reaches its reload step.
    */
   public boolean updateWait(String backupDefName)
      throws BackupDaemonException
   {
      if (_thread != null)
      {
         boolean interrupt;
         synchronized (_inProgress)
         {
            _updateBackupDef = backupDefName;
            _updateBS = true;
            if (!_inProgress.booleanValue())
            {
               interrupt = true;
               _thread.interrupt();
            }
            else
            {
               interrupt = false;
            }
         }
         
         if (interrupt)
         {
            //Only wait if thread interrupted. Thread may not be interrupted if
            //it is in progress
            long endTime = System.currentTimeMillis()+5000;
            
            while (_updateBS)
            {
               try
               {
                  Thread.sleep(500);
               }
               catch (InterruptedException e) {}
               
               if (System.currentTimeMillis() > endTime)
               {
                  throw new BackupDaemonException("Time out");
               }
            }
         }
         
         return interrupt;
      }
      else
      {
         throw new BackupDaemonException("Tried to update when stopped");
      }
   }
   
   /**
    * Worker loop: optional startup delay, then repeated passes that reload the schedule if
    * flagged, back up due entries, possibly exit the process, and sleep for the daemon period.
    */
   public void run()
   {
      Thread thisThread = Thread.currentThread();
      
      // An interrupt from stop or update cuts the startup delay short.
      if (_startupDelay)
      {
         try
         {
            //If startup delay is specified, sleep now to allow user to log off
            Thread.sleep(_clientEnv.getBackupDaemonStartupDelay());
         }
         catch (InterruptedException e) {}
      }
      
      // Start of this run, measured against the restart period when restartDaemon is set.
      long startTime = System.currentTimeMillis();
      boolean backedUp = false;
      
      _log.logDiag("BackupDaemon: Started");
      
      while (_thread == thisThread && !_stop)
      {
         // Properties are reloaded before the schedule. _updateBackupDef is cleared before
         // _updateBS, so updateWait sees completion only after the whole reload.
         if (_updateBS)
         {
            try
            {
               _clientEnv.loadProps();
            }
            catch (Exception e)
            {
               _log.logDiag("BackupDaemon: "+e);
            }
            
            updateBS();
            
            _updateBackupDef = null;
            _updateBS = false;
         }
         
         // Works on a snapshot array of entries; the loop also re-checks _stop before each entry
         // so a stop request ends the pass early.
         BackupScheduleEntry[] entrys = _backupSchedule.toArray();
         for (int i = 0; i < entrys.length && !_stop; i++)
         {
            try
            {
               //Just backed up or nothing wrong with schedule, so remove any
               //daemon errors
               _backupSchedule.setDaemonError(null);
               // An entry is due once its stored next-backup time is at or before now.
               if (entrys[i].getNextBackup() <= System.currentTimeMillis())
               {
                  // A stop that arrived since the last check skips the entry without marking
                  // anything in progress.
                  synchronized (_inProgress)
                  {
                     if (_stop)
                     {
                        continue;
                     }
                     _inProgress = Boolean.TRUE;
                  }
               
                  // The definition is deserialized afresh from its file for every due entry, so
                  // edits take effect without a reload.
                  BackupDefinition bud = readBackupDef(new File(new File(
                     _clientEnv.getBackupDefinitionsDir()),
                     entrys[i].getFileName()));
                  
                  //Only backup if active
                  if (bud.isActive())
                  {
                     //At least one backup so restart daemon until no backups
                     //left
                     backedUp = true;
                     
                     ConnectionManager connMgr =                         
                        ConnectionManager.getCM(_clientEnv);
                        
                     _backupDefName = bud.getName();
                     BackupManager backupMgr = null;
                     try
                     {
                        // The previous error is cleared before the attempt, so after a successful
                        // backup the entry shows none.
                        entrys[i].setLastError(null);
                        backupMgr = new BackupManager(_clientEnv,
                           bud, _clientEnv.getUser(), _clientEnv.getPassword(),
                           _clientEnv.getReceptionistName(), connMgr, false, getFailureLogMessage());
                        backupMgr.setBPM(this);
                        _response = "Continue Backup";
                        // Blocks for the whole backup; during it BackupManager calls updateBPM,
                        // which is how getProgress and a cancel request reach this run.
                        backupMgr.backup();
                        // Last-backup time is recorded only when backup() returns without
                        // throwing.
                        entrys[i].setLastBackup(System.currentTimeMillis());
                     }
                     catch (BackupManagerException e)
                     {
                        _log.logError(
                           "BackupDaemon: Unable to perform scheduled backup",
                           e.toString());
                        // An abort leaves the entry with no error, since its last error was
                        // cleared before the attempt.
                        if (!(e instanceof BackupManagerAbortException))
                        {
                           //Only set the error if backup was not explicitly
                           //aborted
                           
                           String errorMessage = e.getMessage();
                           // Falls back to the exception's toString when it carries no message
                           // text.
                           if (errorMessage == null || errorMessage.equals(""))
                           {
                              errorMessage = e.toString();
                           }
                           entrys[i].setLastError(errorMessage);
                        }
                     }
                     _backupDefName = "";
                  }
                  
                  //Update this backup entry with the next backup time and
                  //write it back to the file
                  long time = 0;
                  try
                  {
                     time = bud.calculateNextBackupDate(new Date()).getTime();
                  }
                  catch (BackupDefinitionException e)
                  {
                     //Add week to show error and prevent continuous retry
                     time = System.currentTimeMillis()+
                        604800000;
                     _log.logError(
                        "BackupDaemon: Unable to calculate next backup date",
                        e.getMessage());
                  }
                  entrys[i].setNextBackup(time);
                  _backupSchedule.save(new File(new File(
                     _clientEnv.getBackupDefinitionsDir()),
                     _clientEnv.getBackupScheduleFile()));
                  
                  synchronized (_inProgress)
                  {
                     _inProgress = Boolean.FALSE;
                  }
               }
            }
            catch (Exception e)
            {
               //Force the schedule to be reloaded on the next pass
               _updateBS = true;
               
               _inProgress = Boolean.FALSE;
               
               _log.logError("BackupDaemon: Internal error", e.toString());
               
               //Set daemon error in schedule
               _backupSchedule.setDaemonError(e.toString());
               try
               {
                  _backupSchedule.save(new File(new File(
                     _clientEnv.getBackupDefinitionsDir()),
                     _clientEnv.getBackupScheduleFile()));
               }
               catch (Exception e2) {}
               
               //Wait for some time to avoid going straight into a loop here
               try
               {
                  Thread.sleep(_clientEnv.getBackupDaemonErrorDelay());
               }
               catch (InterruptedException e2) {}
            }
         }
         
         // When restartDaemon was requested, at least one active backup ran, and the restart
         // period has passed since the loop began, the whole process ends with status 0.
         if (_restartDaemon && backedUp &&
            (System.currentTimeMillis()-startTime >=
            _clientEnv.getBackupDaemonRestartPeriod()))
         {
            System.exit(0);
         }
         
         // Thread.interrupted() also clears the interrupt flag; if an interrupt from update or
         // stop is pending, the loop goes straight round without sleeping.
         if (!Thread.interrupted() && !_updateBS && !_stop)
         {
            try
            {
               Thread.sleep(_clientEnv.getBackupDaemonPeriod());
            }
            catch (InterruptedException e) {}
         }
      }
      
      _log.logDiag("BackupDaemon: Stopped");
   }
   
   /**
    * Lists the files accepted by BudFilter and deserializes each. A file that fails is logged and
    * left out of both lists, so the two result arrays stay index-aligned.
    */
   private void readBackupDefs()
      throws BackupDaemonException
   {
      File dir = new File(_clientEnv.getBackupDefinitionsDir());
      if (dir == null)
      {
         _log.logDiag("BackupDaemon: null backupDefDir");
         throw new BackupDaemonException("null backupDefDir");
      }
      if (!dir.exists())
      {
         _log.logDiag("BackupDaemon: "+dir+" does not exist");
         throw new BackupDaemonException(dir+" does not exist");
      }
      if (!dir.isDirectory())
      {
         _log.logDiag("BackupDaemon: "+dir+" is not a directory");
         throw new BackupDaemonException(dir+" is not a directory");
      }
      
      File[] files = dir.listFiles(new BudFilter());
      
      Vector backupDefs = new Vector();
      Vector backupDefFiles = new Vector();
      
      for (int i = 0; i < files.length; i++)
      {
         try
         {
            backupDefs.add(readBackupDef(files[i]));
            backupDefFiles.add(files[i]);
         }
         catch (Exception e)
         {
            _log.logError("BackupDaemon: Unable to read "+files[i],
               e.getMessage());
         }
      }
      
      _backupDefs = (BackupDefinition[])
         backupDefs.toArray(new BackupDefinition[0]);
      _backupDefsFiles = (File[])
         backupDefFiles.toArray(new File[0]);
   }
   
   /**
    * Reads exactly one serialized BackupDefinition object; any I/O or class failure is rethrown as
    * BackupDaemonException. A name with surrounding whitespace, such as " Docs", is rejected after
    * loading.
    */
   private BackupDefinition readBackupDef(File f)
      throws InvalidArgumentException, BackupDaemonException
   {
      if (f == null)
      {
         throw new InvalidArgumentException("null file");
      }
      
      BackupDefinition bd;
      FileInputStream fis = null;
      
      try
      {
         fis = new FileInputStream(f);
         ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(
            fis));
         bd = (BackupDefinition)ois.readObject();
         ois.close();
      }
      catch (Exception e)
      {
         throw new BackupDaemonException(e.toString());
      }
      finally
      {
         // Closes the underlying file stream even when deserialization failed before ois.close()
         // was reached.
         try
         {
            if (fis != null)
            {
               fis.close();
            }
         }
         catch (IOException e2) {}
      }
      
      if (!bd.getName().equals(bd.getName().trim()))
      {
         throw new BackupDaemonException("Backup definition name: '"+
            bd.getName()+"' contains leading or trailing space");
      }
      
      return bd;
   }
   
   /**
    * Arguments are matched case-insensitively; "noStartupDelay" turns off the startup sleep,
    * "restartDaemon" enables the periodic exit, and any other word is ignored.
    */
   public static void main(String[] args)
   {
      boolean startupDelay = true;
      boolean restartDaemon = false;
      for (int i = 0; i < args.length; i++)
      {
         if (args[i].equalsIgnoreCase("noStartupDelay"))
         {
            startupDelay = false;
         }
         else if (args[i].equalsIgnoreCase("restartDaemon"))
         {
            restartDaemon = true;
         }
      }
      
      //JSSE trust store
      System.setProperty("javax.net.ssl.trustStore", "clientkeys");
   
      try
      {
         // Startup failure ends the process with status 1, so the code below can rely on
         // _backupDaemon and _serverSocket being set.
         startup(startupDelay, restartDaemon);
      }
      catch (BackupDaemonException e)
      {
         e.printStackTrace();
         System.exit(1);
      }
      
      try
      {
         _backupDaemon.start();
      }
      catch (BackupDaemonException e)
      {
         _sLog.logError("BackupDaemon: Unable to start", e.toString());
         e.printStackTrace();
         System.exit(1);
      }
      
      // Accepts connections forever, handing each to its own BackupDaemonSocket thread. If accept
      // itself fails, socket is still null and the exception from the close attempt is swallowed.
      Socket socket = null;
      for (;;)
      {
         try
         {
            socket = null;
            socket = _serverSocket.accept();
            BackupDaemonSocket bds = new BackupDaemonSocket(_sClientEnv, socket,
               _backupDaemon);
            bds.start();
         }
         catch(Exception e) 
         {
            try
            {
               socket.close();
            }
            catch (Exception e2) {}
         }
      }
      
      //Never to return
   }
   
   /**
    * Reads clientInformation.csv for the failure message, with a default, and an optional
    * receptionist name. It then binds the command port on the loopback address with a backlog of
    * 50 and builds the daemon. On failure it logs and tries to store the error in the schedule
    * file, ignoring any problem doing so, and rethrows.
    */
   private static void startup(boolean startupDelay, boolean restartDaemon)
      throws BackupDaemonException
   {
      try
      {
         _sClientEnv = new ClientEnvironment();
         _sLog = _sClientEnv.getLog();
         
         CSVPairsFile cpf = new CSVPairsFile("clientInformation.csv");
         
         setFailureLogMessage(cpf.getValue("Backup Failed Log Message",  "Please contact your supplier" ));
         
         if (cpf.hasKey("Receptionist Name")) {
        	 System.out.println("Set name");
        	 _sClientEnv.setReceptionistName(cpf.getValue("Receptionist Name", ""));
         }
         
         System.out.println("Client env is " + _sClientEnv.getReceptionistName());
         
         _serverSocket = new ServerSocket(
            _sClientEnv.getBackupDaemonPort(), 50, InetAddress.getByName(null));
            
         _backupDaemon = new BackupDaemon(_sClientEnv, startupDelay,
            restartDaemon);
      }
      catch (Exception e)
      {
         if (_sLog != null)
         {
            _sLog.logError("BackupDaemon: Startup failed", e.toString());
         }
         
         //Set daemon error
         try
         {
            BackupSchedule bs = BackupSchedule.load(new File(new File(
               _sClientEnv.getBackupDefinitionsDir()),
               _sClientEnv.getBackupScheduleFile()));
            bs.setDaemonError(e.toString());
            bs.save(new File(new File(_sClientEnv.getBackupDefinitionsDir()),
               _sClientEnv.getBackupScheduleFile()));
         }
         catch (Exception e2) {}
         
         throw new BackupDaemonException(e.toString());
      }
   }
   
   /**
    * Uses the daemon port from the client environment.
    */
   public static String sendCommand(ClientEnvironment clientEnv,
      String command, String[] args)
      throws BackupDaemonException
   {
      return sendCommand(clientEnv, clientEnv.getBackupDaemonPort(), command,
         args);
   }
   
   /**
    * Protocol: the command line, then one line per argument, all UTF-8. A reply of OK is followed
    * by one value line, which is returned; ERROR is followed by a message line, which is thrown;
    * BADCOMMAND and anything else are also thrown. Every failure reaches the caller as
    * BackupDaemonException, and the socket is closed in all cases.
    */
   public static String sendCommand(ClientEnvironment clientEnv, int port,
      String command, String[] args)
      throws BackupDaemonException
   {
      Socket clientSocket = null;
      PrintWriter out = null;
      BufferedReader in = null;
      
      try
      {
         try
         {
            //Try to get socket without sun.net.SocksProxy
            clientSocket = SocketHelper.getNoProxySocket(InetAddress.getByName(
               null), port);
         }
         catch(IOException e)
         {
            throw e;
         }
         catch (Throwable e)
         {
            clientSocket = null;
         }
         if (clientSocket == null)
         {
            // SOCKS is switched off only around creating this socket and switched back on in the
            // finally block even if the connection fails.
            try
            {
               clientEnv.disableSocksProxy();
               clientSocket = new Socket(InetAddress.getByName(null), port);
            }
            finally
            {
               clientEnv.enableSocksProxy();
            }
         }
         out = new PrintWriter(new BufferedWriter(
            new OutputStreamWriter(clientSocket.getOutputStream(), "UTF8")),
            true);
         in = new BufferedReader(
            new InputStreamReader(clientSocket.getInputStream(), "UTF8"));
         
         out.println(command);
         if (args != null)
         {
            for (int i = 0; i < args.length; i++)
            {
               out.println(args[i]);
            }
         }
         
         String response = in.readLine();
         if (response.equals(OK))
         {
            return in.readLine();
         }
         else if (response.equals(BADCOMMAND))
         {
            throw new BackupDaemonException("Bad command");
         }
         else if (response.equals(ERROR))
         {
            throw new BackupDaemonException(in.readLine());
         }
         else
         {
            throw new BackupDaemonException("Unrecognised response");
         }
      }
      catch (Exception e)
      {
         throw new BackupDaemonException(e.toString());
      }
      finally
      {
         try
         {
            clientSocket.close();
         }
         catch (Exception e2) {}
      }
   }
   
   /**
    * OK means the daemon stopped; INPROGRESS means it declined because a backup is running.
    */
   public static boolean sendStop(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      String response = sendCommand(clientEnv, STOP, null);
      if (response.equals(OK))
      {
         return true;
      }
      else if (response.equals(INPROGRESS))
      {
         return false;
      }
      throw new BackupDaemonException("Unrecognised response");
   }
   
   public static void sendStopWait(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      sendCommand(clientEnv, STOPWAIT, null);
   }
   
   public static void sendStart(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      sendCommand(clientEnv, START, null);
   }
   
   /**
    * The daemon replies with the literal text "true" or "false"; anything else is treated as a
    * protocol error.
    */
   public static boolean sendIsInProgress(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      String response = sendCommand(clientEnv, ISINPROGRESS, null);
      if (response.equals(TRUE))
      {
         return true;
      }
      else if (response.equals(FALSE))
      {
         return false;
      }
      throw new BackupDaemonException("Unrecognised response");
   }
   
   public static boolean sendIsRunning(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      String response = sendCommand(clientEnv, ISRUNNING, null);
      if (response.equals(TRUE))
      {
         return true;
      }
      else if (response.equals(FALSE))
      {
         return false;
      }
      throw new BackupDaemonException("Unrecognised response");
   }
   
   public static void sendShutdown(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      sendCommand(clientEnv, SHUTDOWN, null);
   }
   
   public static void sendExit(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      sendCommand(clientEnv, EXIT, null);
   }
   
   public static void sendUpdate(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      sendCommand(clientEnv, UPDATE, null);
   }
   
   public static boolean sendUpdateWait(ClientEnvironment clientEnv)
      throws BackupDaemonException
   {
      return sendUpdateWait(clientEnv, null);
   }
   
   /**
    * With a definition name, UPDATEWAITDEF is sent with the name as its single argument line;
    * without one, plain UPDATEWAIT is sent. The reply maps to updateWait's result: OK for true,
    * INPROGRESS for false.
    */
   public static boolean sendUpdateWait(ClientEnvironment clientEnv,
      String backupDefName)
      throws BackupDaemonException
   {
      String response;
      
      if (backupDefName != null)
      {
         response = sendCommand(clientEnv, UPDATEWAITDEF,
            new String[]{backupDefName});
      }
      else
      {
         response = sendCommand(clientEnv, UPDATEWAIT, null);
      }
      if (response.equals(OK))
      {
         return true;
      }
      else if (response.equals(INPROGRESS))
      {
         return false;
      }
      else
      {
         throw new BackupDaemonException("Unrecognised response");
      }
   }
   
   /**
    * The time is sent as decimal text, for example 12345 becomes the line "12345".
    */
   public static void sendSetLastBackup(ClientEnvironment clientEnv, 
	   String backupDefName, long time)
      throws BackupDaemonException
   {
      sendCommand(clientEnv, SETLASTBACKUP,
         new String[]{backupDefName, ""+time});
   }
   
   /**
    * Process-wide message set during startup and passed to every BackupManager the run loop
    * creates.
    */
   public static void setFailureLogMessage(String s)
   {
	    _failureLogMessage = s;
   }
   public static String getFailureLogMessage()
   {
	    return _failureLogMessage;
   }
   
   /**
    * Re-reads all definitions, merges them into the schedule, clears the last error of
    * _updateBackupDef if one is named, and saves. Any failure is only logged, so the daemon
    * carries on with the schedule it already holds.
    */
   private void updateBS(){
	  
	      try
	      {
	         //Determine if any backup definitions have changed and update
	         //backup schedule if they have
	         readBackupDefs();
	         _backupSchedule.update(_backupDefs, _backupDefsFiles);
	         if (_updateBackupDef != null)
	         {
	            //Remove schedule error if schedule successfully updated for
	            //specific backup definition
	            try
	            {
	               // A failure here, for example no entry under that name, is ignored so the
	               // schedule is still saved.
	               _backupSchedule.get(_updateBackupDef).
	                  setLastError(null);
	            }
	            catch (Exception e2) {}
	         }
	         _backupSchedule.save(new File(new File(
	            _clientEnv.getBackupDefinitionsDir()),
	            _clientEnv.getBackupScheduleFile()));
	      }
	      catch (Exception e)
	      {
	         //Couldn't load a backup definition file or couldn't save the backup
	         //schedule file.
	         _log.logError("BackupDaemon: Unable to update schedule",
	            e.toString());

	      }
	   
   }
   
   /**
    * Refused while a backup is in progress. Otherwise it records the time, clears the entry's last
    * error and saves the schedule, all under the _inProgress monitor so run cannot start an entry
    * meanwhile.
    */
   public void setLastBackup(String backupDefName, long time)
      throws BackupDaemonException, InvalidArgumentException
   {
      synchronized (_inProgress)
      {
         if (_inProgress.booleanValue())
         {
            throw new BackupDaemonException("Backup in progress");
         }
         _backupSchedule.get(backupDefName).setLastBackup(time);
         _backupSchedule.get(backupDefName).setLastError(null);
         _backupSchedule.save(new File(new File(
            _clientEnv.getBackupDefinitionsDir()),
            _clientEnv.getBackupScheduleFile()));
      }
   }
   
   /**
    * Progress callback from BackupManager. Newlines in the message become spaces because _progress
    * is newline-separated, and byte counts are formatted by HexUtils. The pending response is
    * returned once and then reset: with "Cancel Backup" pending, this call returns it and the next
    * returns "Continue Backup".
    */
   public String updateBPM(String message, long bytesDone, long bytesTotal,
      int filesDone, int filesTotal, int directoriesDone, int directoriesTotal,
      int errors, long rateDone, long rateTotal)
   {
      if (message != null)
      {
         message = message.replace('\n', ' ').replace('\r', ' ');
      }
      
      _progress = message+"\n"+HexUtils.formatBytes(bytesDone)+
         "\n"+HexUtils.formatBytes(bytesTotal)+
         "\n"+filesDone+
         "\n"+filesTotal+
         "\n"+directoriesDone+
         "\n"+directoriesTotal+
         "\n"+errors+
         "\n"+rateDone+
         "\n"+rateTotal;
      
      if (_response != null && _response.equals("Cancel Backup"))
      {
         //Set to cancel on last response, so reset and cancel
         _response = "Continue Backup";
         return "Cancel Backup";
      }
      else if (_response != null && _response.equals("Accept Partial Backup"))
      {
         //Set to accept partial on last response, so reset and return
         _response = "Continue Backup";
         return "Accept Partial Backup";
      }
      else
      {
         return "Continue Backup";
      }
   }
   
   //Get progress of backup and optionally set response to process
   public String getProgress(String response)
      throws BackupDaemonException
   {
      // A new response is stored only when none is pending, so a cancel or partial-accept waits
      // until updateBPM has delivered it. The reply is twelve lines: the in-progress flag, the
      // definition name, then the ten _progress fields.
      if (_response == null || _response.equals("") ||
         _response.equals("Continue Backup"))
      {
         //Do not set to anything but cancel unless previous response
         //processed so matching request/responses work as expected from
         //BackupMonitor
         _response = response;
      }
      
      return ""+isInProgress()+"\n"+
         _backupDefName+"\n"+
         _progress;
   }
}
