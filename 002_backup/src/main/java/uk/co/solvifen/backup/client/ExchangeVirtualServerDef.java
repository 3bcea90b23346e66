/*
 * Exposes Exchange instances as a VirtualServerDef. getNodes lists the instances on a server as
 * children of a single root node, and getInputStream and getOutputStream open Exchange streams for
 * a VirtualBackupFile.
 */
package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.solvifen.backup.client.io.ExchangeVirtualEnum;
import uk.co.solvifen.backup.client.io.ExchangeVirtualFileInputStream;
import uk.co.solvifen.backup.client.io.ExchangeVirtualFileOutputStream;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;

public class ExchangeVirtualServerDef extends VirtualServerDef {


    public static String SERVER_KEY="ZXServers";

    public InputStream getInputStream(VirtualBackupFile virtualFile) throws IOException {
        try {
            return new ExchangeVirtualFileInputStream(virtualFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Any construction failure is printed and rethrown with only its message.
            throw new IOException(e.getMessage());
        }
    }

    public OutputStream getOutputStream(VirtualBackupFile virtualFile) throws IOException {
        try {
            return new ExchangeVirtualFileOutputStream(virtualFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }


    public VirtualFileTreeNode getNodes(String server) throws IOException {
        VirtualFileTreeNode root=new VirtualFileTreeNode(null,"nodeDefs");
        ExchangeVirtualEnum vE=new ExchangeVirtualEnum();
        // The root is named "nodeDefs" and gets one child per instance name, added in the order
        // the enumerator returns them. An empty array yields a root with no children.
        String[] names=vE.getInstances(server);
        for (int cntr=0;cntr<names.length;cntr++) {
            root.addChild(new VirtualFileTreeNode(names[cntr]));
        }
        return root;

    }

    /**
     * Must return a unique string representing the combination
     * of settings from this class
     */
    public String getRef() {
        // Returns the current value of the non-final static SERVER_KEY.
        return SERVER_KEY;
    }

}
