/*
 * Builds the client environment and sends an exit request to the backup monitor, silently ignoring
 * any failure.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.GUI.BackupMonitor;

public class BMSendExit
{
   public static void main(String[] args)
   {
      try
      {
         ClientEnvironment clientEnv = new ClientEnvironment();
         BackupMonitor.sendExit(clientEnv);
      }
      catch (Exception e) {}
   }
}
