/*
 * A virtual server def that reads files over HTTP GET from a fixed base address, using the third
 * component of the virtual path as the file name. It writes to the local file that the
 * VirtualBackupFile itself names. getNodes returns a fixed tree holding one store, and getRef
 * supplies SERVER_KEY as the def's key.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

import uk.co.solvifen.backup.client.io.VirtualBackupFile;

public class URLVirtualFileServerDef extends VirtualServerDef
{
    public static String SERVER_KEY = "ZXURLServer";

    public InputStream getInputStream(VirtualBackupFile file) throws IOException
    {
        // StringTokenizer drops empty tokens, so a leading separator is ignored. For a path like
        // ZXURLServer/store/backuptest.txt, the first two tokens are skipped and backuptest.txt is
        // fetched; a path with fewer than three components throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(file.getPath(), File.separator);
        
        st.nextToken();
        st.nextToken();
        String fileName= st.nextToken();
        return getIS("http://files.example/" +fileName);
    }
    
    public OutputStream getOutputStream(VirtualBackupFile file) throws IOException
    {
        return new FileOutputStream(file);
    }
    
    public VirtualFileTreeNode getNodes(String root) throws IOException
    {
    
        // The root has no parent and is named nodeDefs, which is the name getAllChildrenNames
        // leaves out; the root argument is not used.
        VirtualFileTreeNode nodes = new VirtualFileTreeNode(null, "nodeDefs");
        
        //only a single fixed store is returned
        String[] stores = {"backuptest.txt"};
        
        for(int i=0; i<stores.length; i++)
        {
            VirtualFileTreeNode vftn = new VirtualFileTreeNode(stores[i]);
            nodes.addChild(vftn);
        }
        
        return nodes;
    }
    
    /**
     * Throws an IOException, carrying the cause, when the URL or the connection fails.
     */
    private InputStream getIS(String urlToRead) throws IOException
    {
        HttpURLConnection conn = null;
        InputStream retval = null;
        try
        {
            URL url = new URL(urlToRead); 
            conn = getHttpURLConnection(url);
            retval = conn.getInputStream();      
        }
        catch(Exception e) 
        {
            // IOExceptions, including a malformed URL, pass through unchanged, and any other
            // failure is wrapped so callers only ever see IOException.
            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
        return retval;
    }
    
    public HttpURLConnection getHttpURLConnection(URL url) throws Exception
    {        
        HttpURLConnection conn = null;
        
        try
        {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
        }
        catch (Exception e) 
        {
            throw e;
        }
        return conn;
    }

    public String getRef()
    {
        return SERVER_KEY; 
    } 
}
