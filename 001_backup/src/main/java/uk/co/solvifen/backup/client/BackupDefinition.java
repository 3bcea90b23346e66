package uk.co.solvifen.backup.client;

import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;

/**
 * Describes a backup definition.
 */
public class BackupDefinition implements Serializable
{
   /**
    * Saved definitions are read back by Java serialization, so changing this value stops earlier
    * saved definitions from loading.
    */
   private static final long serialVersionUID = 2L;

   // symbolic constants for valid backup frequency settings
   public static final int HOURLY  = 0;
   public static final int DAILY   = 1;
   public static final int WEEKLY  = 2;
   public static final int MONTHLY = 3;
   /**
    * Indexed by the frequency constants, so the order must stay HOURLY, DAILY, WEEKLY, MONTHLY.
    */
   public static final String[] FREQUENCY_NAMES = { "hourly", "daily", "weekly", "monthly" };

   // extension for BUD files
   public static final String EXTENSION = ".bud";

   // the name of the backup definition
   private String _name;
   // the root node of the backup tree sub-set for this definition
   private FileTreeNode _root;
   // the frequency of backups for this definition
   private int _frequency;
   // the exact time of backups for this definition
   private int _dayOfMonth; // 1 - 28
   /**
    * Holds a Calendar day constant, so 1 is SUNDAY and 7 is SATURDAY, not Monday-based.
    */
   private int _dayOfWeek;  // see Calendar ints for days of week
   private int _hour;       // 0 - 23
   private int _minute;     // 0 - 59
   // the number of catalogues to create before deleting old catalogues
   private int _catCount;
   // is this backup definition active?
   private boolean _active;
   // send success email when backup is complete
   private boolean _sendSuccessMail;
   // send file receipt email when backup is complete
   private boolean _sendReceipt;
   // whether to follow linking by default
   private boolean _followLinks;
   // whether to estimate the number of files and backup size before
   // saving new files to backup server
   private boolean _doNotEstimateOnSave;
   // vector of file filters
   private Vector _fileFilters;

   /**
    * Constructor with mandatory parameters, sets all other properties to defaults.
    * @param name
    * @throws InvalidArgumentException
    */
   public BackupDefinition(String name) throws InvalidArgumentException
   {
      super();
      _fileFilters = new Vector();
      _frequency = DAILY;
      _dayOfMonth = 1;
      _dayOfWeek = Calendar.SATURDAY;
      _hour = 0;
      _minute = 0;

      // Defaults are set first, but a rejected name throws, so no partly built definition is
      // returned.
      if ( NameValidator.checkBackupDefName(name) )
         _name = name;
      else
         throw new InvalidArgumentException("Bad name");

      _root           = new FileTreeNode();
      _catCount       = 8;
      _active         = true;
      _sendSuccessMail = true;
      _sendReceipt  = false;
      _followLinks = false;
      _doNotEstimateOnSave = false;
   }

   // getters

   public String getName() {
		return _name;
	}
	public int getCatCount() {
		return _catCount;
	}
	public FileTreeNode getTree() {
		return _root;
	}
   public int getFrequency() {
      return _frequency;
   }
   public int getDayOfMonth() {
      return _dayOfMonth;
   }
   public int getDayOfWeek() {
      return _dayOfWeek;
   }
   public int getHour() {
      return _hour;
   }
   public int getMinute() {
      return _minute;
   }
   public boolean isActive() {
      return _active;
   }

   // setters

   public void setName(String name) throws InvalidArgumentException {
      if ( NameValidator.checkBackupDefName(name) )
         _name = name;
      else
         throw new InvalidArgumentException("Bad name");
   }
	/**
	 * At least one catalogue must be kept; zero and negative counts are rejected.
	 */
	public void setCatCount(int catCount) throws InvalidArgumentException {
		if (catCount >= 1)
			_catCount = catCount;
		else
			throw new InvalidArgumentException("catCount < 1");
	}
   public void setFrequency(int frequency) throws BackupDefinitionException {
      if ( frequency == HOURLY
         || frequency == DAILY
         || frequency == WEEKLY
         || frequency == MONTHLY )
         _frequency = frequency;
      else
         throw new BackupDefinitionException("Bad frequency");
   }
   /**
    * Limited to 28 so the day exists in every month; the MONTHLY branch of calculateNextBackupDate
    * sets DAY_OF_MONTH directly and relies on this.
    */
   public void setDayOfMonth(int dayOfMonth) throws BackupDefinitionException {
      if ( dayOfMonth >= 1 && dayOfMonth <= 28 )
         _dayOfMonth = dayOfMonth;
      else
         throw new BackupDefinitionException("Bad dayOfMonth");
   }
   public void setDayOfWeek(int dayOfWeek) throws BackupDefinitionException {
      if ( dayOfWeek == Calendar.MONDAY
         || dayOfWeek == Calendar.TUESDAY
         || dayOfWeek == Calendar.WEDNESDAY
         || dayOfWeek == Calendar.THURSDAY
         || dayOfWeek == Calendar.FRIDAY
         || dayOfWeek == Calendar.SATURDAY
         || dayOfWeek == Calendar.SUNDAY )
         _dayOfWeek = dayOfWeek;
      else
         throw new BackupDefinitionException("Bad dayOfWeek");
   }
   public void setHour(int hour) throws BackupDefinitionException {
      if ( hour >= 0 && hour <= 23 )
         _hour = hour;
      else
         throw new BackupDefinitionException("Bad hour");
   }
   public void setMinute(int minute) throws BackupDefinitionException {
      if ( minute >= 0 && minute <= 59 )
         _minute = minute;
      else
         throw new BackupDefinitionException("Bad minute");
   }
   public void setActive(boolean active) {
      _active = active;
   }
   public boolean getSendSuccessMail() {
      return _sendSuccessMail;
   }
   public void setSendSuccessMail(boolean sendSuccessMail) {
      _sendSuccessMail = sendSuccessMail;
   }
   public boolean getSendReceipt() {
      return _sendReceipt;
   }
   public void setSendReceipt(boolean sendReceipt) {
      _sendReceipt = sendReceipt;
   }
   public boolean getFollowLinks() {
      return _followLinks;
   }
   public void setFollowLinks(boolean followLinks) {
      _followLinks = followLinks;
   }
   /**
    * Stored inverted, so a false field means estimates are on; the getter and setter both flip the
    * value.
    */
   public boolean getEstimateOnSave() {
      return ! _doNotEstimateOnSave;
   }
   public void setEstimateOnSave(boolean estimateOnSave) {
      _doNotEstimateOnSave = ! estimateOnSave;
   }
   /**
    * Set the file filters for this backup definition
    * @param filters
    */
   public void setFileFilters(BackupFilter[] filters)
   {
      // Replaces the whole list; an empty array leaves no filters, so isFileFilterEnabled then
      // returns false.
      if (_fileFilters == null)
         _fileFilters = new Vector();
      _fileFilters.clear();
      for (int i = 0; i < filters.length; i++ ) 
      {
         _fileFilters.add(filters[i]);
      }
   }
   /**
    * Adds a file filter to the list of filters.
    * @param filter
    * @return true if the filter was added else false
    */
   public boolean addFileFilter(BackupFilter filter)
   {
      if (_fileFilters == null) 
      {
         _fileFilters = new Vector();
      }
      // A Vector accepts duplicates, so this always returns true and the same filter can be added
      // twice.
      return _fileFilters.add(filter);
   }
   /**
    * Removes a file filter from the list of filters.
    * @param filter
    * @return true if the filter was removed else false
    */
   public boolean removeFileFilter(BackupFilter filter)
   {
      if (_fileFilters == null) 
      {
         return false;
      }
      // Matches by equals and removes only the first equal filter.
      return _fileFilters.remove(filter);
   }
   /**
    * Returns an array of all the filters set on this definition or an empty
    * array if all files should be accepted.
    * @return array of all filters preset on this definition
    */
   public BackupFilter[] getFileFilters()
   {
      // Never returns null; with no filters the result is an empty array.
      BackupFilter[] filters = new BackupFilter[0];
      if (_fileFilters != null) 
      {
         filters = 
            (BackupFilter[])_fileFilters.toArray(new BackupFilter[_fileFilters.size()]);
      }
      return filters;
   }
   /**
    * Returns an aggregate of the filters set on this definition or null if no filters
    * are set.
    * @return an aggregate of the filters set on this definition
    */
   public BackupFilter getFileFilter()
   {
      // Filters are combined in list order with BackupFilter.add. If one add fails, that filter is
      // left out and the total built so far is kept. The result is null when the list is empty.
      BackupFilter filter = null;
      if (_fileFilters != null) 
      {
         for (Iterator it = _fileFilters.iterator(); it.hasNext();) 
         {
            BackupFilter thisFilter = (BackupFilter)it.next();
            if (filter == null)
            {
               filter = thisFilter;
            }
            else
            {
               try 
               {
                  filter = BackupFilter.add(filter, thisFilter);
               } 
               catch (BackupFilterFormatException e) 
               {
                  e.printStackTrace();
               }
            }
         }
      }
      return filter;
   }
   /**
    * Returns the meta file filter as a FilenameFilter.
    * @return the meta file filter
    */
   public FilenameFilter getMetaFileFilter()
   {
      // Returns null when no filters are set.
      return getFileFilter();
   }
   /**
    * 
    * @return true if the file filters are set for this backup definition else false
    */
   public boolean isFileFilterEnabled() {
      if (_fileFilters == null)
         return false;
      else
         return !_fileFilters.isEmpty();
   }
   /**
    * Utility method to print all data from this object to the system console
    */
   public void print()
   {
      System.out.println("Name:       " + this.getName());
      System.out.println("Catalogues: " + this.getCatCount());
      System.out.print("Frequency:  ");
      switch( this.getFrequency() )
      {
         case HOURLY:
            System.out.println("Hourly");
            // The minute is printed unpadded here, so 5 prints as "5", not "05".
            System.out.println("Time:       At "
                      + this.getMinute() + " minutes past the hour");
            break;

         case DAILY:
            System.out.println("Daily");
            // minsToString pads the hour as well, so 9:05 prints as "09:05".
            System.out.println("Time:       At " + minsToString(this.getHour())
                      + ":" + minsToString(this.getMinute()) );
            break;

         case WEEKLY:
            System.out.println("Weekly");
            System.out.print("Time:       On ");
            switch ( this.getDayOfWeek() )
            {
               case Calendar.MONDAY   : System.out.print("Mondays") ; break;
               case Calendar.TUESDAY  : System.out.print("Tuesdays") ; break;
               case Calendar.WEDNESDAY: System.out.print("Wednesdays") ; break;
               case Calendar.THURSDAY : System.out.print("Thursdays") ; break;
               case Calendar.FRIDAY   : System.out.print("Fridays") ; break;
               case Calendar.SATURDAY : System.out.print("Saturdays") ; break;
               case Calendar.SUNDAY   : System.out.print("Sundays") ; break;
            }
            System.out.println(" at " + minsToString(this.getHour())
                      + ":" + minsToString(this.getMinute()) );
            break;

         case MONTHLY:
            System.out.println("Monthly");
            System.out.println("Time:       On day " + this.getDayOfMonth() + " at "
                      + minsToString(this.getHour())
                      + ":" + minsToString(this.getMinute()) );
            break;
      }
      System.out.print("File filters: ");
      if (_fileFilters != null && ! _fileFilters.isEmpty())
      {
         for (Iterator it = _fileFilters.iterator(); it.hasNext();) 
         {
            BackupFilter filter = (BackupFilter)it.next();
            String message = filter.isIncludeFilteredFiles() ? 
               "include all files matching " : "exclude all files matching ";
            System.out.println(message + filter.getFormattedFilterString());
         }
      } 
      else 
      {
         System.out.println("Not set");
      }
      System.out.println("File tree:");
      System.out.println();
      this.getTree().print();
   }
   /**
    * Calculates the next suitable Date for a backup given the current date and
    * the details of this BackupDefinition
    */
   public Date calculateNextBackupDate(Date date)
      throws BackupDefinitionException, InvalidArgumentException
   {
      if (date == null)
         throw new InvalidArgumentException("null date");

      // today stays fixed at the given date while backupTime is moved forward until it is strictly
      // later.
      Calendar today = Calendar.getInstance();
      today.setTime(date);

      Calendar backupTime = Calendar.getInstance();
      backupTime.setTime(date);

      switch ( this.getFrequency() )
      {
         case HOURLY  :
            backupTime.set(Calendar.MINUTE, getMinute());
            backupTime.set(Calendar.SECOND, 0);
            backupTime.set(Calendar.MILLISECOND, 0);
            // The test is strictly after, so a date exactly on the slot moves to the next hour.
            // With minute 15 and date 10:40, 10:15 becomes 11:15.
            while (! backupTime.after(today) )
               backupTime.add(Calendar.HOUR, 1);
            break;

         case DAILY   :
            // HOUR_OF_DAY is the 24-hour field and matches the 0-23 range of _hour.
            backupTime.set(Calendar.HOUR_OF_DAY, getHour());
            backupTime.set(Calendar.MINUTE, getMinute());
            backupTime.set(Calendar.SECOND, 0);
            backupTime.set(Calendar.MILLISECOND, 0);
            while (! backupTime.after(today) )
               backupTime.add(Calendar.DAY_OF_MONTH, 1);
            break;

         case WEEKLY  :
            // Setting DAY_OF_WEEK stays within the week of the given date, so the result may be
            // earlier than the date. With Saturday and date Sunday, the loop adds weeks until it
            // is later.
            backupTime.set(Calendar.DAY_OF_WEEK, getDayOfWeek());
            backupTime.set(Calendar.HOUR_OF_DAY, getHour());
            backupTime.set(Calendar.MINUTE, getMinute());
            backupTime.set(Calendar.SECOND, 0);
            backupTime.set(Calendar.MILLISECOND, 0);
            while (! backupTime.after(today) )
               backupTime.add(Calendar.WEEK_OF_YEAR, 1);
            break;

         case MONTHLY :
            // With day 5 and date 20 March, this gives 5 March, and the loop moves it to 5 April.
            backupTime.set(Calendar.DAY_OF_MONTH, getDayOfMonth());
            backupTime.set(Calendar.HOUR_OF_DAY, getHour());
            backupTime.set(Calendar.MINUTE, getMinute());
            backupTime.set(Calendar.SECOND, 0);
            backupTime.set(Calendar.MILLISECOND, 0);
            while (! backupTime.after(today) )
               backupTime.add(Calendar.MONTH, 1);
            break;

         default :
            // Reached only when _frequency is not one of the four constants.
            throw new BackupDefinitionException("Bad frequency");
      }
      return backupTime.getTime();
   }

   /**
    * Utility method to prepend a single minutes value with 0's, used for
    * formating
    */
   private String minsToString(int value) {
      // Pads single digits only, so 5 becomes "05" and 30 stays "30".
      return  ( value < 10 ? "0" + value: "" + value );
   }
}
