/*
 * Runs an external vshadow executable to take a persistent shadow copy of one configured Windows
 * volume, then maps selected file tree nodes onto paths inside that copy. The constructor picks
 * the executable from the OS version and leaves shadow creation to createShadow. createShadow has
 * the tool write a cmd script and reads the shadow device back from it; createLocalPathsMap
 * depends on that device, so it must run after createShadow. tidyUp reads the shadow set ID from
 * the same script, deletes the set and removes the file.
 */
package uk.co.solvifen.backup.client.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.FileTreeNode;

public class VolumeShadowManager {

    /**
     * Consulted only for the volume to shadow.
     */
    private ClientEnvironment _clientEnv;
    /**
     * Path of the chosen vshadow executable, used as the first argument of every command run.
     */
    private String _execStr;
    private String _volume;
    /**
     * Null until createShadow reads it from the script file.
     */
    private String _shadowDrive;
    /**
     * Per-client script that vshadow writes and getId parses; its presence is what tidyUp checks.
     */
    private File _shadowCmdFile;

    /**
     * Line prefixes in the vshadow script; getId returns the text after them.
     */
    private static final String SHADOW_SET_ID_PREFIX 	  = "SET SHADOW_SET_ID=";
    private static final String SHADOW_DEVICE_PREFIX 	  = "SET SHADOW_DEVICE_1=";



    public VolumeShadowManager(ClientEnvironment clientEnv, String clientName) throws VolumeShadowException {
        _clientEnv = clientEnv;

        // Any OS whose name does not start with "Windows" is rejected at the end of the
        // constructor.
        String os = System.getProperty("os.name");

        if (os.startsWith("Windows")) {
            String osVer = System.getProperty("os.version");
            String osArch = System.getProperty("os.arch");

            // "6.0" is tested before the broader "6" prefix, so Vista/2008 gets its own binaries
            // and any other 6.x version gets the R2 ones.
            if (osVer.startsWith("5.1")) {
                throw new VolumeShadowException("VSHADOW error: Persistent Shadow Copy not supported on Windows XP");
            } else if (osVer.startsWith("5.2")) {
                // can either be 32 or 64 bit version of Win 2003
                _execStr = tryExec64("vshadow\\vshadow-2008-x64",
                        "vshadow\\vshadow-2003-x86");
            } else if (osVer.startsWith("6.0")) {
                // can either be 32 or 64 bit version of Win Vista or 2008
                _execStr = tryExec64("vshadow\\vshadow-2008-x64",
                        "vshadow\\vshadow-2008-x86");
            } else if (osVer.startsWith("6")) {
                // can either be 32 or 64 bit version of Win 7 or 2008 R2
                _execStr = tryExec64("vshadow\\vshadow-2008-r2-x64",
                        "vshadow\\vshadow-2008-r2-x86");
            } else {
                throw new VolumeShadowException("VSHADOW error: Windows version not supported: version " +
                        osVer + " on " + osArch);
            }

            _volume = _clientEnv.getVolumeShadowVolume();
            // Relative path, so the file is created in the process's working directory.
            _shadowCmdFile = new File("shadow_"+clientName+".cmd");

        } else {
            throw new VolumeShadowException("VSHADOW error: Operating system not supported: " + os);
        }

    }


    /**
     * Picks the 64-bit binary when it can be launched and read to the end, and the 32-bit one when
     * any exception occurs; the exit code is ignored, so a binary that starts but fails still
     * counts as 64-bit.
     */
    private static String tryExec64(String x64Str, String x86Str){
        String rtn = x64Str;

        try {
            Process pr = new ProcessBuilder(x64Str).redirectErrorStream(true).start();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(pr.getInputStream()));

            //					 read the process output
            String line;

            // Stderr is merged into stdout, which is drained before waitFor so the child cannot
            // stall on a full pipe.
            while ((line = reader.readLine()) != null){
            }
            reader.close();

            pr.waitFor();

        } catch (Exception ex){
            rtn = x86Str;
        }

        return rtn;
    }

    /**
     * Does nothing if the script was never written.
     */
    public void tidyUp() throws VolumeShadowException {
        if (_shadowCmdFile.exists()) {
            deleteShadowSet(getId(SHADOW_SET_ID_PREFIX));
            try {
                _shadowCmdFile.delete();
            } catch (Throwable t) {}
        }
    }

    /**
     * Builds a map from each selected node on the volume to the matching File in the shadow copy.
     */
    public Map createLocalPathsMap(FileTreeNode selectedFileNode) {
        Map retMap = new HashMap();
        createLocalPathsMap(selectedFileNode, retMap);
        return retMap;
    }

    /**
     * Selected nodes are mapped without visiting their children; unselected nodes are only
     * recursed into, so a deselected subtree is skipped. Example: with _volume "C:" and
     * _shadowDrive "S", a selected node "C:\data\a.txt" maps to "S\data\a.txt". Selected nodes on
     * other volumes are left out.
     */
    private void createLocalPathsMap(FileTreeNode currentNode, Map backUpNodeMap) {
        File backupFile;

        if (currentNode.isSelected()) {
            if (currentNode.getPath().startsWith(_volume)) {
                backupFile = new File(_shadowDrive + (currentNode.getPath().substring(_volume.length())));
                backUpNodeMap.put(currentNode, backupFile);
            }

        } else {

            FileTreeNode[] leaves = currentNode.getChildren();
            for (int l=0; l<leaves.length; l++) {
                createLocalPathsMap(leaves[l], backUpNodeMap);
            }
        }
    }


    public void createShadow() throws VolumeShadowException {

        // -p asks for a persistent shadow and -script names the file to write the SET lines into.
        exec(new String[] {_execStr, "-p", "-script="+_shadowCmdFile, _volume});

        _shadowDrive = getId(SHADOW_DEVICE_PREFIX);

    }

    /**
     * Scans the whole script and keeps the last matching line, returning null if the prefix is
     * absent.
     */
    private String getId(String idPrefix) throws VolumeShadowException {
        String id = null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(_shadowCmdFile));
            String line;
            while ( (line = reader.readLine()) != null) {
                if (line.startsWith(idPrefix)) {
                    id = line.substring(idPrefix.length());
                }
            }
            reader.close();

        } catch (IOException e) {
            throw new VolumeShadowException(e.getMessage());
        }
        return id;
    }


    private void deleteShadowSet(String id) throws VolumeShadowException {
        exec(new String[] {_execStr, "-dx="+id});
    }


    /**
     * Runs a command, echoing its combined output to standard out, and throws if it cannot start,
     * is interrupted or exits non-zero.
     */
    private void exec(String[] exec) throws VolumeShadowException {
        Process process;
        try {
            process = new ProcessBuilder(exec).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new VolumeShadowException(e.getMessage());
        }

        BufferedReader readerStdIn = new BufferedReader(new InputStreamReader(
                process.getInputStream()));

        String line;
        try {
            // Stderr is merged into stdout, so reading stdout to its end drains both.
            while ((line = readerStdIn.readLine()) != null) {
                System.out.println(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                readerStdIn.close();
            } catch (IOException e) {}
        }

        int processResult;
        try {
            processResult = process.waitFor();
        } catch (InterruptedException e) {
            throw new VolumeShadowException(e.getMessage());
        }

        // Any non-zero exit code is treated as failure.
        if (processResult != 0) {
            throw new VolumeShadowException("VSHADOW error: VShadow exited with error code " +
                    processResult);
        }
    }

}
