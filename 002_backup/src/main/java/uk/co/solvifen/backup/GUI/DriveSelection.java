package uk.co.solvifen.backup.GUI;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * Static helpers for choosing the drive used for a local backup.
 */
public class DriveSelection
{

	/**
	 * Yes keeps the detected drive. No, or finding no drive, opens the chooser. Cancel, or closing
	 * the question, returns null without showing the chooser.
	 */
	public static File getDrive(Component parent)
	{
		File bd=findDrive();
		if(bd!=null)
		{
			String s = "Do you want to do a local backup to \"" + getDisplayName(bd) + "\"?";
			int result = JOptionPane.showConfirmDialog(null, s, "Confirm Local Backup Drive",
													   JOptionPane.YES_NO_CANCEL_OPTION,
													   JOptionPane.QUESTION_MESSAGE);
			switch(result)
			{
				case JOptionPane.YES_OPTION: break;
				case JOptionPane.NO_OPTION:  bd=null; break;
				case JOptionPane.CLOSED_OPTION:
				case JOptionPane.CANCEL_OPTION: 
					return null;
				default: 
			}
		}
		if(bd==null)
		{
			// bd is always null here, so the chooser starts from the root of the current
			// directory.
			bd=selectDrive(bd,parent);
		}
		return bd;
	}
    
	public static File selectDrive(File detectedDrive, Component parent)
	{
		// This sets a look-and-feel default, so the label also applies to file choosers created
		// later.
		UIManager.put("FileChooser.fileNameLabelText", "Drive name");
		JFileChooser fc=new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Select Local Backup Drive");
		fc.setApproveButtonMnemonic('S');
		fc.setApproveButtonText("Select Drive");
        
		try
		{
			if(detectedDrive==null)
			{
				// We can't find the drive so get our current directory
				// and then go up until we're at the root drive
				File f=new File("notexist").getCanonicalFile();
				while(f.getParentFile()!=null)
					f=f.getParentFile();
			
				fc.setCurrentDirectory(f);
				fc.changeToParentDirectory();
			}
			else
			{
				// Show the drive's parent with the drive selected
				fc.setCurrentDirectory(detectedDrive);
				fc.changeToParentDirectory();
				fc.setSelectedFile(detectedDrive);
			}
		}
		catch(Exception e){}
        
		return (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)?fc.getSelectedFile():null;
	}

	public static File findDrive()
	{
		FileSystemView fsv=FileSystemView.getFileSystemView();
		File f=null;
		File[] paths;
		
		// Filesystem roots
		paths = File.listRoots();
		Arrays.sort(paths);
		
		// Walks the sorted roots from last to first, so of several removable disks the last-sorted
		// is kept (E: over D:). A labelled drive wins wherever it is.
		for(int i=paths.length-1;i>=0;--i)
		{
			try
			{
				String description = fsv.getSystemDisplayName(paths[i]);
				String driveType = fsv.getSystemTypeDescription(paths[i]);
				// Case-insensitive substring match on the drive's display name.
				if(description!=null && (description.toLowerCase().indexOf("backupdrive")!=-1))
				{
					// The drive has a label that marks it as the backup drive
					return paths[i];
				}
				if((driveType != null) && (f==null) && driveType.equalsIgnoreCase("removable disk"))
				{
					// Remember the first removable disk found in case
					// none has the backup drive label
					f=paths[i];
				}
			}
			catch (Exception e)
			{ }
		}
		// No labelled drive, so fall back to the removable disk, if any
		return f;
	}

	/**
	 * Returns the path string when f is not a drive or the system name cannot be read.
	 */
	public static String getDisplayName(File f)
	{
		String name;
		FileSystemView fsv=FileSystemView.getFileSystemView();

		name=f.toString();
		try
		{
			if(fsv.isDrive(f))
			{
				name=fsv.getSystemDisplayName(f);
			}
		}
		catch (Exception e)
		{
		}
		return name;
	}

}
