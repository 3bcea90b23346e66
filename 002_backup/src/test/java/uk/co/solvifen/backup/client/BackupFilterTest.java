package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupFilterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A typed "*.tar.gz" takes x.tar.gz into an include filter and leaves it out of an exclude filter. */
	@Test
	public void multiDotExtensionMatches() throws Exception
	{
		tmp.newFile("x.tar.gz");
		BackupFilter filter = BackupFilter.createFilterFromFormattedStr("[Archives (*.tar.gz)]");
		assertEquals(1, tmp.getRoot().listFiles(filter).length);
		filter.setIncludeFilteredFiles(false);
		assertEquals(0, tmp.getRoot().listFiles(filter).length);
	}

	/** A saved filter string that lost its ')' is refused with the declared format exception. */
	@Test(expected = BackupFilterFormatException.class)
	public void filterStringWithoutClosingBracketIsAFormatError() throws Exception
	{
		BackupFilter.createFilterFromFormattedStr("[Archives (*.tar.gz]");
	}
}
