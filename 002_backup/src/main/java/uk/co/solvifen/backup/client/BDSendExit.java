/*
 * Builds the client environment and asks the local backup daemon to exit, ignoring any failure.
 */
package uk.co.solvifen.backup.client;

public class BDSendExit
{
   public static void main(String[] args)
   {
      try
      {
         ClientEnvironment clientEnv = new ClientEnvironment();
         BackupDaemon.sendExit(clientEnv);
      }
      catch (Exception e) {}
   }
}
