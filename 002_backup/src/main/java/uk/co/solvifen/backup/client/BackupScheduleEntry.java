/*
 * Mutable record of one backup definition's schedule: its name, three timestamps in epoch
 * milliseconds, frequency, day, hour and minute settings, file name, active flag and last error.
 * The constructor checks the name with NameValidator and starts with no last error. The setters
 * store values without any checks. Instances are serialized inside a BackupSchedule, so field
 * changes and serialVersionUID decide whether saved files still load. print writes every field and
 * looks the frequency up in BackupDefinition.FREQUENCY_NAMES.
 */
package uk.co.solvifen.backup.client;

import java.io.Serializable;
import java.util.Date;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;

/** Holds the scheduling information for one backup definition;
    persisted to disk as part of a BackupSchedule using Java Serialization.
 */
public class BackupScheduleEntry implements Serializable
{
    /**
     * Must stay stable for saved schedules holding these entries to deserialize.
     */
    private static final long serialVersionUID = 10L;
    private String _name;
    private long _changedDate;
    /**
     * BackupSchedule creates entries with 0 here, which print shows as the epoch start.
     */
    private long _lastBackup;
    /**
     * May be 0 when BackupSchedule could not calculate a date for a new entry.
     */
    private long _nextBackup;
    /**
     * Used by print as an index into FREQUENCY_NAMES, so it must lie within that array.
     */
    private int _frequency;
    private int _dayOfMonth;
    private int _dayOfWeek;
    private int _hour;
    private int _minute;
    /**
     * BackupSchedule sets this from File.getName(), so it holds no directory part.
     */
    private String _fileName;
    private boolean _active;
    /**
     * Null means no error; BackupSchedule sets it back to null whenever the schedule fields
     * change.
     */
    private String _lastError;

    /////////////////
    // Constructor //
    /////////////////

    public BackupScheduleEntry(String name, long changedDate,
                               long lastBackup, long nextBackup,
                               int frequency, int dayOfMonth, int dayOfWeek,
                               int hour, int minute, String fileName, boolean active)
            throws InvalidArgumentException
    {
        // The name has no setter, so this is its only check; BackupSchedule keys its table by it.
        if (!NameValidator.checkBackupDefName(name))
            throw new InvalidArgumentException("Bad name");

        _name = name;
        _changedDate = changedDate;
        _lastBackup = lastBackup;
        _nextBackup = nextBackup;
        _frequency = frequency;
        _dayOfMonth = dayOfMonth;
        _dayOfWeek = dayOfWeek;
        _hour = hour;
        _minute = minute;
        _fileName = fileName;
        _active = active;
        _lastError = null;
    }

    ///////////////
    // Accessors //
    ///////////////

    public String getName()
    {
        return _name;
    }

    public long getChangedDate()
    {
        return _changedDate;
    }

    public void setChangedDate(long changedDate)
    {
        this._changedDate = changedDate;
    }

    public long getLastBackup()
    {
        return _lastBackup;
    }

    public void setLastBackup(long lastBackup)
    {
        this._lastBackup = lastBackup;
    }

    public long getNextBackup()
    {
        return _nextBackup;
    }

    public void setNextBackup(long nextBackup)
    {
        this._nextBackup = nextBackup;
    }

    public int getFrequency()
    {
        return _frequency;
    }

    public void setFrequency(int frequency)
    {
        this._frequency = frequency;
    }

    public int getDayOfMonth()
    {
        return _dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth)
    {
        this._dayOfMonth = dayOfMonth;
    }

    public int getDayOfWeek()
    {
        return _dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek)
    {
        this._dayOfWeek = dayOfWeek;
    }

    public int getHour()
    {
        return _hour;
    }

    public void setHour(int hour)
    {
        this._hour = hour;
    }

    public int getMinute()
    {
        return _minute;
    }

    public void setMinute(int minute)
    {
        this._minute = minute;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String fileName)
    {
        this._fileName = fileName;
    }

    public boolean isActive()
    {
        return _active;
    }

    public void setActive(boolean active)
    {
        this._active = active;
    }

    public String getLastError()
    {
        return _lastError;
    }

    public void setLastError(String lastError)
    {
        this._lastError = lastError;
    }

    /////////////////
    // Conversions //
    /////////////////
    public void print()
    {
        System.out.println("Name:        " + _name);
        System.out.println("FileName:    " + _fileName);
        System.out.println("ChangedDate: " + new Date(_changedDate));
        System.out.println("LastBackup:  " + new Date(_lastBackup));
        System.out.println("NextBackup:  " + new Date(_nextBackup));
        // An out-of-range frequency throws ArrayIndexOutOfBoundsException here, after the earlier
        // lines have already printed.
        System.out.println("Frequency:   " + BackupDefinition.FREQUENCY_NAMES[_frequency]);
        System.out.println("DayOfMonth:  " + _dayOfMonth);
        System.out.println("DayOfWeek:   " + _dayOfWeek);
        System.out.println("Hour:        " + _hour);
        System.out.println("Minute:      " + _minute);
        System.out.println("Active:      " + _active);
        System.out.println("LastError:   " + _lastError);
    }
}
