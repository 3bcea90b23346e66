/*
 * Holds one serializable backup definition: a validated name, a file tree, a schedule, a catalogue
 * count, mail, link and volume-shadow options, and a list of file filters. Setters check their
 * ranges and throw, so values set through them stay inside the bounds that date calculation relies
 * on. calculateNextBackupDate turns the frequency, minute, hour, day-of-week and day-of-month
 * fields into the next run time. getFileFilter folds the filter list into one filter, and print
 * writes a readable summary to standard output.
 */
package uk.co.solvifen.backup.client;

import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;

public class BackupDefinition implements Serializable
{
    /**
     * Changing this value makes definitions serialized earlier fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2L;
    
    private String _name;
    private FileTreeNode _root;
    /**
     * The defaults give a daily run at 00:00. Day of week and day of month matter only for weekly
     * and monthly schedules.
     */
    private int _frequency = DAILY;
    private int _dayOfMonth = 1;
    private int _dayOfWeek = Calendar.SATURDAY;
    private int _hour = 0;
    private int _minute = 0;
    /**
     * Set to 8 by the constructor, and at least 1 when set through setCatCount.
     */
    private int _catCount;
    private boolean _active;
    private boolean _sendSuccessMail;
    private boolean _sendReceipt;
    private boolean _followLinks;
    /**
     * Stored inverted, so the default false means estimating is on. getEstimateOnSave and
     * setEstimateOnSave flip it.
     */
    private boolean _doNotEstimateOnSave;
    /**
     * Holds BackupFilter objects. Every filter method here treats a null vector as empty instead
     * of failing.
     */
    private Vector _fileFilters = new Vector();
    private boolean _useVolumeShadow;
    
    /**
     * The frequency codes double as indexes into FREQUENCY_NAMES, and setFrequency accepts only
     * codes from HOURLY to MONTHLY.
     */
    public static final int HOURLY = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;
    public static final String[] FREQUENCY_NAMES = new String[]
        { "hourly", "daily", "weekly", "monthly" };
    public static final String EXTENSION = ".bud";

    /**
     * Names are checked with NameValidator here and in setName, the only places _name is assigned,
     * so a name that fails the check is never stored.
     */
    public BackupDefinition(String name) throws InvalidArgumentException
    {
        if (!NameValidator.checkBackupDefName(name))
        {
            throw new InvalidArgumentException("Bad name");
        }
        _name = name;
        _root = new FileTreeNode();
        _catCount = 8;
        _active = true;
        _sendSuccessMail = true;
        _sendReceipt = false;
        _followLinks = false;
        _doNotEstimateOnSave = false;
        _useVolumeShadow = false;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name) throws InvalidArgumentException
    {
        if (!NameValidator.checkBackupDefName(name))
        {
            throw new InvalidArgumentException("Bad name");
        }
        _name = name;
    }

    public int getCatCount()
    {
        return _catCount;
    }

    public void setCatCount(int count) throws InvalidArgumentException
    {
        if (count < 1)
        {
            throw new InvalidArgumentException("catCount < 1");
        }
        _catCount = count;
    }

    /**
     * Returns the root node itself, so changes made through it change this definition.
     */
    public FileTreeNode getTree()
    {
        return _root;
    }

    public int getFrequency()
    {
        return _frequency;
    }

    public void setFrequency(int freq) throws BackupDefinitionException
    {
        if (freq < HOURLY || freq > MONTHLY)
        {
            throw new BackupDefinitionException("Bad frequency");
        }
        _frequency = freq;
    }

    public int getDayOfMonth()
    {
        return _dayOfMonth;
    }

    public void setDayOfMonth(int day) throws BackupDefinitionException
    {
        // The upper bound of 28 keeps the day valid in every month. Calendar.set(DAY_OF_MONTH) in
        // calculateNextBackupDate therefore never spills into the next month.
        if (day < 1 || day > 28)
        {
            throw new BackupDefinitionException("Bad dayOfMonth");
        }
        _dayOfMonth = day;
    }

    public int getDayOfWeek()
    {
        return _dayOfWeek;
    }

    public void setDayOfWeek(int day) throws BackupDefinitionException
    {
        // Only Calendar's seven day constants, SUNDAY through SATURDAY, are accepted.
        if (day != Calendar.MONDAY && day != Calendar.TUESDAY && 
            day != Calendar.WEDNESDAY && day != Calendar.THURSDAY && 
            day != Calendar.FRIDAY && day != Calendar.SATURDAY && 
            day != Calendar.SUNDAY)
        {
            throw new BackupDefinitionException("Bad dayOfWeek");
        }
        _dayOfWeek = day;
    }

    public int getHour()
    {
        return _hour;
    }

    public void setHour(int hour) throws BackupDefinitionException
    {
        if (hour < 0 || hour > 23)
        {
            throw new BackupDefinitionException("Bad hour");
        }
        _hour = hour;
    }

    public int getMinute()
    {
        return _minute;
    }

    public void setMinute(int minute) throws BackupDefinitionException
    {
        if (minute < 0 || minute > 59)
        {
            throw new BackupDefinitionException("Bad minute");
        }
        _minute = minute;
    }

    public boolean isActive()
    {
        return _active;
    }

    public void setActive(boolean active)
    {
        _active = active;
    }

    public boolean getSendSuccessMail()
    {
        return _sendSuccessMail;
    }

    public void setSendSuccessMail(boolean flag)
    {
        _sendSuccessMail = flag;
    }

    public boolean getSendReceipt()
    {
        return _sendReceipt;
    }

    public void setSendReceipt(boolean flag)
    {
        _sendReceipt = flag;
    }

    public boolean getFollowLinks()
    {
        return _followLinks;
    }

    public void setFollowLinks(boolean flag)
    {
        _followLinks = flag;
    }

    public boolean getEstimateOnSave()
    {
        return !_doNotEstimateOnSave;
    }

    public void setEstimateOnSave(boolean flag)
    {
        _doNotEstimateOnSave = !flag;
    }

    public void setFileFilters(BackupFilter[] filters)
    {
        // filters must not be null. The stored list is cleared before the array is read.
        if (_fileFilters == null) { _fileFilters = new Vector(); }
        _fileFilters.clear();
        for (int i = 0; i < filters.length; i++)
        {
            _fileFilters.add(filters[i]);
        }
    }
    
    public boolean addFileFilter(BackupFilter filter)
    {
        if (_fileFilters == null) { _fileFilters = new Vector(); }
        // Vector.add always returns true, so this reports true whenever a filter is added.
        return _fileFilters.add(filter);
    }
    
    public boolean removeFileFilter(BackupFilter filter)
    {
        if (_fileFilters == null) { return false; }
        // Removal matches by equals, and only the first matching entry is removed.
        return _fileFilters.remove(filter);
    }
    
    public BackupFilter[] getFileFilters()
    {
        // Returns a new array, empty rather than null when there are no filters, so callers can
        // loop over it directly. Changes to the array leave the stored list untouched.
        BackupFilter[] filter = new BackupFilter[0];
        if (_fileFilters != null)
        {
            filter = (BackupFilter[])
                _fileFilters.toArray(new BackupFilter[_fileFilters.size()]);
        }
        return filter;
    }
    
    /**
     * Combines all file filters into a single filter, or returns null if
     * there are none.
     */
    public BackupFilter getFileFilter()
    {
        // With one filter, the stored object itself is returned. With several, each is merged into
        // the running result in list order; for example, filters A, B, C give add(add(A, B), C).
        BackupFilter filter = null;
        if (_fileFilters != null)
        {
            Iterator it = _fileFilters.iterator();
            while (it.hasNext())
            {
                BackupFilter bf = (BackupFilter) it.next();
                if (filter == null)
                {
                    filter = bf;
                }
                else
                {
                    try
                    { filter = BackupFilter.add(filter, bf); }
                    catch (BackupFilterFormatException e)
                    { e.printStackTrace(); }
                }
            }
        }
        return filter;
    }
    
    /**
     * (At the moment the file and meta file filters are the same).
     */
    public FilenameFilter getMetaFileFilter()
    {
        return getFileFilter();
    }

    public boolean isFileFilterEnabled()
    {
        // Filtering counts as enabled only when at least one filter is stored.
        if (_fileFilters == null) { return false; }
        return !_fileFilters.isEmpty();
    }
    
    public boolean getUseVolumeShadow()
    {
        return _useVolumeShadow;
    }
    
    public void setUseVolumeShadow(boolean flag)
    {
        _useVolumeShadow = flag;
    }
    
    public void print()
    {
        System.out.println("Name:       " + getName());
        System.out.println("Catalogues: " + getCatCount());

        System.out.print("Frequency:  ");
        // Hourly schedules show only the minute. The other frequencies show a zero-padded hour and
        // minute, plus the day where one applies.
        switch (getFrequency())
        {
            case HOURLY:
                System.out.println("Hourly");
                System.out.println("Time:       At " + getMinute() + 
                        " minutes past the hour");
                break;
            case DAILY:
                System.out.println("Daily");
                System.out.println("Time:       At " + 
                        minsToString(getHour()) + ":" + 
                        minsToString(getMinute()));
                break;
            case WEEKLY:
                System.out.println("Weekly");
                System.out.print("Time:       On ");
                // A value outside the seven day constants prints no day name.
                switch (getDayOfWeek())
                {
                    case Calendar.MONDAY:
                        System.out.print("Mondays");
                        break;
                    case Calendar.TUESDAY:
                        System.out.print("Tuesdays");
                        break;
                    case Calendar.WEDNESDAY:
                        System.out.print("Wednesdays");
                        break;
                    case Calendar.THURSDAY:
                        System.out.print("Thursdays");
                        break;
                    case Calendar.FRIDAY:
                        System.out.print("Fridays");
                        break;
                    case Calendar.SATURDAY:
                        System.out.print("Saturdays");
                        break;
                    case Calendar.SUNDAY:
                        System.out.print("Sundays");
                        break;
                }
                // minsToString pads the hour as well as the minute; hour 9 and minute 5 print as
                // "09:05".
                System.out.println(" at " + minsToString(getHour()) + 
                        ":" + minsToString(getMinute()));
                break;
            case MONTHLY:
                System.out.println("Monthly");
                System.out.println("Time:       On day " +
                    getDayOfMonth() + " at " + minsToString(getHour()) +
                    ":" + minsToString(getMinute()));
                break;
        }
        
        System.out.print("File filters: ");
        if (_fileFilters == null || _fileFilters.isEmpty())
        {
            System.out.println("Not set");
        }
        else
        {
            Iterator it = _fileFilters.iterator();
            while (it.hasNext())
            {
                BackupFilter filter = (BackupFilter) it.next();
                String s;
                if (filter.isIncludeFilteredFiles())
                {
                    s = "include all files matching ";
                }
                else
                {
                    s = "exclude all files matching ";
                }
                System.out.println(s + filter.getFormattedFilterString());
            }
        }
    
        System.out.println("File tree:");
        System.out.println("");
        getTree().print();
    }
    
    /**
     * Returns the first scheduled backup time strictly after the given date.
     */
    public Date calculateNextBackupDate(Date relativeTo) 
        throws BackupDefinitionException, InvalidArgumentException
    {
        if (relativeTo == null)
        {
            throw new InvalidArgumentException("null date");
        }
        // reference keeps the input moment fixed, while date is the candidate that gets pushed
        // forward.
        Calendar reference = Calendar.getInstance();
        reference.setTime(relativeTo);
        Calendar date = Calendar.getInstance();

        switch (getFrequency())
        {
            case HOURLY:
                date.setTime(relativeTo);
                // Example: minute 15 with relativeTo 10:20 gives 10:15. That is not after 10:20,
                // so one hour is added, giving 11:15.
                date.set(Calendar.MINUTE, getMinute());
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                // Testing after makes the result strictly later. A candidate exactly equal to
                // relativeTo is also moved on by one period.
                while (!date.after(reference))
                {
                    date.add(Calendar.HOUR, 1);
                }
                break;
            case DAILY:
                date.setTime(relativeTo);
                // Example: 02:30 with relativeTo 10:00 gives 02:30 the same day. That is not
                // later, so the loop adds one day, giving 02:30 tomorrow.
                date.set(Calendar.HOUR_OF_DAY, getHour());
                date.set(Calendar.MINUTE, getMinute());
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                while (!date.after(reference))
                {
                    date.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case WEEKLY:
                date.setTime(relativeTo);
                // Setting DAY_OF_WEEK moves to that day within the current calendar week, which
                // can be earlier than relativeTo. The loop below then adds whole weeks until the
                // candidate is later.
                date.set(Calendar.DAY_OF_WEEK, getDayOfWeek());
                date.set(Calendar.HOUR_OF_DAY, getHour());
                date.set(Calendar.MINUTE, getMinute());
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                while (!date.after(reference))
                {
                    date.add(Calendar.WEEK_OF_YEAR, 1);
                }
                break;
            case MONTHLY:
                date.setTime(relativeTo);
                // Example: day 5 at 00:00 with relativeTo 10 March gives 5 March. That is not
                // later, so one month is added, giving 5 April.
                date.set(Calendar.DAY_OF_MONTH, getDayOfMonth());
                date.set(Calendar.HOUR_OF_DAY, getHour());
                date.set(Calendar.MINUTE, getMinute());
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                while (!date.after(reference))
                {
                    date.add(Calendar.MONTH, 1);
                }
                break;
            default:
                // Reached only when _frequency holds a value outside HOURLY to MONTHLY.
                throw new BackupDefinitionException("Bad frequency");
        }
        
        return date.getTime();
    }

    /**
     * Pads a value below 10 to two digits, for example 7 to "07". Values of 10 and above are
     * returned unchanged.
     */
    private String minsToString(int i)
    {
        if (i < 10)
        {
                return "0" + i;
        }
        return "" + i;
    }
}
