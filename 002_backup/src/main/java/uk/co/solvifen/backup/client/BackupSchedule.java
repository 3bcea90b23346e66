/*
 * Keeps BackupScheduleEntry objects keyed by backup definition name, plus one daemon error string,
 * and persists the whole object to a file with Java serialization. update rebuilds the table from
 * an array of BackupDefinitions and a parallel File array, keeping, rescheduling or creating an
 * entry per definition and dropping any name the array no longer holds. Every lookup by name first
 * passes NameValidator.checkBackupDefName and fails with InvalidArgumentException otherwise. load
 * turns any read failure into a new empty schedule, while save reports failures as
 * BackupDaemonException.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;

public class BackupSchedule implements Serializable
{
    /**
     * Changing this value stops older saved schedules from deserializing, and load would then
     * quietly return an empty schedule instead.
     */
    private static final long serialVersionUID = 9L;
    /**
     * Values are BackupScheduleEntry; update swaps in a whole new table rather than editing this
     * one in place.
     */
    private Hashtable _table = new Hashtable();  // BackupScheduleEntry
    /**
     * Null means no error is recorded; it is saved and loaded along with the entries.
     */
    private String _daemonError;

/////////////////
// Constructor //
/////////////////
    
    public BackupSchedule()
    {
        _daemonError = null;
    }

/////////////////////
// Query Interface //
/////////////////////
    
    public boolean isInTable(String name)
        throws InvalidArgumentException, BackupDaemonException
    {
        if (!NameValidator.checkBackupDefName(name))
            throw new InvalidArgumentException("bad name");

        return _table.containsKey(name);
    }

    public BackupScheduleEntry get(String name)
        throws InvalidArgumentException, BackupDaemonException
    {
        if (!NameValidator.checkBackupDefName(name))
            throw new InvalidArgumentException("bad name");
        // A missing name throws BackupDaemonException instead of returning null, so
        // getChangedDate, getLastBackup and getNextBackup also throw for unknown names.
        BackupScheduleEntry bse = (BackupScheduleEntry)_table.get(name);
        if (bse == null)
            throw new BackupDaemonException("No entry in table for " + name);
        return bse;
    }
    
    public long getChangedDate(String name)
        throws InvalidArgumentException, BackupDaemonException
    {
        return get(name).getChangedDate();
    }

    public long getLastBackup(String name)
        throws InvalidArgumentException, BackupDaemonException
    {
        return get(name).getLastBackup();
    }

    public long getNextBackup(String name)
        throws InvalidArgumentException, BackupDaemonException
    {
        return get(name).getNextBackup();
    }
    
    public String getDaemonError()
    {
        return _daemonError;
    }
    
////////////
// Update //
////////////
    
    public void setDaemonError(String s)
    {
        _daemonError = s;
    }
    
    /**
     * fileArray[i] belongs to bdArray[i] and must be at least as long, and only each file's bare
     * name is stored. Lookups go against the old table while results collect in ht, which replaces
     * the table only at the end. An exception midway leaves the old table in place, though entries
     * already visited may have been changed. With duplicate names the later definition wins.
     */
    public void update(BackupDefinition[] bdArray, File[] fileArray)
        throws InvalidArgumentException, BackupDaemonException
    {
        // create replacement hashtable
        
        Hashtable ht = new Hashtable();
        
        for (int i = 0; i < bdArray.length; i++)
        {
            BackupDefinition bd = bdArray[i];
            if (isInTable(bd.getName()))
            {
                BackupScheduleEntry bse = get(bd.getName());
                // The file name is refreshed even when the schedule fields are unchanged.
                bse.setFileName(fileArray[i].getName());
                // When all six schedule fields match, the entry keeps its next backup, last
                // backup, changed date and last error as they were.
                if (bse.getFrequency() == bd.getFrequency() &&
                    bse.getDayOfWeek() == bd.getDayOfWeek() &&
                    bse.getDayOfMonth() == bd.getDayOfMonth() &&
                    bse.getHour() == bd.getHour() &&
                    bse.getMinute() == bd.getMinute() &&
                    bse.isActive() == bd.isActive())
                {
                    ht.put(bd.getName(), bse);
                }
                else
                {
                    bse.setFrequency(bd.getFrequency());
                    bse.setDayOfWeek(bd.getDayOfWeek());
                    bse.setDayOfMonth(bd.getDayOfMonth());
                    bse.setHour(bd.getHour());
                    bse.setMinute(bd.getMinute());
                    bse.setActive(bd.isActive());
                    bse.setChangedDate(new Date().getTime());

                    // clear any error caused by an invalid schedule
                    bse.setLastError(null);
                    
                    // update the next backup date based on new schedule
                    
                    // go back to the previous next backup so that if it
                    // was on the new backup date/time, then the rollover
                    // will move the date/time on by the next increment
                    
                    long cur = System.currentTimeMillis();
                    // Example: next backup was due at 10:00 and it is now 12:00, so the
                    // calculation starts at 09:59:59.999 and rolls on from the missed slot; a
                    // future next backup means it starts from now. A stored next backup of 0 makes
                    // the start -1.
                    if (bse.getNextBackup() < cur)
                        cur = bse.getNextBackup() - 1;
                    
                    try
                    {
                        bse.setNextBackup(bd.calculateNextBackupDate(new Date(cur)).getTime());
                    }
                    catch (BackupDefinitionException bde)
                    {
                        // next backup date left unchanged
                    }
                    
                    ht.put(bd.getName(), bse);
                }
            }
            else // not yet in the table: create a new entry
            {
                Date d = new Date();
                long nx = 0;

                try
                {
                    nx = bd.calculateNextBackupDate(d).getTime();
                }
                catch (BackupDefinitionException bde)
                {
                    // next backup date left at 0
                }
                
                // New entries record no last backup (0) and a next backup of 0 if the calculation
                // failed; the constructor checks the name again.
                BackupScheduleEntry bse =
                    new BackupScheduleEntry(bd.getName(),
                             new Date().getTime(),            // changed date
                             0,                               // last backup
                             nx,                              // next backup
                             bd.getFrequency(),
                             bd.getDayOfMonth(),
                             bd.getDayOfWeek(),
                             bd.getHour(),
                             bd.getMinute(),
                             fileArray[i].getName(), // file name
                             bd.isActive());
                
                ht.put(bd.getName(), bse);
            }
        }
        
        // Point table to the new hashtable
        _table = ht;
    }
    
    /**
     * Hashtable gives no order; the array is new but holds the same entry objects, so changing
     * them changes this schedule.
     */
    public BackupScheduleEntry[] toArray()
    {
        return (BackupScheduleEntry[])_table.values().toArray(new BackupScheduleEntry[0]);
    }

    /**
     * Each entry's print indexes FREQUENCY_NAMES, so one out-of-range frequency stops the listing
     * with an exception.
     */
    public void print()
    {
        BackupScheduleEntry[] bse = toArray();
        for (int i = 0; i < bse.length; i++)
        {
            bse[i].print();
            System.out.println();
        }
        System.out.println("DaemonError: " + _daemonError);
    }
    
//////////////////////////////////
// Serialization Implementation //
//////////////////////////////////
    
    public static BackupSchedule load(File f)
        throws InvalidArgumentException
    {
        if (f == null)
            throw new InvalidArgumentException("null file");

        BackupSchedule bs = null;
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(f);
            ObjectInputStream ois =
                new ObjectInputStream(
                        new BufferedInputStream(
                                fis));
            // Any failure, including a file that does not exist yet, corrupt data, a
            // serialVersionUID mismatch or a wrong object type, lands in the catch below.
            bs = (BackupSchedule)ois.readObject();
            ois.close();
        }
        catch (Exception e)
        {
            // Fall back to an empty schedule if it can't be read
            bs = new BackupSchedule();
        }
        finally
        {
            // Closes the file when the object stream fails before ois.close runs; after a normal
            // close this second close does nothing.
            if (fis != null)
                try { fis.close(); } catch (Exception ce) { }
        }

        return bs;
    }
    
    /**
     * Writes this whole object, daemon error included, replacing the file's contents; a write that
     * fails midway can leave a file that load then reads as an empty schedule.
     */
    public void save(File f)
        throws InvalidArgumentException, BackupDaemonException
    {
        if (f == null)
            throw new InvalidArgumentException("null file");

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = 
                new ObjectOutputStream(
                        new BufferedOutputStream(
                                fos));
            oos.writeObject(this);
            oos.flush();
            oos.close();
        }
        catch (Exception e)
        {
            // Only the exception's toString text is kept in the BackupDaemonException.
            throw new BackupDaemonException(e.toString());
        }
        finally
        {
            if (fos != null)
                try { fos.close(); } catch (Exception ce) { }
        }
    }
}
