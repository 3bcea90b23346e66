package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/** Associates a filename filter with a descriptive label/name.  The filter can include
 *  multiple extensions and can specify either files to match or files to exclude.
 *  Note that the filter operates solely based on file extension.
 *  <P>
 *  FileFilters can be in one of two states: 1) limited to files with the specified extensions, or 2) limited to
 *  files without the specified extensions.  This is regulated by the "includeFilteredFiles" member.
 *  When includeFilteredFiles is true, then the first condition applies; when false, the second condition applies.
 *  <P>
 *  This class provides a limited amount of persistence for a FileFilter state.  The state is persisted
 *  in a simple formatted String, which can be generated with getFormattedFilterString().  To restore from a
 *  formatted String, call the static method createFilterFromFormattedStr(String).  Note that only the
 *  label (description) and list of extensions is reflected in the String.  The "includeFilteredFiles"
 *  member is not.
 */
public class BackupFilter implements FilenameFilter, Serializable
{
    private static final long serialVersionUID = -1566923197810355678L;
    private boolean _includeFilteredFiles = true;
    private HashSet _extensions = new HashSet(); // String
    private String _description = "";
    
    public static final String OFFICE_FILE_FILTER_DESCRIPTION = "MS Office documents";
    public static final String PICTURE_FILE_FILTER_DESCRIPTION = "Picture files";
    public static final String AUDIO_FILE_FILTER_DESCRIPTION = "Audio files";
    
    /**
     * Each default must use the "[description (ext; ext)]" layout that the private String
     * constructor parses. A default that fails to parse leaves a null slot in getDefaultFilters().
     */
    private static final String[] _defaultFilterStrArray = {"[" + OFFICE_FILE_FILTER_DESCRIPTION + " " + "(*.doc; *.xls; *.ppt)" + "]",
                                "[" + PICTURE_FILE_FILTER_DESCRIPTION + " " + "(*.jpg; *.jpeg; *.gif; *.bmp; *.png; *.tif; *.tiff)" + "]",
                                "[" + AUDIO_FILE_FILTER_DESCRIPTION + " " + "(*.mp3; *.mpa; *.wav; *.wma; *.aac; *.aif)" + "]" };

    // Creates and returns a BackupFilter from a saved state.
    public static BackupFilter createFilterFromFormattedStr(String str)
        throws BackupFilterFormatException
    {
        return new BackupFilter(str);
    }
    
    public static BackupFilter[] getDefaultFilters()
    {
        // The result always has one slot per default string. A slot whose string fails to parse
        // stays null, so callers must allow for null entries.
        BackupFilter[] newFilters = new BackupFilter[_defaultFilterStrArray.length];
        for(int i=0; i<_defaultFilterStrArray.length; i++)
        {
            try
            {
                BackupFilter newFilter = new BackupFilter(_defaultFilterStrArray[i]);
                newFilters[i] = newFilter;
            }
            catch(BackupFilterFormatException ex)
            {
                //It's a little naughty, but we shouldn't get this error with the default filters, and we don't have much choice
                System.out.println("Error with default file filter format: " + _defaultFilterStrArray[i]);
            }
        }
        
        return newFilters;
    }
    
    public static String[] getDefaultFiltersAsString()
    {
        String[] sa = new String[_defaultFilterStrArray.length];
        // Returns a copy, so callers cannot alter the shared default array.
        System.arraycopy(_defaultFilterStrArray, 0, sa, 0, _defaultFilterStrArray.length);
        return sa;
    }
    
    /** Constructs and initializes an empty FileFilter.
     */
    public BackupFilter() {}
    
    /** Constructs a FileFilter as a copy of another FileFilter.
     */
    public BackupFilter(BackupFilter filter) {
        this();
        setDescription(filter._description);
        setIncludeFilteredFiles(filter._includeFilteredFiles);
        _extensions.addAll(filter._extensions);
    }
    
    /** Private constructor used to restore from persistent filter string.
     */
    private BackupFilter(String formattedFilterText)
        throws BackupFilterFormatException
    {
        // The description is the trimmed text between the first '[' and the first '('. Extensions
        // lie between that '(' and the next ')' and are split on ';'. For example, "[Audio files
        // (*.mp3; *.WAV)]" gives "Audio files" with ".mp3" and ".wav". The include flag keeps its
        // default of true.
        int iBegin = formattedFilterText.indexOf('[');
        int iBracket = formattedFilterText.indexOf('(');
        int iClose = formattedFilterText.indexOf(')', iBracket);
        if((iBegin < 0) || iBracket < iBegin || iClose < iBracket){
            throw new BackupFilterFormatException("Invalid filter format: " + formattedFilterText);
        }
        
        _description = formattedFilterText.substring(iBegin+1, iBracket).trim();
        
        String subStr = formattedFilterText.substring(iBracket+1, iClose).trim();
        StringTokenizer tok = new StringTokenizer(subStr, ";");
        while(tok.hasMoreElements())
        {
            // Blank tokens fail formatSuffix and are skipped, so "(*.a;;*.b)" yields two
            // extensions.
            addFilterExtension((String)tok.nextElement());
        }
    }
    
    /** Return true if this FileFilter is limited to files with extensions indicated
     *  by the "extensions" member; return false if this FileFilter is limited to files
     *  without the specified extensions.
     */
    public boolean isIncludeFilteredFiles() 
    {
        return _includeFilteredFiles;
    }
     
    /** Sets this FileFilter to be limited to files with the specified extensions.
     *  Pass "false" to make this FileFilter limited to files without the specified extensions.
     */
    public void setIncludeFilteredFiles(boolean includeFilteredFiles)
    {
        _includeFilteredFiles = includeFilteredFiles;
    }
    
    /** Returns the label/name that is associated with this FileFilter. */
    public String getDescription()
    {
        return _description;
    }
    
    /** Sets the descriptive label/name for this FileFilter. */
    public void setDescription(String description)
    {
        _description = description.trim();
    }

    /** Determines whether a named file is acceptable within the FileFilter's current state. */
    public boolean accept(File dir, String name) 
    {
        boolean result = true;
        // A directory is always accepted in either mode, so this filter never rejects a directory.
        String pathname = dir.getPath() + File.separator + name;
        if(!new File(pathname).isDirectory())
        {
            // The lowercased name matches when it ends in a stored extension: "Photo.Backup.JPG"
            // matches ".jpg" and "x.tar.gz" matches ".tar.gz".
            int i = name.lastIndexOf('.');
            if(i < 0)
            {
                //No suffix.  Only include if _includeFilteredFiles is false.
                if(_includeFilteredFiles)
                    result = false;
            }
            else
            {
                // Test if the suffix applies
                String lowerName = name.toLowerCase();
                boolean listed = false;
                for(Iterator it=_extensions.iterator(); !listed && it.hasNext();)
                    listed = lowerName.endsWith((String)it.next());
                // In include mode a listed suffix passes and an unlisted one fails. In exclude
                // mode it is the reverse.
                if (listed != _includeFilteredFiles)
                    result = false;
            }
        }
        return result;
    }
    
    /** Adds the specified extension to the set of included or excluded extensions for this
     *  FileFilter.
     *  @param extension A String representing the extension to add.  Cannot be null.
     *  @return True if the operation is successful; false if not.
     */
    public boolean addFilterExtension(String extension)
    {
        boolean result = false;
        try
        {
            // Returns false both for a blank extension and for one already present. A null
            // extension throws NullPointerException from trim().
            result = _extensions.add(formatSuffix(extension));
        }
        catch(BackupFilterFormatException ex){}
        return result;
    }
    
    /** Formats a candidate suffix into a constant format with which to store it in _extensions.
     *  @throws BackupFilterFormatException if a valid format cannot be obtained from
     *  <code>suffix</code>.
     */
    private String formatSuffix(String suffix) throws BackupFilterFormatException
    {
        // Normalises to lowercase, starting at the first dot, with a dot added if none. For
        // example, " *.JPG " becomes ".jpg", "mp3" becomes ".mp3" and "a.tar.gz" becomes
        // ".tar.gz".
        String str = suffix.trim();
        if(str.length() == 0)
        {
            throw new BackupFilterFormatException("empty suffix");
        }
        
        //Convert to lower case before checking for ".".
        str = str.toLowerCase();
        int iDot = str.indexOf('.');
        if(iDot < 0)
        {
            //No "." found at all.  Just add ".".
            str = "." + str;
        }
        else
        {
            //Take the substring starting at iDot.
            str = str.substring(iDot);
        }
        
        return str;
    }
    
    /** Removes an extension from this FileFilter.
     *  @param extension A String indicating the extension to remove.
     *  @return True is the operation is successful; false if not.
     */
    public boolean removeFilterExtension(String extension)
    {
        boolean result = false;
        try 
        {
            // The same normalisation as add, so removing "JPG" removes ".jpg".
            result = _extensions.remove(formatSuffix(extension));
        } 
        catch(BackupFilterFormatException ex) {}
        return result;
    }
    
    /** Returns a String representation of this FileFilter suitable for saving and restoring,
     *  including the filter's description (label) and a list of extensions.
     */
    public String getFormattedFilterString()
    {
        // The include flag is not written, so a restored filter is always in include mode.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(_description);
        sb.append(" (" + getExtensionsAsString() + ")");
        sb.append("]");
        return sb.toString();
    }
    
    /** Returns a String representation of the extensions (in a format suitable for a File filter) that 
     *  are associated with this FileFilter.
     */
    public String getExtensionsAsString()
    {
        StringBuffer sb = new StringBuffer();
        // HashSet order is unspecified, so the extension order in this string can vary. Compare
        // filters with equals(), not by their strings.
        for(Iterator i=_extensions.iterator(); i.hasNext(); )
        {
            sb.append("*");
            sb.append((String)i.next());
            if(i.hasNext()) sb.append("; ");
        }
        return sb.toString();
    }
    
    /** Returns a String representation of this FileFilter that is suitable for displaying
     *  in a GUI element.
     *  <P>
     *  NOTE: If a GUI element is closely linked to the filters, you may need to
     *  overload this class to make it easy to map the String to the actual BackupFilter.
     */
    public String toString()
    {
        //Displayable String is essentially the label (description) of the filter
        return(_description);
    }
    
    /** Returns true if two FileFilters have the same description, extensions and include state.
     */
    public boolean equals(Object o)
    {
        // Overridden in conjunction with hashCode()
        if (!(o instanceof BackupFilter))
            return false;
        BackupFilter that = (BackupFilter)o;
        // Descriptions are compared case-sensitively, after the trim done on set.
        return(this._description.equals(that.getDescription()) &&
               this._extensions.equals(that._extensions) &&
               this.isIncludeFilteredFiles() == that.isIncludeFilteredFiles());
    }
    
    /** Returns a compound hash code based on the internal Strings of the FileFilter.
     */
    public int hashCode()
    {
        // Overridden in conjunction with equals()
        int hash =  _description.hashCode()
             + new Boolean(_includeFilteredFiles).hashCode();
        // Summing element hashes ignores set order, keeping hashCode consistent with equals on the
        // extension set.
        for (Iterator i=_extensions.iterator(); i.hasNext();)
            hash += ((String)i.next()).hashCode();
        return hash;
    }
    
    /** Returns true if another BackupFilter contains the same extensions as this one.
     */
    public boolean equivalent(BackupFilter filter)
    {
        //Check if at least they're the same extensions
        return this._extensions.equals(filter._extensions);
    }
    
    /** Returns an array of the extensions associated with this FileFilter.
     */
    public String[] getExtensionsAsArray()
    {
        return (String[])_extensions.toArray(new String[_extensions.size()]);
    }
    
    /**
     * Splits a concatenation of formatted filter strings after each ']'. For example, "[A (*.a)][B
     * (*.b)]" gives two strings. Text after the last ']' is dropped, and empty input gives an
     * empty array.
     */
    public static String[] splitSavedFilterListStr(String savedFileFilterList)
    {
        Vector fileFilterStrVector = new Vector();
        int iStart = 0;
        while(iStart < savedFileFilterList.length())
        {
            int iEnd = savedFileFilterList.indexOf(']', iStart);
            // Pushing iStart past the end ends the loop when no ']' remains.
            if(iEnd < 0) iStart = savedFileFilterList.length()+1; //Break out of the loop
            else
            {
                fileFilterStrVector.add(savedFileFilterList.substring(iStart, iEnd+1));
                iStart = iEnd+1;
            }
        }
        return (String[])fileFilterStrVector.toArray(new String[fileFilterStrVector.size()]);
    }
    
    /**
     * Joins with no separator, which is the form splitSavedFilterListStr expects.
     */
    public static String savedFilterListStringArrayAsString(String[] strArray)
    {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<strArray.length; i++)
        {
            buf.append(strArray[i]);
        }
        return buf.toString();
    }
    
    /** Creates a new BackupFilter containing the extensions of two existing BackupFilters.  The
     *  two filters must have the same _includeFilteredFiles member; otherwise a BackupFilterFormatException
     *  is thrown.  The output BackupFilter has no description and acts as a temporary BackupFilter to
     *  perform the FileFilter matching.
     */
    public static BackupFilter add(BackupFilter filter1, BackupFilter filter2)
        throws BackupFilterFormatException
    {
        // The result has an empty description. Mixing an include filter with an exclude filter is
        // refused.
        if(filter1._includeFilteredFiles != filter2._includeFilteredFiles)
        {
            throw new BackupFilterFormatException("Adding an include file filter to an exclude file filter is not permitted");
        }
        
        BackupFilter outputFilter = new BackupFilter();
        outputFilter.setIncludeFilteredFiles(filter1._includeFilteredFiles);
        outputFilter._extensions.addAll(filter1._extensions);
        outputFilter._extensions.addAll(filter2._extensions);
        
        return outputFilter;
    }
    
    public static boolean doFiltersClash(BackupFilter f1, BackupFilter f2)
    {
        // A clash exists only between an include filter and an exclude filter that share at least
        // one extension. Filters in the same mode never clash.
        if(f1.isIncludeFilteredFiles() == f2.isIncludeFilteredFiles()) return false;
        
        boolean foundMatch = false;
        String[] s1 = f1.getExtensionsAsArray();
        for(int i=0; i<s1.length; i++)
        {
            if(f2._extensions.contains(s1[i]))
            {
                foundMatch = true;
                break;
            }
        }
       
        return foundMatch;
    }
}
