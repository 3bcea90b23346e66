/*
 * Opens URLs, local files and the companion applications by starting native processes, choosing
 * the command from the os.name system property. On Mac OS it uses open or an app bundle path, on
 * Windows it goes through rundll32's FileProtocolHandler, and elsewhere it probes for a browser
 * with which or runs a brand-named executable. launchIndirect writes a meta-refresh page to
 * temp.html and passes it to launch. Failures are caught and printed as stack traces rather than
 * thrown to the caller.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FileWriter;

import uk.co.solvifen.backup.CSVPairsFile;

public class BrowserLauncher
{

	
	private static boolean isMac()
	{

		return System.getProperty("os.name").startsWith("Mac OS");
	}

	private static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}
	private static String getBrand()
	{
		// Reads the Brand Name entry of clientInformation.csv, which names the Mac bundle and the
		// Linux executable.
		return new CSVPairsFile("clientInformation.csv").getValue("Brand Name", "");
	}

	public static void launch(String url) 
	{
		try 
		{
			if (isMac())
			{
				Runtime.getRuntime().exec(new String[]{"open", url});
			}
			else if (isWindows())
			{
				// The target is passed as its own argument, so Runtime.exec does not split it on
				// whitespace.
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			}
			else
			{
				String browser = null;

				String[] browsers = {"firefox", "mozilla-firefox", "opera", "mozilla", "konqueror", "epiphany", "netscape"};

				// Stops at the first candidate for which which exits with status 0, so list order
				// sets the preference.
				for (int i = 0; ((i < browsers.length) && (browser == null)); i++)
				{
					if (Runtime.getRuntime().exec(new String[] { "which", browsers[i] }).waitFor() == 0)
					{
						browser = browsers[i];
					}
				}

				if (browser == null)
				{
					throw new Exception("Could not find web browser.");
				}

				// A url naming an existing local file, such as temp.html, is made absolute so the
				// browser gets a full path.
				File file = new File(url);
				if (file.exists())
				{
					url = file.getAbsolutePath();
				}
				
				Runtime.getRuntime().exec(new String[] { browser, url });
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void launchIndirect(String url)
	{
		try
		{
			File file = new File("temp.html");
			
			String code = "<html><head><title>Redirecting</title>" +
			                         "<meta http-equiv=\"refresh\" content=\"0;URL=" + url + "\"></head>" +
			                         "<body>" +
			                         "<a href=\"" + url + "\">Click here if you are not redirected</a>" +
			                         "</body></html>";
			
			FileWriter fw = new FileWriter(file);
			fw.write(code);
			fw.flush();
			fw.close();
			
			launch("temp.html");
			// exec does not wait for the browser, so the page is only marked for deletion at JVM
			// exit, leaving it readable meanwhile.
			file.deleteOnExit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void launchBackupApplication()
	{
		launchApplication(false);
	}
	public static void launchRegistrationForm()
	{
		launchApplication(true);
	}
	
	private static void launchApplication(boolean launchRegistration)
	{
		try
		{
			String[] evs = null;

			if (isMac())
			{
				String exename = null;
				if (launchRegistration)
				{
					exename = "RegistrationForm.app/Contents/MacOS/RegistrationForm";
				}
				else
				{
					String brand = getBrand();
					// For example, brand Backup gives Backup.app/Contents/MacOS/Backup, relative
					// to the working directory.
					exename = brand + ".app/Contents/MacOS/" + brand;
				}
				
				evs = new String[] { exename };
				
			}
			else if (isWindows())
			{
				evs = new String[] { "rundll32", "url.dll,FileProtocolHandler", (launchRegistration ? "RegistrationForm.exe" : "BackupGUI.exe") };	
			}
			else
			{
				// For example, brand My Backup gives my_backup_gui; that file is used if present,
				// otherwise the executable My_Backup is used.
				String brand = getBrand().replace(' ', '_');
				String guiName = brand.toLowerCase() + "_gui";

				String filename = null;
				
				if (new File(guiName).exists())
				{
					filename = new File(guiName).getAbsolutePath();
				}
				else
				{
					filename = new File(brand).getAbsolutePath();
				}
				

				if (launchRegistration)
				{
					evs = new String[] { filename, "registration" };
				}
				else 
				{
					evs = new String[] { filename };
				}
			}

			Runtime.getRuntime().exec(evs); 
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
}
