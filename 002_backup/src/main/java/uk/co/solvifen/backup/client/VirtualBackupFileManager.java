/*
 * Keeps one shared map from server key to VirtualServerDef. The map is restored by Java
 * serialization from vservers.ser in the working directory when the instance is built, and
 * saveVals writes it back. The first component of a virtual path selects the def, which then
 * supplies the input or output stream for that file. Construction registers a new Exchange def
 * each time, taking over the root tree of any stored Exchange def so its vserver list is kept
 * while its label is reset.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import uk.co.solvifen.backup.client.io.VirtualBackupFile;

public class VirtualBackupFileManager
{
    private String serversFile = "vservers.ser";
    /**
     * The instance is built during class initialization. An Error from the constructor propagates
     * on first use of the class, and later uses then fail with NoClassDefFoundError.
     */
    private static VirtualBackupFileManager instance = new VirtualBackupFileManager(); 
    private HashMap virtualServerDefs;
    
    private VirtualBackupFileManager()
    {
        try
        {
            loadVals();
        }
        catch(Exception e)
        {
            // loadVals already handles IOException, so this is reached by failures such as a
            // missing class or a file holding something other than a HashMap.
            throw new Error("Error loading virtual servers!!!");
        }
       VirtualServerDef vsd = new ExchangeVirtualServerDef();
       
        vsd.setLabel("Exchange Server Databases");

        if(!this.virtualServerDefs.containsKey(vsd.getRef()))
        {
            addVirtualServerDef(vsd);
        }
        else
        {
            vsd.setRoot(getVirtualServerDef(vsd.getRef()).getRoot());
            addVirtualServerDef(vsd);
        }
       
     }
   
    public static VirtualBackupFileManager getInstance()
    {
        if(instance == null)
            instance = new VirtualBackupFileManager();
        return instance;
    }
    
    public void saveVals() throws Exception
    {
        ObjectOutputStream out = null;
        try
        {
            File f = new File(serversFile);
            out =new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
            out.writeObject(virtualServerDefs);
            // Closing here flushes the buffered bytes before returning; the finally block still
            // closes the stream if writeObject fails.
            out.close();
        }
        finally
        {
            if(out!=null)
            {
                out.close();
            }
        }   
    }
    
    private void loadVals() throws Exception
    {
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try
        {
            File f = new File(serversFile);
            fis = new FileInputStream(f);
            in = new ObjectInputStream(new BufferedInputStream(fis));
            HashMap ret =(HashMap) in.readObject();
            in.close();
            this.virtualServerDefs =  ret;
        }
        catch(java.io.IOException e)
        {
            // Any IOException lands here, so a corrupt file is also replaced by an empty map, and
            // a later saveVals then overwrites it.
            System.out.println("virtualServers not found, creating new");
            virtualServerDefs = new HashMap();
        }
        finally
        {
            if(in!=null)
            {
                in.close();
            }
            else if(fis!=null)
            {
                fis.close();
            }
        }   
    }
    
    public BufferedInputStream getIStream(VirtualBackupFile virtualFile) throws IOException
    {
        InputStream in = null;
        
        System.out.println("Calling VirtualBackupFileManager getIStream" + " virtualFile=" +virtualFile.getPath());
        // A path whose first component has no registered def yields null here and a
        // NullPointerException on the next line; inVirtualServer tests the same key.
        VirtualServerDef vsd = getVirtualServerDef(getServerDefKey(virtualFile.getPath()));
        in = vsd.getInputStream(virtualFile);
        return new BufferedInputStream(in, 131072);
    }
    public BufferedOutputStream getOStream(VirtualBackupFile virtualFile) throws IOException
    {
        OutputStream out = null;
        
        System.out.println("Calling VirtualBackupFileManager getOStream");
        VirtualServerDef vsd = getVirtualServerDef(getServerDefKey(virtualFile.getPath()));
        out = vsd.getOutputStream(virtualFile);
        return new BufferedOutputStream(out);
    }
    
    
    public String getServerTypeLabel(String ref)
    {
        return ((VirtualServerDef)(this.virtualServerDefs.get(ref))).getLabel();
    }
    
    public boolean hasServer(String ref)
    {
        return this.virtualServerDefs.containsKey(ref);
    }
    
    
    public boolean inVirtualServer(String backupPath)
    {
        String key = getServerDefKey(backupPath);
        
        if(key == null)
            return false;
        
        return this.virtualServerDefs.containsKey(key);
    }
   
    /**
     * Returns the first separator-delimited component, so ZXURLServer/store/file gives
     * ZXURLServer. An empty path, or one made only of separators, gives null.
     */
    public String getServerDefKey(String path)
    
    {
        StringTokenizer st = new StringTokenizer(path, File.separator);
        String s1 = null;
        try{
            s1 = st.nextToken();
        }
        catch(Exception e)
        {
        }
        
       return s1;
    }
    
    private void addVirtualServerDef(VirtualServerDef vsd)
    {
        this.virtualServerDefs.put(vsd.getRef(), vsd);
    }
    
    public VirtualServerDef getVirtualServerDef(String key)
    {
        return (VirtualServerDef)this.virtualServerDefs.get(key);
    }

    /**
     * Returns the live map, so changes made through it are what saveVals writes.
     */
    public HashMap getVirtualServerDefs()
    {
        return this.virtualServerDefs;
    }
}
