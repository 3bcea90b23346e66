/*
 * Reads a comma-separated file once, at construction, into a map from each line's first field to
 * its second field. It then answers string, decimal and hex lookups, each with a default supplied
 * by the caller. Quoted fields may contain commas and doubled quotes. A read or open failure
 * silently ends loading and keeps any pairs already stored. Lines with fewer than two fields are
 * skipped, and a later line with the same key overwrites an earlier one.
 */
package uk.co.solvifen.backup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

public class CSVPairsFile
{
	private HashMap _lines;

	public CSVPairsFile(String fileName)
	{
		_lines = new HashMap();

		try
		{
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line = "";

			StringBuffer sb;
			char c;
			Vector fields;
			boolean instring, lastWasQuote;
			int i;

			line = br.readLine();
			while(line != null)
			{
				if(line != null)
				{
					// Parse the line
					fields = new Vector();
					sb = new StringBuffer();
					instring = lastWasQuote = false;
					for(i = 0; i < line.length();)
					{
						// The index advances here, so every branch below consumes exactly one
						// character.
						c = line.charAt(i++);
						switch(c)
						{
							// A quote toggles quoted mode. A quote that reopens right after a
							// closing quote appends a literal quote, so the input "a""b" parses to
							// a"b.
							case ('"'):
								if(instring)
									instring = false;
								else
								{
									if(lastWasQuote)
										sb.append('"');
									instring = true;
								}
								lastWasQuote = true;
								break;
							case (','):
								// Commas inside quotes are kept as text; outside quotes they end
								// the current field.
								if(instring)
									sb.append(c);
								else
								{
									fields.add(sb.toString());
									sb = new StringBuffer();
								}
								lastWasQuote = false;
								break;
							default:
								sb.append(c);
								lastWasQuote = false;
								break;
						}
					}
					// The last field has no trailing comma, so it is added after the loop. An
					// empty line yields a single empty field and is therefore skipped.
					fields.add(sb.toString());

					// Store the first two fields as a key/value pair
					if(fields.size() > 1)
						_lines.put((String)fields.elementAt(0), (String)fields.elementAt(1));
				}

				line = br.readLine();
			}

			br.close();
		}
		catch(Exception e) { }
	}

	public String getValue(String key, String default_value)
	{
		String ret = default_value;

		if(_lines.containsKey(key))
			ret = (String)_lines.get(key);

		return(ret);
	}

	public int getIntValue(String key, int default_value)
	{
		int ret = default_value;

		if(_lines.containsKey(key))
		{
			try
			{
				// A value that is not a decimal integer, such as "12x", leaves the default in
				// place.
				ret = Integer.parseInt((String)_lines.get(key));
			}
			catch(Exception e) { }
		}

		return(ret);
	}

	/**
	 * Strips an optional 0x or # prefix before parsing base 16, so "0x1F" and "#1F" both give 31;
	 * an unparseable value keeps the default.
	 */
	public int getHexIntValue(String key, int default_value)
	{
		int ret = default_value;

		if(_lines.containsKey(key))
		{
			try
			{
				String value = (String)_lines.get(key);
				if(value.startsWith("0x"))
					value = value.substring(2);
				else if(value.startsWith("#"))
					value = value.substring(1);

				ret = Integer.parseInt(value, 16);
			}
			catch(Exception e) { }
		}

		return(ret);
	}

	public boolean hasKey(String key)
	{
		return(_lines.containsKey(key));
	}
}
