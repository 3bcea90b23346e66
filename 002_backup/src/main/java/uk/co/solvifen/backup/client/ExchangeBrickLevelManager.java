/*
 * Gives access to Exchange mailboxes for brick-level backup through one shared instance. getUsers
 * and getUserFolders list mailboxes and their folders through ExchangeMailboxVirtualEnum, always
 * passing an empty server string. getIStream and getOStream wrap mailbox streams for a
 * VirtualBackupFile in buffered streams. If a folder listing fails, the user's mailbox permission
 * is granted through an Exchange PowerShell process and the listing is tried once more.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import uk.co.solvifen.backup.client.io.ExchangeMailboxInputStream;
import uk.co.solvifen.backup.client.io.ExchangeMailboxOutputStream;
import uk.co.solvifen.backup.client.io.ExchangeMailboxVirtualEnum;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;

public class ExchangeBrickLevelManager {

    protected String label="Exchange Mailboxes";

    protected String serverName;
    protected HashSet filePaths = new HashSet();

    //the variables to be populated by a specific implementation
    //of the os listener
    protected Class inputStreamClass;
    protected Class outputStreamClass;

    /**
     * Created eagerly when the class loads, so the null check in getInstance only matters if this
     * field is later cleared.
     */
    private static ExchangeBrickLevelManager instance = new ExchangeBrickLevelManager();

    public static ExchangeBrickLevelManager getInstance() {
        if (instance==null) instance = new ExchangeBrickLevelManager();
        return instance;
    }

    public String getLabel() {
        // Falls back to getRef, which is SERVER_KEY, only when the label was set to null; toString
        // returns the raw label, which may be null.
        if (label==null) return getRef();
        return label;
    }

    public void setLabel(String message) {
       this.label=message;
    }



    public void setServer(String server) {
        this.serverName=server;
    }

    public String getServer() {
        return this.serverName;
    }

    public String toString() {
        return this.label;
    }

    public static String SERVER_KEY="ZXServers_BrickLevel";

    public String[] getUsers() throws IOException {
      ExchangeMailboxVirtualEnum vEnum=new ExchangeMailboxVirtualEnum();
      // The empty string is passed as the server, so the value stored by setServer plays no part
      // in the listing.
      return vEnum.getUsers("");


    }

    public BufferedInputStream getIStream(VirtualBackupFile virtualFile) throws IOException {
        System.out.println("Calling ExchangeBrickLevelManager getIStream virtualFile="+virtualFile.getPath());
        // The read buffer is 131072 bytes (65536*2). The write side uses BufferedOutputStream's
        // default size.
        return new BufferedInputStream(getInputStream(virtualFile),65536*2);
    }

    public BufferedOutputStream getOStream(VirtualBackupFile virtualFile) throws IOException {
        System.out.println("Calling ExchangeBrickLevelManager getOStream");
        return new BufferedOutputStream(getOutputStream(virtualFile));
    }


    private InputStream getInputStream(VirtualBackupFile virtualFile) throws IOException {
        try {
            return new ExchangeMailboxInputStream(virtualFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while constructing the stream is printed and rethrown with only its
            // message, so the original exception type and cause are lost.
            throw new IOException(e.getMessage());
        }

    }


    private OutputStream getOutputStream(VirtualBackupFile virtualFile) throws IOException {
        try {
            return new ExchangeMailboxOutputStream(virtualFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

    }


    public String[] getUserFolders(String user) throws IOException {
      ExchangeMailboxVirtualEnum vEnum=new ExchangeMailboxVirtualEnum();
      String[] folders;
      try {
        // On a first IOException, permission is requested and the listing is repeated. A failed
        // permission grant is ignored, and a second listing failure goes to the caller.
        folders=vEnum.getFolders("", user);
      } catch (IOException e) {
        // Attempt to add mailbox permission
        try {
          addMailboxPermission(user);
        } catch (IOException e1) {
        }
        // Now try again
        folders=vEnum.getFolders("", user);
      }
      return folders;
    }


    private static void addMailboxPermission(String user) throws IOException {
      // Grants 'Domain Admins' full access to the given mailbox via the Exchange PowerShell

      String exShell="C:\\Program Files\\Microsoft\\Exchange Server\\Bin\\ExShell.psc1";
      // The V14 path is used whenever the first path is missing, without checking that it exists.
      if (!(new File(exShell)).exists()) exShell="C:\\Program Files\\Microsoft\\Exchange Server\\V14\\Bin\\ExShell.psc1";

      // the name is passed through the environment, so no command line or script parser reads it
      String cmdToRun=
        "Add-MailboxPermission -Identity $env:BACKUP_MAILBOX_IDENTITY -User 'Domain Admins' -AccessRights 'FullAccess'";

      // cmd runs PowerShell from %windir%\Sysnative, loading the Exchange console file before
      // running the command.
      String[] cmdStr=new String[] {"cmd", "/c", "%windir%\\Sysnative\\WindowsPowerShell\\v1.0\\PowerShell.exe", "-PSConsoleFile", exShell, "-Command", cmdToRun};

      ProcessBuilder pb = new ProcessBuilder(cmdStr);
      // String.valueOf turns a null user into the text "null" rather than failing here.
      pb.environment().put("BACKUP_MAILBOX_IDENTITY", String.valueOf(user));
      Process proc = pb.start();
      // All three process streams are closed straight away, so any output from PowerShell is
      // discarded.
      proc.getOutputStream().close();  //dont need it
      proc.getInputStream().close();  //dont need it
      proc.getErrorStream().close();  //dont need it
      int exitVal;
      try {
        // Blocks until the process ends; an interrupt is reported as an IOException carrying only
        // its message.
        exitVal = proc.waitFor();
      } catch (InterruptedException e) {
        throw new IOException(e.getMessage());
      }

      if (exitVal!=0) {
        throw new IOException("Exchange PowerShell operation failed with code: "+exitVal);
      }
    }






    /**
     * Must return a unique string representing the combination
     * of settings from this class
     */
    public String getRef() {
        return SERVER_KEY;
    }

}
