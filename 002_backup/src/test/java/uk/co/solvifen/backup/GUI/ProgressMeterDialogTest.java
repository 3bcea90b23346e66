package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressMeterDialogTest
{
	private static boolean update(ProgressMeterDialog meter)
	{
		return meter.updateRPM("/tmp/a", 1, 2, 0, 0, 1, 10, 20, 10, 40);
	}

	/** The Restore tab's one meter: shown on a restore's first update, Pause reported once. */
	@Test
	public void pauseIsReportedOnceAndNotCarriedOver() throws Exception
	{
		ProgressMeterDialog meter = new ProgressMeterDialog(null, "Restore Progress");
		meter.setBackupDef("docs");
		assertFalse(meter.isVisible());
		assertFalse(update(meter));
		assertTrue(meter.isVisible());

		BackupProgressDialogTest.press(meter.getContentPane(), "Pause");
		assertTrue(update(meter));
		assertFalse(update(meter));

		// A Pause pressed as a restore ends is dropped by the next one.
		meter.hide();
		assertFalse(update(meter));
		BackupProgressDialogTest.press(meter.getContentPane(), "Pause");
		meter.hide();
		assertFalse(update(meter));
		assertTrue(meter.isVisible());
		meter.dispose();
	}
}
