/*
 * Runs one client backup: it walks the selected file tree, cuts each file into blocks, hashes each
 * block and reuses blocks already recorded in the previous catalogue or in partial catalogues,
 * else sends the block as a delta or as a full compressed upload through a TransferManager.
 * backup() wraps backup2() in retries, and backup2() builds a fresh catalogue on each attempt,
 * fetches the old and partial catalogues, walks the tree with buildTree and backupFile, then
 * stores the catalogue and sends a report. Catalogues, counters, the temp file and the current
 * digest are all held in instance fields, so calls must run on one thread in that order. Progress
 * callbacks can throw abort or partial exceptions that unwind through the whole chain.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.ClientBackupStats;
import uk.co.solvifen.backup.FileBlock;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.Stat;
import uk.co.solvifen.backup.StoredFile;
import uk.co.solvifen.backup.client.io.LockedFileCopy;
import uk.co.solvifen.backup.client.io.LockedFileCopyException;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;
import uk.co.solvifen.backup.client.io.VolumeShadowException;
import uk.co.solvifen.backup.client.io.VolumeShadowManager;

/**
* Coordinates the client-side of the backup process.
*/
public class BackupManager implements DeltaClientInt {
  /**
   * Checks every argument before storing anything, so a failed check leaves no half-built manager.
   * It always starts with an online transfer manager, which setOfflineBackupDrive can replace
   * later. The backup definition name is checked only after it has been read from the definition.
   */
  public BackupManager(ClientEnvironment clientEnv,
                       BackupDefinition backupDefinition,
                       String userName,
                       String pass,
                       String receptionistName,
                       ConnectionManager connMan,
                       boolean interactive,
                       String failureLogMessage) throws InvalidArgumentException {
    if (clientEnv == null) {
      throw(new InvalidArgumentException("null clientEnv"));
    }
    if (backupDefinition == null) {
      throw(new InvalidArgumentException("null backupDefinition"));
    }
    if (!NameValidator.checkUserName(userName)) {
      throw(new InvalidArgumentException("bad user name"));
    }
    if (!NameValidator.checkPassword(pass)) {
      throw(new InvalidArgumentException("bad password"));
    }
    if (receptionistName == null) {
      throw(new InvalidArgumentException("null receptionistName"));
    }
    if (connMan == null) {
      throw(new InvalidArgumentException("null connMan"));
    }
    _backupDefinition = backupDefinition;
    _backupDef = _backupDefinition.getName();
    if (!NameValidator.checkBackupDefName(_backupDef)) {
      throw(new InvalidArgumentException("bad backup definition name"));
    }

    _clientEnv = clientEnv;
    _user = userName;
    _pass = pass;
    _receptionistName = receptionistName;
    _interactive = interactive;

    // When verbose logging is off, _debugPW stays null and is passed to DeltaClient as null.
    _log = _clientEnv.getLog();
    if (_clientEnv.getLogVerbose()) {
      // Create a PrintWriter to send debug messages from lower levels to the log file.
      _debugPW = new PrintWriter(new Writer() {
        public void close() throws IOException {
        }
        public void flush() throws IOException {
        }
        // Each chunk written through the PrintWriter becomes one verbose log entry. Because flush
        // and close do nothing, closing the PrintWriter does not affect the log.
        public void write(char[] cbuf, int off, int len) throws IOException {
          _log.logVerbose(new String(cbuf, off, len));
        }
      });
    }
    _oldCat = null;
    _storedPartialCat = null;
    _localPartialCat = null;
    _newCat = null;
    _failureLogMessage = failureLogMessage;

    // The transfer manager is created here for online use; every later server call in this class
    // goes through _tm.
    _tm = new OnlineTransferManager(_clientEnv,
                                    _backupDef,
                                    _user,
                                    _pass,
                                    _receptionistName,
                                    connMan);
  }

  /**
   * A null drive leaves the current transfer manager in place. Any failure while building the
   * offline manager is printed and rethrown as a BackupManagerException that carries only
   * e.toString().
   */
  public void setOfflineBackupDrive(File drive) throws BackupManagerException {
    if (drive != null) {
      try {
        _tm = new OfflineTransferManager(_clientEnv,
                                         _backupDef,
                                         _user,
                                         _pass,
                                         _receptionistName,
                                         drive);
      } catch (Exception e) {
        e.printStackTrace();
        throw(new BackupManagerException(e.toString()));
      }
    }
  }

  /**
   * Has an effect only once setOfflineBackupDrive has installed an OfflineTransferManager;
   * otherwise the chunk size is silently ignored.
   */
  public void setOfflineBackupChunkSize(long chunkSize) {
    if (_tm instanceof OfflineTransferManager) {
      ((OfflineTransferManager)_tm).setChunkSize(chunkSize);
    }
  }

  public void setBPM(BackupProgressMeter bpm) {
    _bpm = bpm;
  }

  /**
   * Outer retry loop around backup2(). Only BackupManagerException2 is retried, after a logout and
   * a sleep of the configured retry delay; on the last attempt it is rethrown and reaches the
   * outer handlers. An abort deletes the server's partial catalogue unless it is the partial
   * variant, which keeps it so the next run can resume. Any other Throwable is logged and wrapped.
   * A paused run still completes its attempt and then ends with a BackupManagerPartialException.
   */
  public void backup() throws BackupManagerException {

    _partial = false;

    updateProgress("Commencing backup for " + _user + "/" + _backupDef);
    if (_tm instanceof OfflineTransferManager) {
      _log.logInfo("Backup: Commencing local backup now for " + _user + "/" + _backupDef);
    }
    else {
      if (_interactive) {
        _log.logInfo("Backup: Commencing backup now for " + _user + "/" + _backupDef);
      } else {
        _log.logInfo("Backup: Commencing scheduled backup for " + _user + "/" + _backupDef);
      }
    }
    int succeeded = 0;
    int attempt = 0;
    // Clears catalogue state left by an earlier call on this instance; within this call, backup2()
    // carries these two catalogues from one attempt to the next.
    _localPartialCat = null;
    _newCat = null;
    try {
      // Runs once per call, before any attempt, because it fixes _maxBlockLength for every block
      // read in this run.
      createTempFile();
      while (succeeded == 0 && attempt < getMaxBackupAttempts()) {
        attempt++;
        try {
          backup2();
          succeeded = 1;
        } catch (BackupManagerException2 e) {
          try {
            _tm.logoutDisconnect();
          } catch (Exception ee) {}
          // Rethrowing on the final attempt sends the exception to the BackupManagerException or
          // Throwable handler below, so it is logged there as a failed backup.
          if (attempt < getMaxBackupAttempts()) {
            updateProgressError("Backup attempt " + attempt + " failed: " + e.getMessage());
            _log.logError("Backup: Backup attempt " + attempt + " failed", e.getMessage());

            try {
              Thread.sleep(_clientEnv.getBackupRetryDelay());
            } catch (InterruptedException ee) {}

          } else {
            throw(e);
          }
        }
      }
    } catch (BackupManagerAbortException e) {
      if (!(e instanceof BackupManagerPartialException)) {
        try {
          _tm.deletePartialCat();
        } catch (Exception ee) {}
      }
      updateProgress("Backup cancelled");
      _log.logInfo("Backup: Backup cancelled for " + _user + "/" + _backupDef);
      try {
        _tm.logoutDisconnect();
      } catch (Exception ee) {
      }
      throw(e);
    } catch (BackupManagerException e) {
      updateProgressError("Backup failed: " + e.getMessage());
      _log.logError("Backup: Backup failed", e.getMessage());
      _log.logInfo("Backup: " + _failureLogMessage);
      try {
        _tm.logoutDisconnect();
      } catch (Exception ee) {
      }
      throw(e);
    } catch (Throwable e) {
      updateProgressError("Backup failed: " + e.toString());
      _log.logInfo("Backup: Backup failed: " + e.toString());
      try {
        _tm.logoutDisconnect();
      } catch (Exception ee) {}
      throw(new BackupManagerException(e.toString()));
    }
    // Reached with no success only when the loop never ran, for example when
    // getMaxBackupAttempts() returns 0 for a scheduled run.
    if (succeeded == 0) {
      updateProgressError("All backup attempts for " + _user + "/" + _backupDef + "failed.");
      _log.logInfo("Backup: All backup attempts for " + _user + "/" + _backupDef + "failed.");
      throw(new BackupManagerException("All backup attempts for " + _user + "/" + _backupDef + "failed."));
    }

    if (succeeded != 0) {
      updateProgress("Completed backup for " + _user + "/" + _backupDef);
    }
    if (succeeded != 0) {
      _log.logInfo("Backup: Completed backup for " + _user + "/" + _backupDef);
    }

    // _partial is set by updateProgress() when the meter answers with a partial-backup request;
    // the catalogue has been stored by this point, and the exception only tells the caller that
    // the run was paused.
    if (_partial) {
      throw(new BackupManagerPartialException(""));
    }
  } // backup()

  /**
   * Derives the temp file and the largest block that fits beside it. The name combines user,
   * definition and the interactive flag, so an interactive run and a scheduled run of the same
   * definition use different files. Any leftover file of that name is deleted first, and
   * deleteOnExit removes it when the JVM exits.
   */
  private void createTempFile() throws BackupManagerException {
    // Create a temp file.
    _maxBlockLength = _clientEnv.getMaxFileBlockLength();
    String tempName = "backuptemp-" + _user + "-" + _backupDef + "-" + _interactive;
    File tempDir = new File(_clientEnv.getTempDir());
    if (!tempDir.isDirectory()) {
      throw(new BackupManagerException("Temporary directory is not directory"));
    }
    _tempFile = new File(tempDir, tempName);
    _tempFile.deleteOnExit();
    try {
      _tempFile.delete();
    } catch (Exception ee) {}
    // If the free-space query throws, the exception is swallowed and the configured maximum block
    // length is kept unchanged.
    try {
      // Halve _maxBlockLength until it fits in 9/10ths of the usable space
      // in the directory where the temp file will be.
      long usableFree = _tempFile.getParentFile().getUsableSpace() ;
      // The override only counts when it is positive and smaller than the real usable space, so it
      // can shrink the limit but never raise it.
      if ( (_usableSpaceOverride < usableFree) && (_usableSpaceOverride > 0) ) {
        usableFree = _usableSpaceOverride;
      }
      long freeSpace = (usableFree * 9) / 10;

      // Halves _maxBlockLength until it is no more than 90% of the free space. For example, a 64
      // MiB maximum with 50 MiB usable gives 45 MiB of room, so the length becomes 32 MiB after
      // one halving.
      while ( (_maxBlockLength > 1) && (_maxBlockLength > freeSpace ) ) {
        _maxBlockLength = _maxBlockLength / 2;
      }
    } catch (Throwable t) {}

    // A limit halved below the configured minimum means the disk cannot hold one block, so the
    // whole backup is refused.
    if (_maxBlockLength < _clientEnv.getMinFileBlockLength() ) {
      throw(new BackupManagerException("Insufficient disk space for temporary file block"));
    }
  }

  /**
   * Inner retry loop, with its attempt count taken from the transfer manager. Only
   * BackupManagerException3 is retried here, after the backup2 retry delay; other exceptions go
   * straight to backup(). Each attempt builds a new _newCat, while _localPartialCat keeps what
   * earlier attempts achieved. The partial-catalogue upload timer restarts at the initial period
   * on every attempt.
   */
  private void backup2() throws BackupManagerException {

    boolean succeeded = false;
    int attempt = 0;
    while (!succeeded && attempt < _tm.getMaxBackup2Attempts()) {
      attempt++;

      _partialCatUploadTime = System.currentTimeMillis();
      _partialCatUploadPeriod = _clientEnv.getInitialPartialCatUploadPeriod();

      // Created once and then kept across attempts and across retries in backup(), until backup()
      // resets it.
      if (_localPartialCat == null) {
        try {
          _log.logVerbose("Creating _localPartialCat");
          _localPartialCat = new Catalogue(new Date(), "", _backupDef);
        } catch (InvalidArgumentException e) {
          throw(new BackupManagerException2("Invalid argument while creating catalogue: " + e.getMessage()));
        }
      }
      // Folds the previous attempt's catalogue into _localPartialCat, with that attempt's entries
      // taking precedence, so blocks it already uploaded can be matched by this attempt.
      if (_newCat != null) {
        try {
          _log.logVerbose("Merging _localPartialCat and _newCat");
          _localPartialCat = mergeCatalogues(_localPartialCat, _newCat);
        } catch (InvalidArgumentException e) {
          throw(new BackupManagerException("mergeCatalogues failed: " + e));
        }
      }
      try {
        _log.logVerbose("Creating _newCat");
        _newCat = new Catalogue(new Date(), "", _backupDef);
      } catch (InvalidArgumentException e) {
        throw(new BackupManagerException2("Invalid argument while creating catalogue: " + e.getMessage()));
      }

      // The catalogue count and the send-receipt flag come from the definition; mergeCatalogues
      // copies them forward whenever this catalogue is merged.
      _newCat.setCatCount(_backupDefinition.getCatCount());
      _newCat.setSendReceipt(_backupDefinition.getSendReceipt());
      _oldCat = null;
      _storedPartialCat = null;

      try {
        // Contact the respective servers.
        _tm.checkServers();

        // Get the default block length unless it has been overridden.
        if (!_blockLengthOverride) {
          // A length set through setDefaultBlockLength is kept; otherwise the server supplies the
          // default block length on each attempt.
          _defaultBlockLength = _tm.getFileBlockLength();
        }

        // Decide whether to upload partial catalogues
        try {
          // If either query throws, _autoUploadPartialCats keeps its previous value, which starts
          // as false.
          _autoUploadPartialCats = _tm.getClientAutoUploadPartialCats() || _clientEnv.getAutoUploadPartialCats();
        }
        catch (Throwable t) {
        }

        // Record the first and last delta temp IDs from the previous session (if there was one)
        try {
          // Failure to read the previous session's delta temp IDs is ignored, and the new
          // catalogue then carries none.
          _newCat.setDeltaTemp(_tm.getDeltaTemp1(), _tm.getDeltaTemp2());
        }
        catch (Throwable t) {
        }

        // Get stuff for resuming part-uploads
        // Get last successful catalogue.
        _oldCat = _tm.getOldCat();
        // Get the partial catalogue for last FileServer.
        _storedPartialCat = _tm.getStoredPartialCat();

        // The new catalogue may already have been uploaded by an earlier attempt.
        if ((_catName != null) && (_tm.checkForExistingCat(_catName))) {
          // Reached when an earlier attempt stored its catalogue under _catName but failed
          // afterwards, for example in logout. The tree is not walked again, and the report is
          // sent only if it has not already gone out.
          _log.logDiag("Backup: New catalogue already uploaded");
          if (!_doneReport) {
            report();
          }
        }
        else {
          // Counters and failure lists are reset per attempt, so the report and the stats describe
          // only the attempt that built the catalogue.
          _bytesHashed = 0;
          _bytesUploaded = 0;
          _filesHashed = 0;
          _filesUploaded = 0;
          _directoriesBackedUp = 0;
          _fileBlocksMatched = 0;
          _fileBlocksDelta = 0;
          _fileBlocksUploaded = 0;
          _filesFailed = new Vector();
          _filesFailedReasons = new Vector();
          _oldFiles = 0;
          try {
            // Closes any write left open by a failed attempt; errors are ignored because there may
            // be nothing open.
            _tm.closeWrite("");
          } catch (Exception e) {}

          VolumeShadowManager vsm = null;
          try {
            // Like every updateProgress call, this can throw an abort or partial exception if the
            // meter asks for one.
            updateProgress("Connected");

            // Concatenate partial delta temps, if applicable.
            concatenatePartialDelta();

            // Create the Volume Shadow if requested.
            if (_backupDefinition.getUseVolumeShadow() == true) {
              // A failure to create the manager is only logged; vsm stays null and the backup
              // reads the live files instead.
              try {
                _log.logInfo("Backup: Using Volume Shadow Copy for volume: " + _clientEnv.getVolumeShadowVolume());
                vsm = new VolumeShadowManager(_clientEnv, _backupDef);
              } catch (VolumeShadowException vse) {
                _log.logError("Backup: Volume Shadow failed", vse.getMessage());
              }
            }
            if (vsm != null) {
              try {
                // A tidy-up before creating the shadow clears anything left by an earlier run for
                // this definition.
                vsm.tidyUp();
              } catch (Throwable t) {
                _log.logDiag("Backup: Volume Shadow TidyUp failed: " + t.toString());
              }
              try {
                // Set up the Volume Shadow Copy.
                _log.logDiag("Backup: Creating Volume Shadow Copy");
                // If creating the shadow or the map fails, the error is logged, _localPathsMap
                // keeps whatever it held before, and buildTree goes on with that map.
                vsm.createShadow();
                _log.logDiag("Backup: Setting up local paths map for Volume Shadow Copy");
                // Set up the local paths map.
                _localPathsMap = vsm.createLocalPathsMap(_backupDefinition.getTree());
              } catch (VolumeShadowException vse) {
                _log.logError("Backup: Volume Shadow Copy failed", vse.getMessage());
              } catch (Throwable t) {
                _log.logError("Backup: Volume Shadow Copy failed", t.toString());
              }
            }

            // buildTree is where all per-file work and block uploads happen; a pause there arrives
            // as BackupManagerPartialException.
            buildTree(_backupDefinition.getTree());
          } catch (BackupManagerPartialException e) {
            // On a pause the catalogue is marked partial and merged over the stored partial
            // catalogue, so entries from an earlier paused run that this run did not reach are
            // kept.
            _newCat.setPartial(true);
            try {
              _newCat = mergeCatalogues(_storedPartialCat, _newCat);
            } catch (InvalidArgumentException ee) {
              throw(new BackupManagerException("mergeCatalogues failed: " + ee));
            }
          } finally {
            // Runs on success, pause or failure, so the shadow copy is released before the
            // catalogue is stored or the attempt retried.
            if (vsm != null) {
              try {
                // Tidy up the Volume Shadow Copy.
                _log.logDiag("Backup: Tidy up Volume Shadow Copy");
                vsm.tidyUp();
              } catch (Throwable t) {
                _log.logDiag("Backup: Volume Shadow TidyUp failed: " + t.toString());
              }
              vsm = null;
            }
          }

          // Only a complete catalogue drops its partial block records and delta name; a partial
          // one keeps them so the next run can resume.
          if (!(_newCat.isPartial())) {
            // If in here, catalogue is complete and we don't
            // need any partial blocks or delta temp IDs.
            _newCat.clearPartialBlocks();
            _newCat.clearPartialFileBlocks();
            _newCat.setDeltaLocalName(null);
          }

          // The name returned by putCat lets a later attempt detect, through checkForExistingCat,
          // that this catalogue is already stored.
          _catName = _tm.putCat(_newCat);
          report();
        }
        _tm.logoutDisconnect();
        succeeded = true;
      } catch (BackupManagerException3 e) {
        // A BackupManagerException3 from any step, such as a block upload, restarts the whole
        // attempt from a new catalogue after the delay, as long as attempts remain.
        if (attempt < _tm.getMaxBackup2Attempts()) {
          try {
            Thread.sleep(_clientEnv.getBackup2RetryDelay());
          } catch (InterruptedException ee) {}
        } else {
          throw(e);
        }
      }
    } // while (!succeeded && attempt < _tm.getMaxBackup2Attempts())

    // Reached only if the transfer manager allows no attempts at all.
    if (!succeeded) {
      throw(new BackupManagerException2("failed"));
    }
  } // backup2()


  /**
   * Prints the catalogue, builds a text summary, sends it by mail through the transfer manager,
   * writes the counters to the diagnostic log and, if configured, uploads that log with a
   * ClientBackupStats record. Every exception in the sending part is printed and swallowed, so
   * reporting never fails the backup. _doneReport is set only after all of it succeeds, so a later
   * attempt that finds the catalogue already stored will try the report again.
   */
  private void report() {

    // Print catalogue to application
    if (_newCat != null) {
      _newCat.print();
    }

    StringWriter sw = new StringWriter();

    Date backupDate;
    // _newCat is null only before backup2() has created it; the current time then stands as the
    // backup date.
    if (_newCat == null) {
      backupDate = new Date();
    } else {
      backupDate = _newCat.getCreationDate();
    }
    sw.write("Backup date: " + _backupDate.format(backupDate) + "\n");
    sw.write("\n");
    if (_partial) {
      sw.write("This backup was paused\n");
      sw.write("\n");
    }
    sw.write("Folders backed up:                              " + _directoriesBackedUp + "\n");
    sw.write("Files backed up:                                " + _filesHashed + "\n");
    sw.write("New or changed files uploaded:                  " + _filesUploaded + "\n");
    sw.write("Folders or files inaccessible:                  " + _filesFailed.size() + "\n");
    if ( _oldFiles > 0) {
      sw.write("Out of date files:                              " + _oldFiles + "\n");
      sw.write("\n");
      sw.write("This backup contains out of date versions of some files which are not\n");
      sw.write("currently accessible.\n");
    }

    try {
      boolean notify = false;
      // The notify flag is true only when nothing failed and at least one file was hashed; it
      // travels with the definition's send-success-mail setting.
      if (_filesFailed.size() == 0 && _filesHashed > 0) {
        notify = true;
      }
      _tm.sendBackupCompleteMail(sw.toString(), _backupDefinition.getSendSuccessMail(), notify);
      _log.logDiag("Backup: ");
      if (_partial) {
        _log.logInfo("Backup: This Backup was paused");
        _log.logDiag("Backup: ");
      }
      _log.logDiag("Backup: Directories backed up: " + _directoriesBackedUp);
      _log.logDiag("Backup: Files hashed:          " + _filesHashed);
      _log.logDiag("Backup: Files uploaded:        " + _filesUploaded);
      _log.logDiag("Backup: Failures:              " + _filesFailed.size());
      _log.logDiag("Backup: Out of date files:     " + _oldFiles);
      _log.logDiag("Backup: Bytes hashed:          " + _bytesHashed);
      _log.logDiag("Backup: Bytes uploaded:        " + _bytesUploaded);

      _log.logDiag("Backup: File blocks matched:   " + _fileBlocksMatched);
      _log.logDiag("Backup: File blocks delta:     " + _fileBlocksDelta);
      _log.logDiag("Backup: File blocks uploaded:  " + _fileBlocksUploaded);

      if ( _oldFiles > 0) {
        _log.logInfo("Backup: This backup contains out of date versions of some files which are not currently accessible.");
      }

      if (_filesFailed.size() > 0) {
        _log.logInfo("Backup: The backup failed for some files");
        _log.logInfo("Backup: " + _failureLogMessage);
        _log.logDiag("Backup: ");
        _log.logDiag("Backup: Failed files / directories:");
        for (int i = 0; i < _filesFailed.size(); i++) {
          _log.logDiag("" + _filesFailed.elementAt(i) + " : " + _filesFailedReasons.elementAt(i));
        }
      }
      _log.logDiag("Backup: ");
      String diagLog = _log.getDiagLog();

      if (_clientEnv.getUploadDiagLog()) {
        // The stats repeat the report counters plus the block figures, the final _maxBlockLength,
        // a scheduled flag (the inverse of _interactive), the client version and brand, and
        // standard JVM system properties.
        ClientBackupStats cbs = new ClientBackupStats(
                                      backupDate.getTime(),
                                      System.currentTimeMillis(),
                                      _partial,
                                      _directoriesBackedUp,
                                      _filesHashed,
                                      _filesUploaded,
                                      _filesFailed.size(),
                                      _oldFiles,
                                      _bytesHashed,
                                      _bytesUploaded,
                                      _fileBlocksMatched,
                                      _fileBlocksDelta,
                                      _fileBlocksUploaded,
                                      _maxBlockLength,
                                      !_interactive,
                                      _clientEnv.getVersionX(),
                                      _clientEnv.getVersionY(),
                                      _clientEnv.getVersionZ(),
                                      _clientEnv.getBrand(),
                                      System.getProperty("os.name"),
                                      System.getProperty("os.arch"),
                                      System.getProperty("os.version"),
                                      System.getProperty("java.version")
                                      );

        _tm.uploadClientLog(diagLog, cbs);
      }
      _doneReport = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Walks the definition tree. A selected node is handed to backupFile, which covers its whole
   * subtree, and its children are not visited here. An unselected node is only a route to its
   * children. When a shadow-copy map has an entry for the node, the file is read from the mapped
   * path while the catalogue still records the original path.
   */
  private void buildTree(FileTreeNode ftn) throws BackupManagerException {

    if (ftn.isSelected()) {
      File f = ftn.getFile();
      if (f != null) {
        _log.logVerbose("Selected: " + f);
        File localF;
        if ( (_localPathsMap != null) && (_localPathsMap.containsKey(ftn)) && (_localPathsMap.get(ftn) != null)) {
          localF = (File)_localPathsMap.get(ftn);
          _log.logDiag("Backup: backup path: " + f + " mapped to local path: " + localF);
        } else {
          localF = f;
        }
        backupFile(f, localF, ftn, true);
      } else {
        _log.logDiag("Backup: Warning: null file selected at node: " + ftn.getName());
      }
    } else {
      FileTreeNode[] node = ftn.getChildren();
      for (int i = 0; i < node.length; i++) {
        buildTree(node[i]);
      }
    }
  }

  /**
   * Handles one path, chosen by kind: a link found by stat, the Exchange root, an Exchange user
   * under it, a directory, a file (real or virtual), or a missing path. Directories and Exchange
   * levels recurse with selected=false and the matching child tree node, so exclusions deeper in
   * the tree still apply. Each failure is added to _filesFailed and _filesFailedReasons at the
   * same index, and addOldFile may carry the previous version into the new catalogue. lfc is
   * cleaned up in finally on every exit.
   */
  private void backupFile(File backupFile, File localFile, FileTreeNode ftn, boolean selected) throws BackupManagerException {

    if ((backupFile == null) || (localFile == null)) {
      _log.logDiag("Backup: Tried to backup null File (non-fatal)");
    } else if ((ftn != null) && (ftn.isExcluded())) {
      _log.logVerbose("Excluded: " + backupFile);
    } else {
      boolean isVirtualFile = localFile instanceof VirtualBackupFile;
      LockedFileCopy lfc = null;

      try {
        Stat stat = null;
        // Stat is used only when Unix utilities are enabled and the file is not virtual. A stat
        // failure is logged and leaves stat null, so the entry is stored without attributes.
        if ((_clientEnv.getUseUnixUtils()) && (!isVirtualFile)) {
          try {
            stat = new Stat(localFile.getPath(), _backupDefinition.getFollowLinks());
          } catch (IOException ioe) {
            _log.logInfo("Backup: Failed to stat: " + localFile + " - " + ioe.getMessage());
          }
        }
        if ((stat != null) && (stat.getIsLnk())) {
        // Handle a link.
          _log.logVerbose("Link: " + backupFile);
          _newCat.addLink(backupFile, selected, stat.getAttributes());

        } else if (localFile.getPath().equals(exchangeBrickLevelManager.getRef())) {
          _log.logVerbose("Exchange brick level: " + backupFile);
          // Make a list of the Exchange users.
          File[] uList = null;
          try {
            String uL[] = exchangeBrickLevelManager.getUsers();
            _log.logVerbose("Exchange user count: " + uL.length);

            uList = new File[uL.length];
            for (int i = 0; i < uL.length; i++) {
              _log.logVerbose("Exchange user " + i + " : " + uL[i]);
              uList[i] = new VirtualBackupFile(localFile, uL[i]);
            }
            // Exchange levels have no real modification time, so the directory entry is dated now.
            if (stat != null) {
              _newCat.addDir(backupFile, selected, new Date(), stat.getAttributes());
            } else {
              _newCat.addDir(backupFile, selected, new Date(), null);
            }
          } catch (IOException e) {
            e.printStackTrace();
            updateProgress(localFile.toString(), FAILED);
            _log.logError("Backup: Unable to list exchange users when backing up " + localFile, e.getMessage());
            _filesFailed.add(localFile);
            _filesFailedReasons.add(e.getMessage());
            addOldFile(backupFile);
          }
          // uList stays null when listing failed, so no child is visited and the directory is not
          // counted.
          if (uList != null) {
            for (int i = 0; i < uList.length; i++) {
              FileTreeNode ftn2 = null;
              try {
                if (ftn != null) {
                  ftn2 = ftn.getChild(uList[i].getName());
                }
              } catch (InvalidArgumentException e) {
              }
              // A child whose tree node cannot be found, or whose lookup throws, gets a null node
              // and is therefore never treated as excluded.
              backupFile(new File(backupFile, uList[i].getName()), uList[i], ftn2, false);
            }
            _directoriesBackedUp++;
          }

        } else if ((localFile.getParentFile() != null) && (localFile.getParentFile().getPath().equals(exchangeBrickLevelManager.getRef()))) {
          _log.logVerbose("Exchange brick level user: " + backupFile);
          // Make a list of the Exchange folders.
          File[] fList = null;
          try {
            String fL[] = exchangeBrickLevelManager.getUserFolders(localFile.getName());
            _log.logVerbose("Exchange folder count: " + fL.length);

            fList = new File[fL.length];
            for (int i = 0; i < fL.length; i++) {
              _log.logVerbose("Exchange folder " + i + " : " + fL[i]);
              fList[i] = new VirtualBackupFile(localFile, fL[i]);
            }
            if (stat != null) {
              _newCat.addDir(backupFile, selected, new Date(), stat.getAttributes());
            } else {
              _newCat.addDir(backupFile, selected, new Date(), null);
            }
          } catch (IOException e) {
            e.printStackTrace();
            updateProgress(localFile.toString(), FAILED);
            _log.logError("Backup: Unable to list exchange folders when backing up " + localFile, e.getMessage());
            _filesFailed.add(localFile);
            _filesFailedReasons.add(e.getMessage());
            addOldFile(backupFile);
          }
          if (fList != null) {
            for (int i = 0; i < fList.length; i++) {
              FileTreeNode ftn2 = null;
              try {
                if (ftn != null) {
                  ftn2 = ftn.getChild(fList[i].getName());
                }
              } catch (InvalidArgumentException e) {
              }
              backupFile(new File(backupFile, fList[i].getName()), fList[i], ftn2, false);
            }
            _directoriesBackedUp++;
          }

        } else if (localFile.isDirectory()) {
          _log.logVerbose("Directory: " + backupFile);

          File[] fList = null; // Will be populated
          // With the definition's filter enabled, only entries that the meta file filter accepts
          // are listed and backed up.
          if(_backupDefinition.isFileFilterEnabled() == true) { // filter is enabled.
              fList = localFile.listFiles(_backupDefinition.getMetaFileFilter());
          } else { // no filter, get all files.
              fList = localFile.listFiles();
          }
          // listFiles returns null when the directory cannot be read, commonly for lack of
          // permission; the directory is then recorded as failed instead of as an empty folder.
          if (fList != null) {
            if (stat != null) {
              _newCat.addDir(backupFile, selected, new Date(localFile.lastModified()), stat.getAttributes());
            } else {
              _newCat.addDir(backupFile, selected, new Date(localFile.lastModified()), null);
            }

            for (int i = 0; i < fList.length; i++) {
              FileTreeNode ftn2 = null;
              try {
                if (ftn != null) {
                  ftn2 = ftn.getChild(fList[i].getName());
                }
              } catch (InvalidArgumentException e) {
              }
              backupFile(new File(backupFile, fList[i].getName()), fList[i], ftn2, false);
            }
            _directoriesBackedUp++;

          } else {
            updateProgress(localFile.toString(), FAILED);
            _log.logInfo("Backup: WARNING: Unable to list files in " + localFile);
            _log.logDiag("Backup: Directory " + localFile + " has null file list.");
            _log.logDiag("Backup:   - Can read: " + localFile.canRead());
            _log.logDiag("Backup:   - Probably due to lack of permissions.");
            _filesFailed.add(localFile);
            _filesFailedReasons.add("Unable to list files in this directory");
            addOldFile(backupFile);
          }

        } else if (localFile.isFile() || isVirtualFile) {
          _log.logVerbose("File: " + backupFile);

          if (!(backupFile.equals(localFile))) {
            _log.logVerbose("localFile: " + localFile);
          }

          boolean success = false;
          int fileAttempt = 0;
          int maxFileAttempts = 3;
          boolean hoboCopyTried = false;
          _tempBytesHashed = _bytesHashed;
          _tempFilesHashed = _filesHashed;

          while (!success && fileAttempt < maxFileAttempts) {
            fileAttempt++;
            _log.logVerbose("fileAttempt=" + fileAttempt);

            try {
              // First check the connection
              _tm.checkConnection();

              // If not first attempt at backing up the file then merge _localPartialCat into _newCat
              // (this gives blocks that have been successfully uploaded in previous attempts a better
              // chance of finding a match),
              // and re/initialise catalogue delta temp names.
              if ((fileAttempt > 1) && (fileAttempt < maxFileAttempts)) {
                _localPartialCat = mergeCatalogues(_localPartialCat, _newCat);
                concatenatePartialDelta();
              }

              // Open/hash the file.
              _fileBytesTotal = localFile.length();
              long lastModified = localFile.lastModified();
              _log.logVerbose("fileLength=" + _fileBytesTotal);
              _log.logVerbose("lastModified=" + lastModified);
              updateProgress(localFile.toString(), HASHING, 0, _fileBytesTotal);

              // check for resource file
              File localRsrc = null;
              File remoteRsrc = null;
              long rsrcLength = 0;
              if (!isVirtualFile) {
                // On macOS a non-empty "rsrc" file under the file path is treated as the resource
                // fork and backed up as a separate block list attached to the same catalogue node.
                if (ClientEnvironment.isMacOS()) {
                  localRsrc = new File(localFile, "rsrc");
                  remoteRsrc = new File(backupFile, "rsrc");
                  if ((! localRsrc.isFile()) || (localRsrc.length() == 0)) {
                    localRsrc = null;
                    remoteRsrc = null;
                  }
                }
                if (localRsrc != null) {
                  rsrcLength = localRsrc.length();
                }
                _filesHashed++;
              }
              else {
                // check exchange permission for user
                if (!_tm.userAllowedExchange()) {
                  String msg = "User does not have Exchange backup permission";
                  throw(new BackupManagerException(msg));
                }

                System.out.println("hashing VirtualBackupFile : " + localFile.getPath());
                _filesHashed++;
              }

              CatalogueTreeNode oldNode;
              // The lookup is by exact path first, then by bare file name anywhere in the old
              // catalogue, so a file moved to another folder can still reuse its old blocks.
              oldNode = _oldCat.findFile(backupFile);
              if (oldNode == null) {
                _log.logVerbose("File not in _oldCat");
                oldNode = findFile(backupFile.getName());
                if (oldNode != null) {
                  File oldNodeFile = oldNode.getFile();
                  _log.logVerbose("File found in _oldCat at: " + oldNodeFile);
                }
              } else {
                _log.logVerbose("File is in _oldCat");
              }
              CatalogueTreeNode storedPartialCatNode = _storedPartialCat.findFile(backupFile);
              if (storedPartialCatNode != null) {
                _log.logVerbose("File is in _storedPartialCat");
              }
              CatalogueTreeNode localPartialCatNode = _localPartialCat.findFile(backupFile);
              if (localPartialCatNode != null) {
                _log.logVerbose("File is in _localPartialCat");
              }

              // Clears any block list left by an earlier attempt at this path, because
              // blockedFileBackup appends its blocks to the list under this path and addFile then
              // takes that list whole.
              _newCat.removePartialFileBlocks(backupFile.toString());
              // Uploads the FileBlocks, adding them to _newCat
              blockedFileBackup( backupFile,
                                 localFile,
                                 oldNode,
                                 storedPartialCatNode,
                                 localPartialCatNode);
              // The file node is added only after all its blocks succeeded, so a failed file never
              // appears half-listed in the catalogue.
              CatalogueTreeNode node = _newCat.addFile(backupFile,
                                                       selected,
                                                       new Date(localFile.lastModified()),
                                                       null,
                                                       stat == null ? null : stat.getAttributes(),
                                                       _newCat.getPartialFileBlocks(backupFile.toString()));
              _newCat.removePartialFileBlocks(backupFile.toString());
              // _fileUploaded is true when at least one block was delta- or fully-uploaded;
              // _fileBytesDone then adds the file's whole byte count, matched blocks included.
              if (_fileUploaded) {
                _filesUploaded++;
                _bytesUploaded += _fileBytesDone;
              }
              // Handle resource file.
              if (localRsrc != null) {
                CatalogueTreeNode oldResourceNode = null;
                if (oldNode != null) {
                  oldResourceNode = oldNode.getResource();
                }
                CatalogueTreeNode storedPartialResourceNode = null;
                if (storedPartialCatNode != null) {
                  storedPartialResourceNode = storedPartialCatNode.getResource();
                }
                CatalogueTreeNode localPartialResourceNode = null;
                if (localPartialCatNode != null) {
                  localPartialResourceNode = localPartialCatNode.getResource();
                }
                // The resource fork repeats the same clear, upload, attach and clear steps, with
                // the old and partial resource nodes as its match candidates.
                _newCat.removePartialFileBlocks(remoteRsrc.toString());
                // Uploads the FileBlocks, adding them to _newCat
                blockedFileBackup( remoteRsrc,
                                   localRsrc,
                                   oldResourceNode,
                                   storedPartialResourceNode,
                                   localPartialResourceNode);
                // Add the FileBlocks to the node for this file.
                node.setResource(remoteRsrc.getName(), _newCat.getPartialFileBlocks(remoteRsrc.toString()));
                _newCat.removePartialFileBlocks(remoteRsrc.toString());
                if (_fileUploaded) {
                  _bytesUploaded += _fileBytesDone;
                }
              }
              success = true;
            } catch (BackupManagerException3 e) {
              // A non-final failure rolls the hash counters back to the snapshot. If the failure
              // was an IOException, no copy has been tried yet and shadow copy is off, the file is
              // copied with LockedFileCopy and the next attempt reads the copy.
              if (fileAttempt < maxFileAttempts) {
                // File attempt to upload failed at some point after
                // first upload, so try again, merging in partial
                // catalogue to give blocks a better chance of finding
                // a match.
                _bytesHashed = _tempBytesHashed;
                _filesHashed = _tempFilesHashed;
                // If this is an IOException then it is almost certainly because the file is open in another process,
                //  so take a copy of it using the hoboCopy facility
                if ( (e instanceof BackupManagerIOException) && (!hoboCopyTried ) && (!_backupDefinition.getUseVolumeShadow())) {
                  hoboCopyTried = true;
                  _log.logDiag("Backup: WARNING: " + backupFile + " is locked by another process, attempting to backup from a copy");
                  File tempDir = new File(new File(_clientEnv.getTempDir()), "hobocopy_" + _backupDef);
                  try {
                    // The following test exception will only ever execute during a regression test,
                    // if testing against a file name that does operate as a flag for testing.
                    if (_testException && (localFile.getName().equals(_testExceptionOnFile))) {
                      throw new LockedFileCopyException("Regression Test Exception");
                    }
                    lfc = new LockedFileCopy(_clientEnv, localFile.getParentFile(), tempDir, localFile);
                    File f = lfc.makeCopy();
                    // A null or directory result leaves localFile unchanged, so the next attempt
                    // reads the original again.
                    if ((f != null) && (!f.isDirectory())) {
                      localFile = f;
                    }
                  } catch (LockedFileCopyException hce) {
                    _log.logError("Backup: WARNING: IO error when backing up  " + localFile, e.getMessage());
                    _log.logDiag("HoboCopy: Error copying " + localFile + " " + hce.getMessage());
                  }
                }
              } else {
                // All attempts failed, give up
                if (!(e instanceof BackupManagerIOException)) {
                  updateProgress(localFile.toString(), FAILED);
                  _log.logError("Backup: WARNING: IO error when backing up " + localFile,
                                e.toString());
                  _filesFailed.add(localFile);
                  _filesFailedReasons.add(e.getMessage());
                  addOldFile(backupFile);
                  throw(e);
                }
              }
            }
          } // while (!success)
          // _tempFileFailed and _tempFileFailedReason were set by the upload path that raised the
          // IOException.
          if (!success) {
            _filesFailed.add(_tempFileFailed);
            _filesFailedReasons.add(_tempFileFailedReason);
            addOldFile(backupFile);
          }
        } else {
          updateProgress(localFile.toString(), FAILED);

          _log.logInfo("Backup: WARNING: " + localFile + " Does not appear to exist");

          _filesFailed.add(localFile);
          _filesFailedReasons.add("Does not appear to exist");
          addOldFile(backupFile);
        }
      } catch (BackupManagerException bme) {
        throw(bme);
      } catch (Exception e) {
        _log.logDiag("Backup: Exception during backupFile : " + e);
        e.printStackTrace();
        throw(new BackupManagerException3("Exception during backupFile : " + e));
      } catch (Throwable t) {
        _log.logInfo("Backup: Throwable during backupFile : " + t);
        throw(new BackupManagerException("Throwable during backupFile : " + t));
      } finally {
        // cleanup any copies that have been created
        if (lfc != null) {
          lfc.cleanupCopies();
        }
      }
    }
  } // backupFile()

  /**
   * Compares two digests byte by byte. A null on either side counts as unequal, even when both are
   * null, so a missing hash can never produce a match.
   */
  private boolean hashEquals(byte[] a, byte[] b) {

    boolean equal = true;
    if ((a == null) || (b == null)) {
      equal = false;
    } else {
      if (a.length != b.length) {
        equal = false;
      } else {
        for (int i = 0; (i < a.length) && (equal); i++) {
          if (a[i] != b[i]) {
            equal = false;
          }
        }
      }
    }
    return equal;
  } // hashEquals()

  /**
   * Opens a stream whose reads feed a fresh SHA digest, which is SHA-1 in the standard providers,
   * kept in _digest. It must be paired one-to-one with getDigestHash(), which reads the digest
   * after the stream is consumed. Virtual files are read through virtualBackupFileManager only,
   * unlike getInputStream(), which routes Exchange paths separately.
   */
  public InputStream openInputStream(File f) throws IOException, NoSuchAlgorithmException {
    // f may be a VirtualBackupFile.
    _digest = MessageDigest.getInstance("SHA");
    InputStream in;
    if (f instanceof VirtualBackupFile) {
      in = virtualBackupFileManager.getIStream((VirtualBackupFile)f);
    } else {
      in = new BufferedInputStream(new FileInputStream(f), 128 * 1024);
    }
    return new DigestInputStream(in, _digest);
  }
  // FIXME: assumes a single thread!
  public byte[] getDigestHash() {

    // digest() finishes and resets the digest, and _digest is cleared so each stream's hash can be
    // read only once.
    byte[] y = _digest.digest();
    _digest = null;
    return y;
  }


  /**
   * A null node gives a null iterator, which nextBlock treats as having no blocks.
   */
  private static Iterator getFileBlockIterator(CatalogueTreeNode node) {
    return (node == null ? null : node.getFileBlocks().iterator());
  }

  /**
   * Returns the block list recorded under this file name in the catalogue's partial file blocks,
   * or null when there is no catalogue or no list.
   */
  private static Iterator getFileBlockIterator(Catalogue cat, String backupFileName) {
    List l;
    if (cat != null) {
      l = cat.getPartialFileBlocks(backupFileName);
    } else {
      l = null;
    }
    return (l == null ? null : l.iterator());
  }

  /**
   * A null iterator, or one with no blocks left, yields null, so blockedFileBackup drops a
   * candidate source just by setting its iterator to null.
   */
  private static FileBlock nextBlock(Iterator i) {
    return (i == null ? null
                      : (i.hasNext() ? (FileBlock) i.next()
                                     : null));
  }

  /**
   * Looks up the stored name recorded for this file's partial block in the catalogue; a null
   * catalogue gives null.
   */
  private static String getPartialBlock(Catalogue cat, String backupFileName) {
    String block;
    if (cat != null) {
      block =  cat.getPartialBlockStoredName(backupFileName);
    } else {
      block = null;
    }
    return block;
  }

  /**
   * Backs up one file block by block. Five candidate sources run alongside the read: the old
   * catalogue node, the stored and local partial catalogue nodes, and the stored and local partial
   * catalogues' block lists for this path. Each block is read to _tempFile and hashed, then either
   * matched to a candidate, sent as a delta against a stored block, or uploaded in full; every
   * outcome appends a FileBlock to _newCat. A block that cannot be matched or uploaded throws
   * BackupManagerException3.
   */
  private void blockedFileBackup(  File backupFile,
                                   File localFile,
                                   CatalogueTreeNode oldNode,
                                   CatalogueTreeNode storedPartialNode,
                                   CatalogueTreeNode localPartialNode)
                                   throws BackupManagerException, NoSuchAlgorithmException, InvalidArgumentException {

    // Throw and catch an exception as part of regression testing.
    // If _testException is true ***and*** we're testing a file that matches _testExceptionOnFile
    // then throw a test exception.
    if ( (_testException) && (localFile.getName().equals(_testExceptionOnFile))) {
      // The configured test exception is thrown as-is, so tests can choose which exception class
      // reaches the retry logic.
      if ( _testExceptionType != null)  {
        throw(_testExceptionType);
      }
      else {
        throw new BackupManagerException("Regression Test Exception");
      }
    }

    int blockNumber = 0;
    boolean finished = false;
    // A local copy is used, so the default block length cannot change partway through a file.
    long defaultBlockLength = _defaultBlockLength;
    InputStream in = null;

    _backupFileName = backupFile.toString();
    String localFileName = localFile.toString();
    _fileBytesDone = 0;
    _fileUploaded = false;

    try {
      // File may have been started in an earlier (partial) backup attempt
      // Get iterators of blocks from the old catalogue, the stored partial
      // catalogue and the local partial catalogue.  Only use the block with the
      // longest length, as that's what the original blocking would have been.
      Iterator oldCatBlockIt = getFileBlockIterator(oldNode);
      Iterator storedPartialNodeBlockIt = getFileBlockIterator(storedPartialNode);
      Iterator localPartialNodeBlockIt = getFileBlockIterator(localPartialNode);
      Iterator storedPartialCatBlockIt = getFileBlockIterator(_storedPartialCat, _backupFileName);
      Iterator localPartialCatBlockIt = getFileBlockIterator(_localPartialCat, _backupFileName);

      // These are the stored names of any partial block recorded for this path; each can stand as
      // a delta base once, where its catalogue has no block at the current position.
      String partialCatDeltaLocalName = getPartialBlock(_storedPartialCat, _backupFileName);
      String localPartialCatDeltaLocalName = getPartialBlock(_localPartialCat, _backupFileName);

      in = getInputStream(localFile);

      while(!finished) {
        long blockSize = defaultBlockLength;
        FileBlock ob = nextBlock(oldCatBlockIt);
        FileBlock spnb = nextBlock(storedPartialNodeBlockIt );
        FileBlock lpnb = nextBlock(localPartialNodeBlockIt);
        FileBlock spcb = nextBlock(storedPartialCatBlockIt);
        FileBlock lpcb = nextBlock(localPartialCatBlockIt);

        // Each candidate can set the block length: its length is taken when more blocks follow it,
        // or when it is longer than the length so far. Later candidates override earlier ones. For
        // example, with a 1 MiB default, an old 512 KiB block followed by others gives 512 KiB,
        // while a 300 KiB final old block leaves 1 MiB, so a short tail does not shrink the read.
        blockSize = getBlockLengthFromOldBlock(blockSize, ob, oldCatBlockIt);
        blockSize = getBlockLengthFromOldBlock(blockSize, spnb, storedPartialNodeBlockIt);
        blockSize = getBlockLengthFromOldBlock(blockSize, lpnb, localPartialNodeBlockIt);
        blockSize = getBlockLengthFromOldBlock(blockSize, spcb, storedPartialCatBlockIt);
        blockSize = getBlockLengthFromOldBlock(blockSize, lpcb, localPartialCatBlockIt);

        // Look after any strange behaviour if _maxBlockLength has been exceeded
        if (blockSize > _maxBlockLength) {
          blockSize = _maxBlockLength;
        }
        // Stops on a zero or negative length, which would otherwise make readBlockIntoTemp read
        // nothing and the loop spin.
        if (blockSize <= 0) {
          throw(new BackupManagerException("Invalid file block length: " + blockSize));
        }
        MessageDigest md = MessageDigest.getInstance("SHA");
        long readCount = readBlockIntoTemp(in, blockSize, md);

        // End of data ends the file only after a first block, so an empty file still gets one
        // zero-length block. For example, an empty file reads 0 bytes as block 0 and records it;
        // the next read of 0 bytes with blockNumber 1 finishes.
        if ( (readCount == 0) && (blockNumber > 0) ) {
          finished = true;

        } else {
          byte[] hash = md.digest();
          _bytesHashed += readCount;
          boolean uploaded;

          // Upload the block only if no match is found
          uploaded = ((blockMatch(ob, readCount, hash, false)) ||
                      (blockMatch(spnb, readCount, hash, false)) ||
                      (blockMatch(lpnb, readCount, hash, true)) ||
                      (blockMatch(spcb, readCount, hash, false)) ||
                      (blockMatch(lpcb, readCount, hash, true)));

          if (uploaded) {
            _fileBlocksMatched++;
          }
          if (!uploaded) {
            // The basic process is as follows:
            // Try to find a delta name for use in the delta blocking technique
            // by working through each available old block or partial block to see
            // if there is a storedName in it.  If such a block can be found then
            // *and*
            // the blocking technique is supported in the TM *and* it is enabled on the client
            // *and* the we are uploading a block that is larger than the user-set threshold *and*
            // the block cannot be matched
            // Then do delta blocking

            String storedName = null;
            // Each later non-null candidate overwrites storedName, so the delta base prefers the
            // local partial catalogue's block, then the stored partial catalogue's, then the local
            // node, the stored node and the old catalogue.
            if (ob != null) {
              storedName = ob.getStoredName();
            }
            if (spnb != null) {
              storedName = spnb.getStoredName();
            }
            if (lpnb != null) {
              storedName = lpnb.getStoredName();
            }
            if (spcb != null) {
              storedName = spcb.getStoredName();
            }
            if (lpcb != null) {
              storedName = lpcb.getStoredName();
            }
            // A recorded partial delta name replaces the base only when that catalogue has no
            // block at this position, and it is cleared after use, so it serves as the base for
            // one block only.
            if ((partialCatDeltaLocalName != null) && (spcb == null)) {
              storedName = partialCatDeltaLocalName;
              partialCatDeltaLocalName = null;
            }
            if ((localPartialCatDeltaLocalName != null) && (lpcb == null)) {
              storedName = localPartialCatDeltaLocalName;
              localPartialCatDeltaLocalName = null;
            }

            // Delta upload is tried only with a base block, with delta support reported by the
            // transfer manager, and with a block larger than the client's threshold; a smaller
            // block goes straight to full upload.
            if ( (storedName != null) && (_tm.getDeltaBlockEnabled()) && (readCount > _clientEnv.getDeltaBlockThreshold()) ) {
              uploaded = uploadTempBlockDelta(backupFile, localFile, storedName, readCount, hash);
              _fileUploaded = uploaded;
              if (_fileUploaded) {
                _fileBlocksDelta++;
              }
            }
          }
          // Also reached when the delta upload returned false, so a failed delta falls back to a
          // full upload of the same temp file.
          if (!uploaded) {
            uploaded = uploadTempBlock(backupFile, localFile, readCount, hash);
            _fileUploaded = uploaded;
            if (_fileUploaded) {
              _fileBlocksUploaded++;
            }
          }
          if (uploaded) {
            blockNumber++;
            _fileBytesDone += readCount;

            // If the block length or position is different, no other matches will succeed.
            if ((ob != null) && (readCount != ob.getLength())) {
              oldCatBlockIt = null;
            }
            if ((spnb != null) && (readCount != spnb.getLength())) {
              storedPartialNodeBlockIt = null;
            }
            if ((lpnb != null) && (readCount != lpnb.getLength())) {
              localPartialNodeBlockIt = null;
            }
            if ((spcb != null) && (readCount != spcb.getLength())) {
              storedPartialCatBlockIt = null;
              partialCatDeltaLocalName = null;
            }
            if ((lpcb != null) && (readCount != lpcb.getLength())) {
              localPartialCatBlockIt = null;
              localPartialCatDeltaLocalName = null;
            }
          } else {
            // Throw this exception to force the backup process to start again at the build tree stage
            throw(new BackupManagerException3("Upload failed for " + backupFile));
          }
        }
      } // while (!finished)
    } catch (IOException e) {
      // Any write left open is closed first, so the connection is usable for the next attempt.
      try {
        _tm.closeWrite("");
      } catch (Exception ee) {
        _log.logDiag("Backup: Error closing: " + ee);
      }
      // Running out of disk space is fatal for the whole backup.
      if (e.getMessage() != null && e.getMessage().indexOf("not enough space") >= 0 ) {
        throw new BackupManagerException(e.getMessage() );
      }
      _tempFileFailed = localFile;
      _tempFileFailedReason = e.getMessage();
      throw(new BackupManagerIOException(e.getMessage()));
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {}
      try {
        // The temp file is deleted after each file whatever the outcome, since readBlockIntoTemp
        // recreates it for every block.
        _tempFile.delete();
      } catch (Exception e) {}
    }
  } // blockedFileBackup()

  /**
  * Returns the old block's length if more blocks follow it or it is longer
  * than blockSize, otherwise blockSize.
  */
  private long getBlockLengthFromOldBlock(long blockSize, FileBlock fb, Iterator i) {
    // Only a candidate that exists can set the length, and i is the iterator it came from, so
    // i.hasNext() tells whether a later block follows it.
    if (fb != null) {
      if (i.hasNext() || fb.getLength() > blockSize) {
        blockSize = fb.getLength();
      }
    }
    return blockSize;
  } // End getBlockLengthFromOldBlock().

  /**
   * Exchange paths are recognised by the Exchange reference prefix and read through that manager;
   * other virtual files use the virtual file manager, and real files get a 128 KiB buffer.
   */
  private InputStream getInputStream(File localFile) throws IOException {
    InputStream in;
    if (localFile instanceof VirtualBackupFile) {
        if (localFile.getPath().startsWith(exchangeBrickLevelManager.getRef())) {
            in = exchangeBrickLevelManager.getIStream((VirtualBackupFile)localFile);
        } else {
            in = virtualBackupFileManager.getIStream((VirtualBackupFile)localFile);
        }
    } else {
      in = new BufferedInputStream(new FileInputStream(localFile), 128 * 1024);
    }
    return in;
  }

  /**
   * Reads up to blockSize bytes from in into _tempFile, overwriting it, and feeds them into md.
   * Reads go in 128 KiB pieces, with the buffer shrunk to fit the last piece. For example, 300 KiB
   * reads as 128, 128 and 44 KiB. At end of data readBlock returns a shorter array and then an
   * empty one, which ends the loop.
   */
  private long readBlockIntoTemp(  InputStream in,
                                   long blockSize,
                                   MessageDigest md )
                                   throws  IOException,
                                           InvalidArgumentException,
                                           BackupManagerException {
    long readCount = 0;
    // The meter may answer with cancel or pause here too.
    updateProgress(HASHING, readCount);
    byte[] data = new byte[128 * 1024];
    boolean eof = false;
    // The digest sees exactly the bytes written to the temp file, so the hash describes the block
    // as stored in _tempFile.
    DigestInputStream digestStream = new DigestInputStream( in, md );
    OutputStream out = new BufferedOutputStream(new FileOutputStream(_tempFile), 128 * 1024);
    try {
      while (!eof) {
        if (data.length > 0 && blockSize > 0) {
          if (blockSize < data.length) {
            data = new byte[(int) blockSize];
          }
          data = readBlock(data, digestStream);
          out.write(data);
          blockSize -= data.length;
          readCount += data.length;
        } else {
          eof = true;
        }
      }
      out.flush();
    } finally {
      out.close();
    } // try..finally
    return readCount;
  }

  /**
   * Sends _tempFile as a delta against the stored block storedName, through a DeltaClient that
   * calls back into this object's delta methods, which forward to the transfer manager. The result
   * counts only when the byte count and the digest DeltaClient reports match the values from the
   * read step. While the delta runs, _newCat records this file as the delta local name, so a pause
   * can be resumed. A BackupManagerException3 returns false, and the caller then uploads in full.
   */
  private boolean uploadTempBlockDelta(  File backupFile,
                                         File localFile,
                                         String storedName,
                                         long readCount,
                                         byte[] hash)
                                         throws  BackupManagerException,
                                                 InvalidArgumentException {

    // This instance takes the current contents of _tempFile, encodes it
    // against the file on the server identified by storedName,
    // then reconstructs it
    boolean uploaded = false;
    String localFileName = localFile.toString();
    String fileName = backupFile.toString();
    try {
      // Any write left open is closed before the delta starts; errors are ignored.
      _tm.closeWrite("");
    } catch (Exception e) {}

    String tempName;
    _log.logVerbose("Using delta block, getting name");
    try {
      tempName = _tm.getName();
      _log.logVerbose("name=" + tempName);
    } catch (Exception e) {
      updateProgress(localFileName, FAILED);
      _log.logDiag("Backup: Error getting name: " + e);
      throw(new BackupManagerException3("Error getting name: " + e));
    }
    // The new stored name comes from the server, and the block length is its only other detail;
    // the other fields are left null.
    StoredFile storedFile = new StoredFile(null, null, readCount, tempName, null, null);

    // Set the delta block...
    _newCat.setDeltaLocalName(fileName);

    try {
      DeltaClient deltaClient = new DeltaClient(this, storedName, storedFile, _tempFile);
      deltaClient.setDebugPW(_debugPW);
      deltaClient.sync();
      _digestHash = deltaClient.getDigestHash();
      _uploadLength = deltaClient.getBytesRead();
      if (readCount != _uploadLength) {
        _log.logInfo("Backup: Delta blocking length mismatch (" + readCount + " != " + _uploadLength + ") for: " + backupFile);
        uploaded = false;
      } else if (!(hashEquals(hash, _digestHash))) {
        _log.logInfo("Backup: Delta blocking hash mismatch for: " + backupFile);
        uploaded = false;
      } else {
        _log.logVerbose("Delta block success");
        uploaded = true;
        // Forget the delta name now that the file is complete
        _newCat.setDeltaLocalName(null);
        appendBlock(hash, readCount, tempName);
      }
    } catch (BackupManagerPartialException e) {
      // On a paused backup, record the delta name as a partial block
      // so that the file can be resumed on the next backup.
      _newCat.setPartial(true);
      // The delta temp name is recorded as this file's partial block, so a later run can find it
      // through getPartialBlock and use it as a base.
      _newCat.addPartialBlock(fileName, tempName);
      throw(e);
    } catch (BackupManagerException3 e) {
      _log.logDiag("Backup: Delta blocking failure " + e.toString());
      uploaded = false;
    }
    return uploaded;
  }  // uploadTempBlockDelta

  /**
   * Streams _tempFile through a digest and a best-speed Deflater into the transfer manager's
   * output for a new stored name. After each chunk the file is recorded as a partial block under
   * that name, progress is reported and the partial-catalogue timer is checked. Success needs the
   * streamed byte count and digest to equal the values from the read step, which shows the temp
   * file was uploaded as hashed. Write and upload errors close the write and become retriable
   * BackupManagerException3; an IOException returns false unless the disk is full.
   */
  private boolean uploadTempBlock( File backupFile,
                                   File localFile,
                                   long readCount,
                                   byte[] hash )
                                   throws  BackupManagerException,
                                           InvalidArgumentException {
    boolean uploaded = false;
    long bytesDone = 0;
    long bytesTotal = readCount;
    // Simply upload the _tempFile
    String localFileName = localFile.toString();
    String fileName = backupFile.toString();
    updateProgress(localFileName, UPLOADING, bytesDone, bytesTotal);
    InputStream in = null;

    // No match found so full upload.

    String tempName;
    _log.logVerbose("full upload, getting name");
    try {
      tempName = _tm.getName();
      _log.logVerbose("name=" + tempName);
    } catch (Exception e) {
      updateProgress(localFileName, FAILED);
      _log.logDiag("Backup: Error getting name: " + e);
      throw(new BackupManagerException3("Error getting name: " + e));
    }
    StoredFile storedFile = new StoredFile(null, null, readCount, tempName, null, null);

    try {
      _log.logVerbose("Opening temp file input stream");
      in = openInputStream(_tempFile);
    } catch (NoSuchAlgorithmException nsae) {
      _log.logError("Backup: Failed to open " + _tempFile, nsae.toString());
      throw(new BackupManagerException(nsae.toString()));
    } catch (IOException e) {
      // A temp file that cannot be opened returns false, and blockedFileBackup then throws
      // BackupManagerException3.
      updateProgress(localFileName, FAILED);
      _log.logError("Backup: Failed to open " + _tempFile, e.toString());
      _tempFileFailed = localFile;
      _tempFileFailedReason = e.getMessage();
      return false;
    }

    try {
      _log.logVerbose("Opening fileServer for writing");
      _tm.openWrite(storedFile);
    } catch (Exception e) {
      try {
        in.close();
      } catch (Exception ee) {}
      updateProgress(localFileName, FAILED);
      _log.logDiag("Backup: Error opening to write: " + e);
      throw(new BackupManagerException3("Error opening to write: " + e));
    }

    Deflater deflater = null;
    try {
      _log.logVerbose("Opening output stream");
      deflater = new Deflater(Deflater.BEST_SPEED);
      DeflaterOutputStream out = new DeflaterOutputStream(_tm.getOutputStream(tempName), deflater);
      // The copy buffer size is the client setting, independent of the block length.
      byte[] data = new byte[_clientEnv.getBackupBlocksize()];
      int count = 0;
      // A zero-byte read just loops again; only -1 ends the copy, and the partial-catalogue check
      // runs on every pass, the final one included.
      while (count != -1) {
        count = in.read(data);
        if (count > 0) {
          out.write(data, 0, count);
          bytesDone += count;

          // Add a block to the partial catalogue, so that if the
          // upload fails but we are using the server temp to resume
          // the next attempt can find these blocks and
          // resume, probably.
          _newCat.addPartialBlock(fileName, tempName);
          try {
            updateProgress(localFileName, UPLOADING, bytesDone, bytesTotal);
          } catch (BackupManagerPartialException e) {
            // On a pause the stream is finished and the write closed, so the server keeps the
            // bytes sent so far, and the catalogue is marked partial before the exception is
            // rethrown.
            _log.logVerbose("PartialException");
            // Close files etc. and throw Exception.
            // Blocks have already been added as partial blocks.
            out.finish();
            out.flush();
            out.close();
            out = null;
            in.close();
            in = null;
            _tm.closeWrite(tempName);
            _newCat.setPartial(true);
            throw(e);
          }
        }
        checkUploadPartialCatalogue();
      }
      out.finish();
      out.flush();
      out.close();
      out = null;
      in.close();
      in = null;

      // This is the SHA hash of the bytes streamed from _tempFile; hashEquals compares it below
      // with the hash taken while reading the file.
      _digestHash = getDigestHash();
      _uploadLength = bytesDone;
      if (readCount != _uploadLength) {
        _log.logInfo("Backup: Upload length mismatch (" + readCount + " != " + _uploadLength + ") for: " + backupFile);
        uploaded = false;
      } else if (!(hashEquals(hash, _digestHash))) {
        _log.logInfo("Backup: Upload hash mismatch for: " + backupFile);
        uploaded = false;
      } else {
        uploaded = true;
      }
    } catch (BackupManagerAbortException e) {
      throw(e);
    } catch (BackupException e) {
      updateProgress(localFileName, FAILED);
      _log.logDiag("Backup: Failed to write " + e.toString());
      try {
        _tm.closeWrite(tempName);
      } catch (Exception ee) {}
      _tempFileFailed = localFile;
      _tempFileFailedReason = e.toString();
      throw(new BackupManagerException3("Failed to write " + e.toString()));
    } catch (UploadException e) {
      updateProgress(localFileName, FAILED);
      _log.logDiag("Backup: Failed to upload " + e.getMessage());
      try {
        _tm.closeWrite(tempName);
      } catch (Exception ee) {}
      _tempFileFailed = localFile;
      _tempFileFailedReason = e.toString();
      throw(new BackupManagerException3("Failed to upload " + e.getMessage()));
    } catch (IOException e) {
      updateProgress(localFileName, FAILED);
      _log.logError("Backup: WARNING: IO error when backing up "  + localFile, e.toString());
      // Make sure the communications channel is not left in an
      // unusable state.
      try {
        _tm.closeWrite(tempName);
      } catch (Exception ee) {
        _log.logDiag("Backup: Error closing: " + ee);
      }
      // Running out of disk space is fatal for the whole backup.
      if (e.getMessage() != null && e.getMessage().indexOf("not enough space") >= 0 ) {
        throw new BackupManagerException(e.getMessage());
      }
      _tempFileFailed = localFile;
      _tempFileFailedReason = e.getMessage();

      uploaded = false;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {}
      in = null;
      // end() releases the Deflater's native memory on every path, including the failure paths.
      if (deflater != null) {
        deflater.end();
      }
    } // try..finally
    if (uploaded) {
      try {
        _log.logVerbose("Closing fileServer for write");
        // The write is closed only after the checks pass; a failure here still counts as
        // retriable, and no block is appended.
        _tm.closeWrite(tempName);
      } catch (Exception e) {
        updateProgress(localFileName, FAILED);
        _log.logDiag("Backup: Error closing: " + e);
        throw(new BackupManagerException3("Error closing: " + e));
      }
      // The partial record for this file is dropped once the block is complete, and the finished
      // block is appended instead.
      _newCat.removePartialBlock(fileName);
      appendBlock(hash, readCount, tempName);
    }
    return uploaded;
  } // End uploadTempBlock().


  /**
   * A candidate matches when its length and hash equal the block just read and, if
   * checkHashOnServer is set, the server's hash for its stored name matches too. A match appends a
   * new block to _newCat that reuses the candidate's stored name, so nothing is uploaded. A null
   * candidate never matches.
   */
  private boolean blockMatch(FileBlock fb,
                             long readCount,
                             byte[] hash,
                             boolean checkHashOnServer)
                             throws BackupManagerException,
                                    InvalidArgumentException {
    boolean uploaded = false;
    if (fb != null) {
      if (readCount == fb.getLength()) {
        if ( hashEquals(hash, fb.getHash()) ) {
          // Check that the block hasn't been deleted from the server
          // before writing to the catalogue.
          if ((!checkHashOnServer) ||
              hashEquals(hash, _tm.getHashFromServer(fb.getStoredName()))) {
            uploaded = true;
          }
        }
      }
      if (uploaded) {
        appendBlock(fb.getHash(), fb.getLength(), fb.getStoredName());
      }
    }
    return uploaded;
  } // End blockMatch().

  /**
   * Appends to the block list kept under _backupFileName, which blockedFileBackup sets at the
   * start of each file, so this must only run inside that call. Blocks are kept in read order, and
   * backupFile later attaches the list to the file node.
   */
  private void appendBlock(byte[] hash, long length, String tempName) {

    FileBlock newBlock = new FileBlock(hash, length, tempName);
    // Add the block to _newCat
    // for addition to the real catalogue later.
    _newCat.addPartialFileBlock(_backupFileName, newBlock);
  } // End appendBlock().

  /**
   * Fills data from the stream until it is full or the stream ends; reads returning 0 are logged
   * and retried. The same array comes back when it was filled, otherwise a trimmed copy. For
   * example, a 128 KiB buffer with 40 KiB left gives a 40 KiB array, and a stream already at its
   * end gives an empty one.
   */
  private byte[] readBlock(byte[] data, InputStream in) throws IOException, InvalidArgumentException {
    if (data == null) {
      throw(new InvalidArgumentException("null data"));
    }
    if (in == null) {
      throw(new InvalidArgumentException("null in"));
    }
    int required = data.length;
    int done = 0;
    int count = 0;
    while ((required > 0) && (count != -1)) {
      count = in.read(data, done, required);
      if (count != -1) {
        if (count == 0) {
          _log.logDiag("Backup: readBlock: count == 0");
        }
        required = required - count;
        done = done + count;
      }
    }
    byte[] b;
    if (required > 0) {
      // Only create a new byte array of the correct size if needed.
      b = new byte[done];
      for (int i = 0; i < b.length; i++) {
        b[i] = data[i];
      }
    } else {
      b = data;
    }
    return b;
  } // End readBlock().

  private void updateProgress(String s) throws BackupManagerException {
    updateProgress(s, NONE);
  }
  private void updateProgressError(String s) throws BackupManagerException {
    updateProgress(s, ERROR);
  }
  /**
   * Status-only updates report zero progress within the block.
   */
  private void updateProgress(String s, int status) throws BackupManagerException {
    updateProgress(s, status, 0, 0);
  }

  /**
   * Sets the text and status shown for the current file; the meter is told _fileBytesDone plus the
   * block progress, against the _fileBytesTotal set when the file was opened.
   */
  private void updateProgress(String s, int status, long doneBytes, long totalBytes) throws BackupManagerException {
    _currentFile = s;
    _currentFileStatus = status;
    _blockBytesDone = doneBytes;
    updateProgress();
  }
  /**
   * Updates the progress within the block only, leaving the current file text unchanged.
   */
  private void updateProgress(int status, long doneBytes) throws BackupManagerException {
    _currentFileStatus = status;
    _blockBytesDone = doneBytes;
    updateProgress();
  }

  /**
   * Called with the bytes processed so far in the current delta block; like every progress path,
   * it can throw abort or partial exceptions into the caller.
   */
  public void progressDelta(long deltaBytesDone) throws BackupManagerException {
    _blockBytesDone = deltaBytesDone;
    _currentFileStatus = DELTA_BLOCK;
    updateProgress();
  }

  /**
   * The meter's reply steers the run: "Cancel Backup" throws an abort, and "Accept Partial Backup"
   * sets _partial and throws a partial exception. Any other reply, or no meter at all, lets the
   * backup continue.
   */
  private void updateProgress() throws BackupManagerException {
    if (_bpm != null) {
      // Update the progress meter and get any response.
      String response = _bpm.updateBPM(_currentFile,
                                    _bytesHashed,
                                    _bytesUploaded,
                                    _filesHashed,
                                    _filesUploaded,
                                    _filesFailed == null ? 0 : _filesFailed.size(),
                                    _directoriesBackedUp,
                                    _currentFileStatus,
                                    _fileBytesDone + _blockBytesDone,
                                    _fileBytesTotal);
      if ((response != null) && (response.equals("Cancel Backup"))) {
        throw(new BackupManagerAbortException("Backup cancelled"));
      }
      if ((response != null) && (response.equals("Accept Partial Backup"))) {
        _partial = true;
        throw(new BackupManagerPartialException("Partial backup accepted"));
      }
    }
  } // updateProgress

  /**
   * The snapshot uses the current counters and the same failure vectors this manager fills; it
   * reflects the latest attempt only.
   */
  public BackupManagerInfo getBackupManagerInfo() {
    return new BackupManagerInfo(_user,
                                 _backupDef,
                                 _receptionistName,
                                 _newCat,
                                 _bytesHashed,
                                 _bytesUploaded,
                                 _filesHashed,
                                 _filesUploaded,
                                 _directoriesBackedUp,
                                 _filesFailed,
                                 _filesFailedReasons);
  }//getBackupManagerInfo

  /**
   * An interactive run makes a single attempt; a scheduled one retries up to the client setting.
   */
  private int getMaxBackupAttempts() {
    return (_interactive ? 1 : _clientEnv.getMaxBackupAttempts());
  }

  /**
   * Merges two catalogues to give a new catalogue, with entries from
   * newCat taking precedence over those from oldCat.
   */
  private Catalogue mergeCatalogues(Catalogue oldCat, Catalogue newCat) throws InvalidArgumentException {

    // The merged catalogue takes its date, name, definition, catalogue count, receipt flag and
    // partial flag from newCat.
    Catalogue mergedCat = new Catalogue(newCat.getCreationDate(), newCat.getName(), newCat.getBackupDef());
    mergedCat.setCatCount(newCat.getCatCount());
    mergedCat.setSendReceipt(newCat.getSendReceipt());
    mergedCat.setPartial(newCat.isPartial());
    // The first pass copies oldCat's entries, except files for which newCat holds partial records;
    // the second pass copies every newCat entry over them, so newCat wins wherever both have a
    // file.
    mergeCatalogues(oldCat.getTree(), mergedCat, newCat);
    mergeCatalogues(newCat.getTree(), mergedCat, null);
    // A previous backup may be partial beyond the point reached in this backup.
    String[] partialBlocks = oldCat.getPartialBlocks();
    for (int i = 0; i < partialBlocks.length; i++) {
      CatalogueTreeNode ctn = mergedCat.findFile(new File(partialBlocks[i]));
      if (ctn == null) {
        mergedCat.addPartialBlock(partialBlocks[i], oldCat.getPartialBlockStoredName(partialBlocks[i]));
      }
    }
    partialBlocks = newCat.getPartialBlocks();
    for (int i = 0; i < partialBlocks.length; i++) {
      mergedCat.addPartialBlock(partialBlocks[i], newCat.getPartialBlockStoredName(partialBlocks[i]));
    }
    // Do the same for partial file blocks.
    partialBlocks = oldCat.getPartialFileBlocks();
    for (int i = 0; i < partialBlocks.length; i++) {
      CatalogueTreeNode ctn = mergedCat.findFile(new File(partialBlocks[i]));
      if (ctn == null) {
        List l = oldCat.getPartialFileBlocks(partialBlocks[i]);
        for (Iterator j = l.iterator(); j.hasNext(); ) {
          mergedCat.addPartialFileBlock(partialBlocks[i], (FileBlock) j.next());
        }
      }
    }
    // Each new partial block list replaces any list merged in from oldCat for the same file,
    // instead of being appended to it.
    partialBlocks = newCat.getPartialFileBlocks();
    for (int i = 0; i < partialBlocks.length; i++) {
      mergedCat.removePartialFileBlocks(partialBlocks[i]);
      List l = newCat.getPartialFileBlocks(partialBlocks[i]);
      for (Iterator j = l.iterator(); j.hasNext(); ) {
        mergedCat.addPartialFileBlock(partialBlocks[i], (FileBlock) j.next());
      }
    }
    // Add possible delta temp details.
    if (newCat.hasDeltaTemp()) {
      mergedCat.setDeltaLocalName(newCat.getDeltaLocalName());
      mergedCat.setDeltaTemp(newCat.getDeltaTemp1(), newCat.getDeltaTemp2());
    }

    return mergedCat;
  } // mergeCatalogues()

  /**
   * Copies one catalogue subtree into mergedCat. A node with a file is added, or updates an
   * existing node's selection, date, resource, attributes and blocks; its link or directory marker
   * is then set again. When newCat is given, files with partial data in newCat are skipped, so
   * their partial state is not overwritten by a finished entry. Children are sorted first so the
   * merge visits them in a fixed order.
   */
  private void mergeCatalogues(CatalogueTreeNode ctn, Catalogue mergedCat, Catalogue newCat) throws InvalidArgumentException {

    File file = ctn.getFile();
    CatalogueTreeNode resourceNode = ctn.getResource();
    if ((file != null) &&
        ((newCat == null) || ((newCat.getPartialBlockStoredName(file.toString()) == null) && (newCat.getPartialFileBlocks(file.toString()) == null)))) {
      CatalogueTreeNode ctn2 = mergedCat.findFile(ctn.getFile());
      if (ctn2 == null) {
        ctn2 = mergedCat.addFile(ctn.getFile(), ctn.isSelected(), ctn.getModifiedDate(), null, ctn.getAttributes(), ctn.getFileBlocks());
        if (resourceNode != null) {
          ctn2.setResourceCopy(resourceNode);
        }
      } else {
        ctn2.setSelected(ctn.isSelected());
        ctn2.setModifiedDate(ctn.getModifiedDate());
        if (resourceNode != null) {
          ctn2.setResourceCopy(resourceNode);
        }
        ctn2.setAttributes(ctn.getAttributes());
        ctn2.setFileBlocks(ctn.getFileBlocks());
      }
      copyMarker(ctn, ctn2);
    }
    CatalogueTreeNode[] ctnA = ctn.getChildren();
    Arrays.sort(ctnA);
    for (int i = 0; i < ctnA.length; i++) {
      mergeCatalogues(ctnA[i], mergedCat, newCat);
    }
  } // mergeCatalogues();

  /**
   * Counts files using the same definition and environment as the backup, for use as a progress
   * total.
   */
  public int countFiles() {
    return((int)(new FileCounter(_clientEnv, _backupDefinition)).count());
  }

  /**
   * The delta methods below are the callbacks DeltaClient uses; each logs at verbose level and
   * forwards to the transfer manager.
   */
  public byte[] startDelta(String storedName, StoredFile storedFile) throws RemoteException, FileServerException, InvalidArgumentException {
    _log.logVerbose("startDelta " + storedName + ", " + storedFile.getFile() + ", " + storedFile.getStoredName());
    return _tm.startDelta(storedName, storedFile);
  }

  public void sendDelta(String storedName, byte[] buf) throws RemoteException, FileServerException, InvalidArgumentException {
    _log.logVerbose("sendDelta " + storedName + ", " + buf.length);
    _tm.sendDelta(storedName, buf);
  }

  public byte[] endDelta(String storedName, byte[] buf) throws RemoteException, FileServerException, InvalidArgumentException {
    _log.logVerbose("endDelta " + storedName + ", " + buf.length);
    return _tm.endDelta(storedName, buf);
  }

  public void partialEnd(String storedName) throws RemoteException, FileServerException, InvalidArgumentException {
    _log.logVerbose("partialEnd " + storedName);
    _tm.partialEnd(storedName);
  }

  public void cleanUpDelta() throws RemoteException, FileServerException, InvalidArgumentException {
    _log.logVerbose("cleanUpDelta");
    _tm.cleanUpDelta();
  }

  //FIXME must be a more sensible way of doing this
  public void setDebugPW(PrintWriter pw) {
    // Replaces the writer handed to each new DeltaClient; null turns its debug output off.
    _debugPW = pw;
  }

  //FIXME must be a more sensible way of doing this
  public void setLocalPathsMap(Map map) {
    // Keys are definition tree nodes and values the local files to read; backup2() replaces the
    // map when a shadow copy is set up.
    _localPathsMap = map;
  }

  /**
   * Finds an old-catalogue file by bare name through an index built on first use. When several
   * files share a name, the one visited last during the build is returned.
   */
  private CatalogueTreeNode findFile(String name) {

    if (name == null) {
      return null;
    } else {
      if (_oldCatHashesMap == null) {
        _oldCatHashesMap = new HashMap();
        buildHashesMap(_oldCat.getTree());
      }
      return (CatalogueTreeNode) _oldCatHashesMap.get(name);
    }
  } // findFile()

  /**
   * Only file nodes are indexed, but the walk goes through every node, so files in nested folders
   * are found.
   */
  private void buildHashesMap(CatalogueTreeNode ctn) {

    if (ctn.isFile()) {
      _oldCatHashesMap.put(ctn.getName(), ctn);
    }
    CatalogueTreeNode[] ctna = ctn.getChildren();
    for (int i = 0; i < ctna.length; i++) {
      buildHashesMap(ctna[i]);
    }
  } // buildHashesMap()

  /**
   * Carries a path's previous version into the new catalogue when it could not be backed up. This
   * happens only with the old-file-on-fail setting on, with the path not already in _newCat, and
   * with the path present in the old catalogue.
   */
  private void addOldFile(File backupFile) throws InvalidArgumentException {
    _log.logVerbose("addOldFile " + backupFile);
    _log.logVerbose("_newCat.findFile(backupFile) " + _newCat.findFile(backupFile));
    _log.logVerbose("_oldCat.findFile(backupFile) " + _oldCat.findFile(backupFile));
    if (_clientEnv.getOldFileOnFail() && _newCat.findFile(backupFile) == null) {
      CatalogueTreeNode ctnOld = _oldCat.findFile(backupFile);
      if (ctnOld != null) {
        addOldFile(ctnOld);
      }
    }
  }

  /** A link or backed-up folder has no blocks, so a copy's marker is set again from its source. */
  private static void copyMarker(CatalogueTreeNode source, CatalogueTreeNode copy) {
    if (source.isLink()) {
      copy.setLink();
    } else if (source.isBackedUpDir()) {
      copy.setDir();
    }
  }

  /**
   * Copies the old node and its whole subtree into _newCat, marking each copy old. Only file nodes
   * are counted in _oldFiles, so a folder of 3 old files adds 3.
   */
  private void addOldFile(CatalogueTreeNode ctnOld) throws InvalidArgumentException {

    CatalogueTreeNode ctn = _newCat.addFile(ctnOld.getFile(), ctnOld.isSelected(), ctnOld.getModifiedDate(), null, ctnOld.getAttributes(), ctnOld.getFileBlocks());
    copyMarker(ctnOld, ctn);
    CatalogueTreeNode resourceNode = ctnOld.getResource();
    if (resourceNode != null) {
      ctn.setResourceCopy(resourceNode);
    }
    ctn.setOld(true);
    if (ctn.isFile()) {
      _oldFiles++;
    }
    CatalogueTreeNode[] ctnA = ctnOld.getChildren();
    for (int i = 0; i < ctnA.length; i++) {
      addOldFile(ctnA[i]);
    }
  } // End addOldFile().

  /**
   * Uploads a partial catalogue at most once per period, and only when auto upload is on; any
   * failure is printed and logged so the upload in progress continues.
   */
  public void checkUploadPartialCatalogue() {

    if (_autoUploadPartialCats) {
      if (System.currentTimeMillis() > _partialCatUploadTime + _partialCatUploadPeriod) {
        try {
          uploadPartialCatalogue();
        } catch (Throwable t) {
          t.printStackTrace();

          _log.logInfo("Backup: Throwable during uploadPartialCatalogue() " + t);

        }
      }
    }
  }

  /**
   * Each upload doubles the wait before the next, up to the client maximum; for example a 60 s
   * start gives 120, 240 and 480 s, then stays at the cap. The stored partial catalogue is merged
   * with _newCat, stored as partial and becomes the new _storedPartialCat, so _newCat's partial
   * block records are cleared once they are held there.
   */
  private void uploadPartialCatalogue() throws InvalidArgumentException, BackupManagerException {

    _partialCatUploadTime = System.currentTimeMillis();
    _partialCatUploadPeriod *= 2;
    if (_partialCatUploadPeriod > _clientEnv.getMaxPartialCatUploadPeriod()) {
      _partialCatUploadPeriod = _clientEnv.getMaxPartialCatUploadPeriod();
    }
    // Merge partial block information into a temporary catalogue, and put on the server with
    // partial flag set.
    Catalogue mergedCat = mergeCatalogues(_storedPartialCat, _newCat);
    mergedCat.setPartial(true);
    _tm.putCat(mergedCat);
    _storedPartialCat = mergedCat;
    _newCat.clearPartialBlocks();
    // The timer restarts after the upload completes, so a slow upload does not trigger the next
    // one at once.
    _partialCatUploadTime = System.currentTimeMillis();
  }

  // Concatenates any interrupted delta temps recorded in the stored and local
  // partial catalogues, records them as partial blocks and uploads the partial catalogue.
  private void concatenatePartialDelta() {

    // Works out which interrupted deltas, from the stored and local partial catalogues, still need
    // their server temps joined, then records each joined result and uploads the partial
    // catalogue. Failures are printed, logged and swallowed.
    try {
      String storedPartialCatDeltaLocalName = _storedPartialCat.getDeltaLocalName();
      String storedPartialCatDeltaTemp1 = _storedPartialCat.getDeltaTemp1();
      String storedPartialCatDeltaTemp2 = _storedPartialCat.getDeltaTemp2();
      String localPartialCatDeltaLocalName = _localPartialCat.getDeltaLocalName();
      String localPartialCatDeltaTemp1 = _localPartialCat.getDeltaTemp1();
      String localPartialCatDeltaTemp2 = _localPartialCat.getDeltaTemp2();

      // A delta is only usable when both temp IDs are present; otherwise its file name is ignored.
      if ((storedPartialCatDeltaTemp1 == null) || (storedPartialCatDeltaTemp2 == null)) {
        storedPartialCatDeltaLocalName = null;
      }
      if ((localPartialCatDeltaTemp1 == null) || (localPartialCatDeltaTemp2 == null)) {
        localPartialCatDeltaLocalName = null;
      }
      // When both catalogues name the same file, only the local one is joined.
      if ((storedPartialCatDeltaLocalName != null) && (localPartialCatDeltaLocalName != null)
          && (storedPartialCatDeltaLocalName.equals(localPartialCatDeltaLocalName))) {
        storedPartialCatDeltaLocalName = null;
      }
      // The stored delta is dropped when the local partial catalogue already has any entry,
      // partial block or block list for that file.
      if ((storedPartialCatDeltaLocalName != null) && ((_localPartialCat.findFile(new File(storedPartialCatDeltaLocalName)) != null) || (_localPartialCat.getPartialBlockStoredName(storedPartialCatDeltaLocalName) != null) || (_localPartialCat.getPartialFileBlocks(storedPartialCatDeltaLocalName) != null))) {
        storedPartialCatDeltaLocalName = null;
      }

      if ((storedPartialCatDeltaLocalName != null) || (localPartialCatDeltaLocalName != null)) {
        if (storedPartialCatDeltaLocalName != null) {
          concatenatePartialDelta(storedPartialCatDeltaLocalName, storedPartialCatDeltaTemp1, storedPartialCatDeltaTemp2);
        }
        if (localPartialCatDeltaLocalName != null) {
          concatenatePartialDelta(localPartialCatDeltaLocalName, localPartialCatDeltaTemp1, localPartialCatDeltaTemp2);
        }
        uploadPartialCatalogue();
      }
    } catch (Throwable t) {
      t.printStackTrace();

      _log.logInfo("Backup: Throwable during concatenatePartialDelta() " + t);

    }
  }

  /**
   * Asks the server to join the two delta temps into a new stored file, described with the local
   * file's current date and length, and records it as the file's partial block in _newCat.
   * uploadPartialCatalogue then moves it into _storedPartialCat, where blockedFileBackup picks it
   * up as a delta base.
   */
  private void concatenatePartialDelta(String deltaLocalName, String deltaTemp1, String deltaTemp2) throws RemoteException, FileServerException, InvalidArgumentException {

    _log.logDiag("Backup: concatenatePartialDelta '" + deltaLocalName + "', " + deltaTemp1 + ", " + deltaTemp2);

    File file = new File(deltaLocalName);
    String storedName = _tm.getName();
    StoredFile storedFile = new StoredFile(file,
                                           new Date(file.lastModified()),
                                           file.length(),
                                           storedName,
                                           _backupDef,
                                           null);
    _tm.concatDeltaTemps(deltaTemp1, deltaTemp2, storedFile);
    _newCat.addPartialBlock(deltaLocalName, storedName);
  }

  /**
   * From now on backup2() keeps this length instead of asking the server.
   */
  public void setDefaultBlockLength(long l) {
    _defaultBlockLength = l;
    _blockLengthOverride = true;
  }

  public long getDefaultBlockLength() {
    return _defaultBlockLength;
  }

  /**
   * Takes effect at the next createTempFile, and only when positive and smaller than the real
   * usable space.
   */
  public void setUsableTempFileSpace(long l) {
    _usableSpaceOverride = l;
  }
  // Reg exception to enable testing of different "BackupManagerException" behaviour eg testing a resource file hashing failure
  public void testThrowExceptionOnFileBackup(String fileName, BackupManagerException ex ) {
    // Arms the test hooks in blockedFileBackup and in the locked-file copy step for one named
    // file; a null exception makes blockedFileBackup throw a plain BackupManagerException.
    _testException = true;
    _testExceptionOnFile = fileName;
    _testExceptionType = ex;
  }

// Fields.
  private ClientEnvironment _clientEnv;
  /**
   * Package-visible and also used by the anonymous debug Writer built in the constructor.
   */
  ClientLog _log;
  private BackupDefinition _backupDefinition;
  private String _user;
  private String _backupDef;
  private String _pass;
  // names used in log and reports...
  private String _receptionistName;

  /**
   * The last successful catalogue from the server, used as the main source of matching blocks.
   */
  private Catalogue _oldCat;
  /**
   * The name index built by findFile(String) on first use.
   */
  private Map _oldCatHashesMap;
  /**
   * The partial catalogue from the server, replaced each time uploadPartialCatalogue stores a new
   * one.
   */
  private Catalogue _storedPartialCat;
  /**
   * Kept across attempts in one backup() call; it gathers each failed attempt's catalogue for
   * block matching.
   */
  private Catalogue _localPartialCat;
  /**
   * The catalogue built by the current attempt and stored by putCat.
   */
  private Catalogue _newCat;

  private boolean _interactive;

  private TransferManager _tm;

  private String _currentFile;
  private int _currentFileStatus;
  /**
   * Per-file state set by blockedFileBackup and read by backupFile to update the upload counters.
   */
  private boolean _fileUploaded;
  private long _fileBytesDone;
  private long _fileBytesTotal;

  /**
   * Progress within the current block, added to _fileBytesDone when reporting.
   */
  private long _blockBytesDone;
  private long _bytesHashed;
  private long _bytesUploaded;

  private int _filesHashed;
  private int _filesUploaded;
  private int _directoriesBackedUp;
  private int _fileBlocksMatched;
  private int _fileBlocksDelta;
  private int _fileBlocksUploaded;

  /**
   * Counter snapshots taken before a file's first attempt and restored before each retry.
   */
  private long _tempBytesHashed;
  private int _tempFilesHashed;

  private BackupProgressMeter _bpm = null;

  // _digest is used to set up an InputStream from a File.
  // It should only be used for this purpose.
  private MessageDigest _digest;
  /**
   * The hash and byte count from the last full or delta upload, compared with the values from the
   * read step.
   */
  private byte[] _digestHash;
  private long _uploadLength;
  // _backupFileName is set in blockedFileBackup().
  // It is used only to ensure that the catalogue
  // is updated properly as file blocks are added.
  private String _backupFileName;
  // tempFile is a temporary file used during backup.
  private File _tempFile;

  private long _defaultBlockLength;
  private boolean _blockLengthOverride; // Is set when _defaultBlockLength has been overridden in an upload test
  /**
   * The configured maximum block length after halving to fit the temp directory's free space.
   */
  private long _maxBlockLength;
  /**
   * Zero or negative means no override.
   */
  private long _usableSpaceOverride;

  /**
   * Parallel lists: the entry at index i in _filesFailedReasons explains the one at index i in
   * _filesFailed.
   */
  private Vector _filesFailed;
  private Vector _filesFailedReasons;
  private int _oldFiles;

  /**
   * The file and reason set by the upload path when an IOException ends a block, used when
   * backupFile gives up on that file.
   */
  private File _tempFileFailed;
  private String _tempFileFailedReason;

  /**
   * Set only by updateProgress() on a partial-backup reply; backup() checks it after a successful
   * attempt.
   */
  private boolean _partial = false;
  /**
   * Kept across attempts so backup2() can tell when its catalogue is already stored.
   */
  private String _catName;
  private boolean _doneReport = false;
  private PrintWriter _debugPW;
  private String _failureLogMessage;
  private Map _localPathsMap;
  private boolean _autoUploadPartialCats;
  /**
   * When the last partial catalogue upload happened and how long to wait before the next one.
   */
  private long _partialCatUploadTime;
  private long _partialCatUploadPeriod;

  /**
   * Formats the backup date at the top of the emailed report.
   */
  private static final DateFormat _backupDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  // To enable testing of failing backups (Exceptions) ...
  private boolean _testException = false;
  private BackupManagerException _testExceptionType = null;
  private String _testExceptionOnFile = null;   // Switch on _testException *only* if we're backing up this named file.

  /**
   * Status codes passed to the progress meter as the current file status.
   */
  public static final int ERROR = -1;
  public static final int NONE = 0;
  public static final int HASHING = 1;
  public static final int UPLOADING = 2;
  public static final int UNCHANGED = 3;
  public static final int CHANGED = 4;
  public static final int NEW = 5;
  public static final int RESUMED = 6;
  public static final int FAILED = 7;
  public static final int DELTA_BLOCK = 8;

  /**
   * Shared managers for reading virtual files; the Exchange manager's reference path also decides
   * which branch backupFile takes.
   */
  private VirtualBackupFileManager virtualBackupFileManager = VirtualBackupFileManager.getInstance();
  private ExchangeBrickLevelManager exchangeBrickLevelManager = ExchangeBrickLevelManager.getInstance();

} // class BackupManager
