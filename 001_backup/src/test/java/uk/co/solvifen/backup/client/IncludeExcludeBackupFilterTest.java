/*
 * Tests how IncludeExcludeBackupFilter combines one include filter and one exclude filter. The
 * first test checks that a name is accepted only when it is on the include list and off the
 * exclude list. The second test checks that the constructor throws BackupFilterFormatException
 * when both filters list the same extension, or when both filters are of the same kind.
 */
package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class IncludeExcludeBackupFilterTest
{
	/**
	 * Builds a BackupFilter whose description is the raw extension string and which has the given
	 * include/exclude sense.
	 */
	private static BackupFilter filter(boolean include, String extensions)
	{
		BackupFilter f = new BackupFilter();
		f.setDescription(extensions);
		f.setIncludeFilteredFiles(include);
		// "jpg;png" adds "jpg" and "png" as separate extensions; no trimming is done, so a space
		// after a semicolon would stay in the extension.
		for (String e : extensions.split(";"))
			f.addFilterExtension(e);
		return f;
	}

	@Test
	public void acceptsANameOnlyWhenBothFiltersDo() throws Exception
	{
		// The directory passed is only a placeholder, so the test expects the decision to rest on
		// the file name alone.
		IncludeExcludeBackupFilter f = new IncludeExcludeBackupFilter(filter(true, "jpg;png"), filter(false, "tmp"));
		File dir = new File("no-such-dir");
		// The upper-case "JPG" must still match "jpg", so the test demands that extensions are
		// compared without regard to case.
		assertTrue(f.accept(dir, "Photo.JPG"));
		// Refused because "tmp" is on the exclude list.
		assertFalse(f.accept(dir, "notes.tmp"));
		// Refused because "doc" is not on the include list.
		assertFalse(f.accept(dir, "letter.doc"));
		// A name with no extension matches no include extension, so it is refused.
		assertFalse(f.accept(dir, "README"));
	}

	@Test
	public void refusesClashingOrSameSenseFilters()
	{
		try {
			// "jpg" is both included and excluded, which the constructor must reject.
			new IncludeExcludeBackupFilter(filter(true, "jpg"), filter(false, "jpg;tmp"));
			fail("clashing filters accepted");
		} catch (BackupFilterFormatException expected) {}
		try {
			new IncludeExcludeBackupFilter(filter(true, "jpg"), filter(true, "png"));
			fail("two include filters accepted");
		} catch (BackupFilterFormatException expected) {}
		try {
			new IncludeExcludeBackupFilter(filter(false, "jpg"), filter(false, "png"));
			fail("two exclude filters accepted");
		} catch (BackupFilterFormatException expected) {}
	}
}
