package uk.co.solvifen.backup.client;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Swing text model that accepts only characters found in the restriction string, for example
 * limiting a field to digits.
 */
public class RestrictedDocument extends PlainDocument {

	  private String _restriction;
	  
	  //--------------------------------------------------------------------  	
	  public RestrictedDocument(String restriction) {
	    super ();
	    _restriction = restriction;
      }
	      
	  //---------------------------------------------------------------------
	  public void insertString (int offs,
							    String str,
							    AttributeSet a) throws BadLocationException
	 { 
	    // Null text is ignored without an error.
	    if (str == null) return;
						    	
	    // Don't insert any character outside of the restriction
        StringBuffer buffer = new StringBuffer ();	                    	
	    // Each character is kept only if it occurs in the restriction; with restriction
	    // "0123456789", inserting "a1b2" stores "12", and text with no allowed character inserts
	    // an empty string.
	    for (int i = 0; i < str.length(); i++)
	      if (_restriction.indexOf (str.charAt (i)) != -1) 
	        buffer.append (str.charAt (i));

	    super.insertString (offs, buffer.toString(), a);
     }
	  
} //class RestrictedDocument
