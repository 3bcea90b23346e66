/*
 * Combines two BackupFilters of opposite include flags into one FilenameFilter. The constructor
 * rejects pairs that BackupFilter.doFiltersClash reports, and pairs whose flags match. It then
 * fixes both filters and a readable description. accept passes a name only when both filters pass
 * it.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

public final class IncludeExcludeBackupFilter implements FilenameFilter, Serializable 
{
	private static final long serialVersionUID = -4941936224211549956L;
	private final BackupFilter includeFilter;
	private final BackupFilter excludeFilter;
   private String description;
	public IncludeExcludeBackupFilter(BackupFilter includeFilter,
			BackupFilter excludeFilter) throws BackupFilterFormatException
	{
		if(BackupFilter.doFiltersClash(includeFilter, excludeFilter))
		{
			throw new BackupFilterFormatException(
					"Illegal constructor, file filter clash");
		}
		else if(includeFilter.isIncludeFilteredFiles() ==
			excludeFilter.isIncludeFilteredFiles())
		{
			// Filters with equal include flags belong merged through BackupFilter.add, so a pair
			// here always holds one including and one excluding filter.
			throw new BackupFilterFormatException(
				"Illegal constructor, \n" +
				"file filters with the same include flag set" +
				" should be added instead.\n" +
				"see BackupFilter.add()");
		}
		else
		{
			this.includeFilter = includeFilter;
			this.excludeFilter = excludeFilter;
         // Argument order is not checked against the flags, so includeFilter may be the excluding
         // one; each half of the description reads its own filter's flag.
         description = includeFilter.isIncludeFilteredFiles() ? 
            "Includes " : "Excludes ";
         description += includeFilter.getDescription();
         description += "; ";
         description += excludeFilter.isIncludeFilteredFiles() ? 
            "Includes " : "Excludes ";
         description += excludeFilter.getDescription();
		}
	}
   /**
    * Get human readable description of filter
    * @return the description
    */
   public String getDescription() {
      return description;
   }
	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File dir, String name) 
	{
		// Either filter can veto a name.
		return includeFilter.accept(dir, name)
		  && excludeFilter.accept(dir, name);
	}
}
