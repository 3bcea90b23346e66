/*
 * Accepts names ending in .bud in any case, with at least one character before the extension.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FilenameFilter;

public class BudFilter implements FilenameFilter
{
	public BudFilter()
	{
		// this does nothing
	}

	public boolean accept(File dir, String filename)
	{
		return ((filename.length() > ".bud".length()) && filename.toLowerCase().endsWith(".bud"));
	}
}
