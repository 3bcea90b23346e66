package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.junit.Test;

import uk.co.solvifen.backup.client.BackupDefinition;

public class SchedulerTest
{
	// The next run follows the clock, so a time zone up to 24 days either way puts a day of the
	// coming week on the 29th or later; none can from 24 to 26 February of a common year.
	@Test
	public void weeklyDefinitionShowsTheDayOfMonthOfItsNextRun() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		try {
			Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			int days = -23;
			for (day.add(Calendar.DAY_OF_MONTH, days); day.get(Calendar.DAY_OF_MONTH) < 29 && days < 30; days++)
				day.add(Calendar.DAY_OF_MONTH, 1);
			assumeTrue(day.get(Calendar.DAY_OF_MONTH) >= 29);
			TimeZone.setDefault(new SimpleTimeZone(Math.min(24, days - 1) * 86400000, "shifted"));
			BackupDefinition def = new BackupDefinition("docs");
			def.setFrequency(BackupDefinition.WEEKLY);
			def.setDayOfWeek(day.get(Calendar.DAY_OF_WEEK));
			def.setHour(12);
			Scheduler[] scheduler = new Scheduler[1];
			SwingUtilities.invokeAndWait(() -> scheduler[0] = new Scheduler(def, null));
			assertEquals(day.get(Calendar.DAY_OF_MONTH), scheduler[0].getDayOfMonth());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
