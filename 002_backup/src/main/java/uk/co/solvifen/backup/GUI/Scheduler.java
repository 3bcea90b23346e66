/*
 * Builds and drives the schedule editor panel for one backup definition: start time, weekday, day
 * of month, frequency, backup cycle count and an active checkbox. The constructors or
 * changeDefinition keep a private copy of the definition, or random defaults, and createPanels
 * builds the widgets. populatePanels then pushes the copy's values into the widgets, including the
 * computed next backup date. User edits reach actionPerformed and the document callbacks, which
 * write the widgets back into the copy through updateDef, repopulate and notify the edit listener.
 * The _updating flag stops the selection events that populatePanels fires from starting that loop
 * again.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupDefinitionException;

// defines the edit panel 

public class Scheduler implements ActionListener, DocumentListener, EditDefinitionChangedListener {
	/**
	 * Grid-bag panel that holds every widget; _container wraps it and is what getPanel returns.
	 */
	private JPanel _schedulePanel;
	private JPanel _catPanel;
	private JPanel _activePanel;
	private JPanel _timePanel;
	/**
	 * Working copy that this panel edits. The caller's definition is copied field by field, so
	 * edits here never write to it.
	 */
	private BackupDefinition _definition;

	/**
	 * Holds the next backup date computed from the definition. The month label and the weekday,
	 * day and hour selections are read from it.
	 */
	private GregorianCalendar _calendar = new GregorianCalendar();
	/**
	 * The item index equals the hour (0..23), so getSelectedIndex is used directly as the hour.
	 */
	private JComboBox _hours;
	/**
	 * Twelve items, 00 to 55 in steps of 5, so the index is minute / 5.
	 */
	private JComboBox _minutes;
	private JComboBox _frequency;
	private JComboBox _days;
	private JCheckBox _active;
	/**
	 * Shows the month of the next backup date as text only; the user does not choose the month.
	 */
	private JLabel _months;
	private JComboBox _daysOfWeek;
	/**
	 * Free text, parsed with Integer.parseInt wherever the cycle count is needed.
	 */
	private JTextField _catNumber;

	/**
	 * True while widgets are being set from the definition. While it is set, actionPerformed skips
	 * updateDef and populatePanels.
	 */
	boolean _updating;
	private boolean _changed;
	/**
	 * Sticky flag: set when the cycle field text has differed from the definition's count. Read
	 * through isBackupCycleChanged.
	 */
	private boolean _backupCycleChanged;

	/**
	 * Gets editDefinitionChanged(true) after each edit. init sets it to this object, so edits land
	 * in _changed until another listener replaces it.
	 */
	public EditDefinitionChangedListener _listener = null;
	/**
	 * Told of checkbox toggles. Nothing sets it by default, so one must be attached with
	 * addActiveChangedListener before the checkbox is used.
	 */
	public ActiveChangedListener _activeListener = null;

	/**
	 * Holds the active state while editing. populatePanels copies it into the checkbox, and
	 * updateDef does not write it into the definition.
	 */
	boolean _activeFlag;

	private BackupGUI _backupGUI;

	private JPanel _container;

	/**
	 * Copies the scheduling fields of the given definition into a new one. If a setter throws, the
	 * exception is printed and the copy keeps the fields set before it. With null, init makes
	 * random defaults instead.
	 */
	public Scheduler(BackupDefinition definition, BackupGUI gui) {
		_backupGUI = gui;
		_updating = false;
		if (definition != null)
			try {
				_definition = new BackupDefinition(definition.getName());
				_definition.setActive(definition.isActive());
				_definition.setSendSuccessMail(definition.getSendSuccessMail());
				_definition.setFrequency(definition.getFrequency());
				_definition.setCatCount(definition.getCatCount());
				_definition.setMinute(definition.getMinute());
				_definition.setHour(definition.getHour());
				_definition.setDayOfMonth(definition.getDayOfMonth());
				_definition.setDayOfWeek(definition.getDayOfWeek());
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			} catch (BackupDefinitionException e) {
				e.printStackTrace();
			}
		else
			_definition = null;
		_changed = false;
		_backupCycleChanged = false;
		init();
	}

	/**
	 * Starts with no definition, so init creates the defaults.
	 */
	public Scheduler() {
		_changed = false;
		_backupCycleChanged = false;
		_definition = null;
		init();
	}

	/**
	 * Fills in a default definition if there is none, then builds the widgets. It populates them
	 * with _updating true so that their selection events are not written back. Any exception is
	 * printed, and the panel may then be only partly built.
	 */
	public void init() {
		_updating = false;
		try {
			_listener = this;
			if (_definition == null) {
				// initialise defaults
				_definition = new BackupDefinition("tmp");
				_definition.setCatCount(30);
				_definition.setFrequency(BackupDefinition.DAILY);
				// Math.random() * 11 truncates to 0..10, so the minute is 0..50 in steps of 5, and
				// 55 is never picked.
				_definition.setMinute((int) (Math.random() * 11) * 5);
				_definition.setDayOfMonth(1);
				// hour is in -5..7. Negative values wrap past midnight, for example -3 becomes 21,
				// so the hour is always in 19..23 or 0..7.
				int hour = (int) (Math.random() * 13) - 5;
				if (hour < 0)
					hour = 24 + hour;
				_definition.setHour(hour);

				_definition.setActive(true);
			}
			_activeFlag = _definition.isActive();
			_schedulePanel = new JPanel();
			createPanels();
			// indicate that we're updating the gui
			_updating = true;
			populatePanels();
			_updating = false;
			// Non-lenient, so out-of-range calendar fields throw instead of rolling over.
			_calendar.setLenient(false);
			_months.invalidate();
		} catch (Exception e) {
			System.out.println("can't initialise Scheduler");
			e.printStackTrace();
		}
	}

	/**
	 * Builds each widget once on a GridBagLayout. The start time sits in row 1, columns 0..3, and
	 * weekday, day and month in row 2. Separators in columns 5 and 8 span four rows, frequency and
	 * cycle fill columns 6..7, and the schedule label, checkbox and logo fill columns 9..10. One
	 * GridBagConstraints object is reused, so every field is reset before each add.
	 */
	private void createPanels() {
		
		//create the panel for the top part
		java.awt.GridBagLayout layout;
		layout = new java.awt.GridBagLayout();
		_schedulePanel.setLayout(layout);
		_schedulePanel.setBorder(new EmptyBorder(8,2,4,2));
		
		//setup default constraints
		java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
		gbc.insets = new java.awt.Insets(4,4,2,4);
		
		//start time
		String startTime = "Start Time";
		JLabel l = new JLabel(startTime);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(l, gbc);
		_schedulePanel.add(l);
		
		//hours
		_hours = new JComboBox();
		_minutes = new JComboBox();
		// Hours 0..23 are zero-padded to two digits, so the index equals the hour.
		for (int i = 0; i < 24; i++) {
			_hours.addItem(((i < 10) ? "0" : "") + (new StringBuffer()).append(
					i).toString());
		}

		// 00 and 05 are padded by hand, then 10..55 follow, 12 items in all.
		_minutes.addItem("00");
		_minutes.addItem("05");
		for (int i = 10; i < 60; i += 5) {
			_minutes.addItem((new StringBuffer()).append("").append(i)
					.toString());
		}
		_hours.addActionListener(this);
		_minutes.addActionListener(this);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(_hours, gbc);
		_schedulePanel.add(_hours);
		
		//colon
		l = new JLabel(":");
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0.5;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(l, gbc);
		_schedulePanel.add(l);
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(_minutes, gbc);
		_schedulePanel.add(_minutes);

		// day of week
		_daysOfWeek = new JComboBox();
		// Sunday comes first, so the index is the Calendar day constant minus 1.
		_daysOfWeek.addItem("Sun");
		_daysOfWeek.addItem("Mon");
		_daysOfWeek.addItem("Tue");
		_daysOfWeek.addItem("Wed");
		_daysOfWeek.addItem("Thu");
		_daysOfWeek.addItem("Fri");
		_daysOfWeek.addItem("Sat");
		_daysOfWeek.addActionListener(this);
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		layout.setConstraints(_daysOfWeek, gbc);
		_schedulePanel.add(_daysOfWeek);

		// day
		_days = new JComboBox();
		// Days 1..31, index = day - 1. For MONTHLY the list is cut to 1..28 elsewhere.
		for (int i = 1; i <= 31; i++) {
			_days.addItem((new StringBuffer()).append("").append(i).toString());
		}
		_days.addActionListener(this);
		gbc.gridx = 3;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(_days, gbc);
		_schedulePanel.add(_days);

		// month
		_months = new JLabel(getMonthString());
		gbc.gridx = 4;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(_months, gbc);
		_schedulePanel.add(_months);
		

		//add a separator
		JSeparator js = new JSeparator(JSeparator.VERTICAL);
		gbc.gridx = 5;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 4;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(js, gbc);
		_schedulePanel.add(js);
		
		//cycle
		String str = "Backup Cycle";
		l = new JLabel(str);
		gbc.gridx = 6;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(l, gbc);
		_schedulePanel.add(l);
		// Three columns wide. Every document change runs checkBackupCycleChange and notifies the
		// listener.
		_catNumber = new JTextField(3);
		_catNumber.getDocument().addDocumentListener(this);
		gbc.gridx = 7;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(_catNumber, gbc);
		_schedulePanel.add(_catNumber);
		
		//frequency
		str = "Frequency";
		l = new JLabel(str);
		gbc.gridx = 6;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(l, gbc);
		_schedulePanel.add(l);
		
		
		_frequency = new JComboBox();
		// The item index is used directly as the frequency value, so FREQUENCY_NAMES must follow
		// the order of the frequency constants.
		for (int i = 0; i < BackupDefinition.FREQUENCY_NAMES.length; i++) {
			_frequency.addItem(BackupDefinition.FREQUENCY_NAMES[i]);
		}
		_frequency.setEditable(false);
		_frequency.addActionListener(this);
		gbc.gridx = 7;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(_frequency, gbc);
		_schedulePanel.add(_frequency);
		
		
		
		//add a separator
		js = new JSeparator(JSeparator.VERTICAL);
		gbc.gridx = 8;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 4;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(js, gbc);
		_schedulePanel.add(js);

		
		str = "Backup Schedule";
		l = new JLabel(str);
		gbc.gridx = 9;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(l, gbc);
		_schedulePanel.add(l);
		

		_active = new JCheckBox("Set Active");
		gbc.gridx = 9;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		layout.setConstraints(_active, gbc);
		_active.addActionListener(this);
		_active.setHorizontalTextPosition(SwingConstants.LEFT);
		_schedulePanel.add(_active);

		
		// The image is loaded from a relative file path, resolved against the working directory.
		l = new JLabel(new ImageIcon("logo_backup_pane.gif"));
		gbc.gridx = 10;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(l, gbc);
		_schedulePanel.add(l);

		_container = new JPanel();
		_container.add(_schedulePanel);
	}

	/**
	 * Maps the calendar's month to its English name. Any value outside January to November,
	 * including Calendar.UNDECIMBER, falls through to December.
	 */
	private String getMonthString() {
		String str;
		if (_calendar.get(Calendar.MONTH) == Calendar.JANUARY)
			str = new String("January");
		else if (_calendar.get(Calendar.MONTH) == Calendar.FEBRUARY)
			str = new String("February");
		else if (_calendar.get(Calendar.MONTH) == Calendar.MARCH)
			str = new String("March");
		else if (_calendar.get(Calendar.MONTH) == Calendar.APRIL)
			str = new String("April");
		else if (_calendar.get(Calendar.MONTH) == Calendar.MAY)
			str = new String("May");
		else if (_calendar.get(Calendar.MONTH) == Calendar.JUNE)
			str = new String("June");
		else if (_calendar.get(Calendar.MONTH) == Calendar.JULY)
			str = new String("July");
		else if (_calendar.get(Calendar.MONTH) == Calendar.AUGUST)
			str = new String("August");
		else if (_calendar.get(Calendar.MONTH) == Calendar.SEPTEMBER)
			str = new String("September");
		else if (_calendar.get(Calendar.MONTH) == Calendar.OCTOBER)
			str = new String("October");
		else if (_calendar.get(Calendar.MONTH) == Calendar.NOVEMBER)
			str = new String("November");
		else
			str = new String("December");
		return str;
	}

	/**
	 * Copies the definition into the widgets, with callers setting _updating around it. Frequency,
	 * cycle count and minutes come straight from the stored fields. Weekday, day, month and hour
	 * come from the computed next backup date, so they show when the next run will happen.
	 */
	private void populatePanels() throws Exception {
		// For MONTHLY only days 1..28 are offered, which every month has.
		if (_definition.getFrequency() == BackupDefinition.MONTHLY) {
			if (_days.getItemCount() > 28) {
				_days.removeItem("31");
				_days.removeItem("30");
				_days.removeItem("29");
			}
		}
		// setText fires removeUpdate then insertUpdate. While the field is empty the text differs
		// from the count, so checkBackupCycleChange sets the flag. Its earlier value is restored
		// below, after setText.
		boolean cycleChanged = _backupCycleChanged;
		_catNumber.setText((new StringBuffer()).append("").append(
				_definition.getCatCount()).toString());
		_backupCycleChanged = cycleChanged;
		_frequency.setSelectedIndex(_definition.getFrequency());
		// For example, minute 35 selects index 7, the item "35".
		_minutes.setSelectedIndex(_definition.getMinute() / 5);
		// The next backup date is computed from the current time.
		_calendar.setTime(_definition
				.calculateNextBackupDate((new GregorianCalendar()).getTime()));
		_months.setText(getMonthString());
		if (_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			_daysOfWeek.setSelectedIndex(0);
		else if (_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			_daysOfWeek.setSelectedIndex(1);
		else if (_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
			_daysOfWeek.setSelectedIndex(2);
		else if (_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
			_daysOfWeek.setSelectedIndex(3);
		else if (_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
			_daysOfWeek.setSelectedIndex(4);
		else if (_calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			_daysOfWeek.setSelectedIndex(5);
		else
			_daysOfWeek.setSelectedIndex(6);
		// The index is day - 1. For MONTHLY, anything past index 27 is reduced by 27, so the 30th
		// gives 29 - 27 = 2, the item "3".
		int index = _calendar.get(Calendar.DAY_OF_MONTH) - 1;
		if (index > 27 && _definition.getFrequency() == BackupDefinition.MONTHLY) {
			index = index - 27;
		}
		_days.setSelectedIndex(index);
		// HOUR_OF_DAY runs 0..23, which matches the hour index.
		_hours.setSelectedIndex(_calendar.get(Calendar.HOUR_OF_DAY));
		// The checkbox is restored from _activeFlag, not from the definition.
		_active.setSelected(_activeFlag);
	}

	/**
	 * Writes the widget values into the definition. Hour and day fields are taken only for
	 * frequencies DAILY to MONTHLY, then the next backup date is recomputed.
	 */
	private void updateDef() throws Exception {
		if (_definition != null) {
			try {
				// Frequency is set first because the branches below test the new value.
				_definition.setFrequency(_frequency.getSelectedIndex());
				_definition.setMinute(Integer.parseInt((String) _minutes
						.getSelectedItem()));
				if (_definition.getFrequency() == BackupDefinition.MONTHLY) {
					// The monthly day is the index + 1, reduced by 28 above 28. For example, day
					// 31 gives 31 - 28 = 3.
					int index = _days.getSelectedIndex() + 1;
					if (index > 28) {
						index = index - 28;
					}
					_definition.setDayOfMonth(index);
					_definition.setHour(_hours.getSelectedIndex());
				}
				if (_definition.getFrequency() == BackupDefinition.WEEKLY) {
					// Combo indices 0..6 map to Calendar SUNDAY..SATURDAY.
					if (_daysOfWeek.getSelectedIndex() == 0)
						_definition.setDayOfWeek(Calendar.SUNDAY);
					if (_daysOfWeek.getSelectedIndex() == 1)
						_definition.setDayOfWeek(Calendar.MONDAY);
					if (_daysOfWeek.getSelectedIndex() == 2)
						_definition.setDayOfWeek(Calendar.TUESDAY);
					if (_daysOfWeek.getSelectedIndex() == 3)
						_definition.setDayOfWeek(Calendar.WEDNESDAY);
					if (_daysOfWeek.getSelectedIndex() == 4)
						_definition.setDayOfWeek(Calendar.THURSDAY);
					if (_daysOfWeek.getSelectedIndex() == 5)
						_definition.setDayOfWeek(Calendar.FRIDAY);
					if (_daysOfWeek.getSelectedIndex() == 6)
						_definition.setDayOfWeek(Calendar.SATURDAY);
					_definition.setHour(_hours.getSelectedIndex());
				}
				if (_definition.getFrequency() == BackupDefinition.DAILY) {
					_definition.setHour(_hours.getSelectedIndex());
				}
				// Recomputes the next backup date from now, using the fields just set.
				_calendar.setTime(_definition
						.calculateNextBackupDate((new GregorianCalendar())
								.getTime()));
				// The cycle count is parsed last. Non-numeric text throws NumberFormatException,
				// which is caught as IllegalArgumentException below, and the fields set before it
				// keep their new values.
				_definition.setCatCount(Integer.parseInt(_catNumber.getText()));
			} catch (IllegalArgumentException e) {
				System.out
						.println("Illegal Argument Exception - serious problem");
			} catch (BackupDefinitionException e) {
				System.out.println("Wrong index - serious problem");
			}
		}
	}

	/**
	 * Replaces rather than adds: only one edit listener is held.
	 */
	public void addEditDefinitionChangedListener(
			EditDefinitionChangedListener listener) {
		_listener = listener;
	}
	
	/**
	 * Replaces rather than adds: only one active listener is held.
	 */
	public void addActiveChangedListener(
			ActiveChangedListener listener) {
		_activeListener = listener;
	}

	public void editDefChange(boolean edit) {
		_changed = edit;
	}

	/**
	 * Switches the panel to another definition. Null gets the same random defaults as init;
	 * otherwise a field-by-field copy is made. The widgets are repopulated with _updating set. The
	 * cycle-change flag is cleared last, and this is the only place that clears it.
	 */
	public void changeDefinition(BackupDefinition definition) throws Exception {
		// This assignment is replaced below either way, by defaults or by a copy.
		_definition = definition;
		if (_definition == null) {
			// initialise defaults
			_definition = new BackupDefinition("tmp");
			_definition.setCatCount(30);
			_definition.setFrequency(BackupDefinition.DAILY);
			_definition.setMinute((int) (Math.random() * 11) * 5);
			_definition.setDayOfMonth(1);
			int hour = (int) (Math.random() * 13) - 5;
			if (hour < 0)
				hour = 24 + hour;
			_definition.setHour(hour);
			_definition.setActive(true);
		} else {
			try {
				_definition = new BackupDefinition(definition.getName());
				_definition.setActive(definition.isActive());
				_definition.setSendSuccessMail(definition.getSendSuccessMail());
				_definition.setFrequency(definition.getFrequency());
				_definition.setCatCount(definition.getCatCount());
				_definition.setMinute(definition.getMinute());
				_definition.setHour(definition.getHour());
				_definition.setDayOfMonth(definition.getDayOfMonth());
				_definition.setDayOfWeek(definition.getDayOfWeek());
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			} catch (BackupDefinitionException e) {
				e.printStackTrace();
			}
		}
		_activeFlag = _definition.isActive();
		_updating = true;
		populatePanels();
		_updating = false;
		_backupCycleChanged = false;
	}

	public JPanel getPanel() {
		return _container;
	}

	// capture user interaction
	public void actionPerformed(ActionEvent e) {
		// tell anyone whos listening that the def has been changed
		e.getActionCommand();
		Object src = e.getSource();
		// A checkbox toggle only updates _activeFlag and notifies both listeners; nothing is
		// written to the definition here.
		if(_active.equals(src)){
			_activeFlag = _active.isSelected();
			 _activeListener.activeChanged(_activeFlag);
			_listener.editDefinitionChanged(true);
		}else{

			{
				try {
					// Skipped while _updating is set, so the selection events that populatePanels
					// fires do not run updateDef again. The flag is set here too because this
					// populatePanels call fires such events.
					if (!_updating) {
						_updating = true;
						updateDef();
						populatePanels();
						_updating = false;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				// These run even while _updating is set, so events raised during population still
				// mark the panel changed.
				_changed = true;
				checkBackupCycleChange();
				_listener.editDefinitionChanged(true);
	
			}
			// Enables only the widgets that the chosen frequency uses: index 0 none, 1 the hour, 2
			// the hour and weekday, 3 the hour and day of month.
			if (_frequency.equals(src)) {
				if (_frequency.getSelectedIndex() == 0) {
					_hours.setEnabled(false);
					_daysOfWeek.setEnabled(false);
					_days.setEnabled(false);
	
				} else if (_frequency.getSelectedIndex() == 1) {
					_hours.setEnabled(true);
					_daysOfWeek.setEnabled(false);
					_days.setEnabled(false);
	
				} else if (_frequency.getSelectedIndex() == 2) {
					_hours.setEnabled(true);
					_daysOfWeek.setEnabled(true);
					_days.setEnabled(false);
				}
				// A plain if, not else-if: index 3 trims the day list to 1..28. Every other index
				// restores 29..31 when the list holds exactly 28 items.
				if (_frequency.getSelectedIndex() == 3) {
					_hours.setEnabled(true);
					_daysOfWeek.setEnabled(false);
					if (_days.getItemCount() > 28) {
						_days.removeItem("31");
						_days.removeItem("30");
						_days.removeItem("29");
					}
					_days.setEnabled(true);
	
				} else {
					if (_days.getItemCount() == 28) {
						_days.addItem("29");
						_days.addItem("30");
						_days.addItem("31");
					}
				}
			}
		
		}
	}

	// capture interaction in another class
	public void editDefinitionChanged(boolean flag) {
		// Target of the default listener: stores the flag in _changed.
		_changed = flag;
	}

	public void changedUpdate(DocumentEvent e) {
		// Each cycle field change, including the remove and insert from setText, marks the panel
		// changed and rechecks the cycle count.
		_changed = true;
		checkBackupCycleChange();
		_listener.editDefinitionChanged(true);
	}

	public void insertUpdate(DocumentEvent e) {
		_changed = true;
		checkBackupCycleChange();
		_listener.editDefinitionChanged(true);
	}

	public void removeUpdate(DocumentEvent e) {
		_changed = true;
		checkBackupCycleChange();
		_listener.editDefinitionChanged(true);
	}

	// checks whether the cat count has been changed and updates flag
	private void checkBackupCycleChange() {
		// Sticky: once set, it stays true until changeDefinition clears it. The comparison is on
		// text, so "030" against a count of 30 counts as a change.
		_backupCycleChanged |= !new Integer(_definition
				.getCatCount()).toString().equals(_catNumber.getText());
	}

	public boolean isBackupCycleChanged() {
		return _backupCycleChanged;
	}

	public int getFrequency() {
		// These getters read the widgets, not the definition, so they reflect edits not yet
		// written back.
		return _frequency.getSelectedIndex();
	}

	public int getCatCount() {
		// Throws NumberFormatException when the cycle field is empty or non-numeric.
		return Integer.parseInt(_catNumber.getText());
	}

	public int getMinutes() {
		return Integer.parseInt((String) _minutes.getSelectedItem());
	}

	public int getHours() {
		return _hours.getSelectedIndex();
	}

	public int getDayOfMonth() {
		// The index + 1, without the monthly reduction that updateDef applies.
		return _days.getSelectedIndex() + 1;
	}

	public int getDayOfWeek() {
		// Stays 0 when no weekday is selected (index -1).
		int index = 0;
		switch (_daysOfWeek.getSelectedIndex()) {
		case 0:
			index = Calendar.SUNDAY;
			break;
		case 1:
			index = Calendar.MONDAY;
			break;
		case 2:
			index = Calendar.TUESDAY;
			break;
		case 3:
			index = Calendar.WEDNESDAY;
			break;
		case 4:
			index = Calendar.THURSDAY;
			break;
		case 5:
			index = Calendar.FRIDAY;
			break;
		case 6:
			index = Calendar.SATURDAY;
			break;
		}
		return index;
	}

	public void setActive(boolean active) {
		// setSelected does not fire an ActionEvent, so listeners are not notified.
		_activeFlag = active;
		_active.setSelected(active);
	}
}
