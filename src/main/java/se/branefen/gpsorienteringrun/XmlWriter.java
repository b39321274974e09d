/*
 * Writes an indented XML file as UTF-8, one element per line, starting with an XML declaration.
 * Callers open elements with startTag or startTagWithAttribute and close them in reverse order
 * with endTag. endTag takes each name from a stack, so opens and closes must balance, while leaf
 * elements are written whole. Write errors are caught in each method and not passed on. close must
 * be called to flush the buffered writer.
 */
package se.branefen.gpsorienteringrun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Stack;

public class XmlWriter implements AutoCloseable {

	private Writer out;
    /**
     * Holds the open tag names unescaped; depth mirrors its size and sets an indent of two spaces
     * per level.
     */
    private Stack tagStack = new Stack();
    private int depth = 0;
  
    /**
     * Failure to open the file is rethrown unchecked, so the constructor never returns a writer
     * without an output.
     */
    XmlWriter(File out) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(out);
			this.out = new OutputStreamWriter(fos, "UTF-8");
			this.out.write("<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	  
    public void startTag(String aTag) {

    	try {
            // The indent is cut from a fixed run of spaces, so depth*2 may not exceed that
            // literal's length or substring throws.
            out.write("                                                       ".substring( 0, depth * 2));
    		out.write("<" + escapeXml(aTag) + ">\n");
            this.depth++;
            this.tagStack.push(aTag);
    	} catch (IOException e) {
    	}
    }
    
    public void endTag() {
    	try {
    		// Closing with nothing open throws EmptyStackException, which the IOException handler
    		// does not catch, so it reaches the caller.
    		if (depth <= 0)
    			throw new EmptyStackException();

            this.depth--;
            String tag = (String)this.tagStack.pop();

            out.write("                                                       ".substring( 0, depth * 2));
    		out.write("</" + escapeXml(tag) + ">\n");
            
    	
    	} catch (IOException e) {
    	}
    }
    
    public void startTagWithAttribute(String aTag, String aAttribute) {
    	    	
    	try {
            out.write("                                                       ".substring( 0, depth * 2));
    		// Only aTag is pushed, so the matching endTag writes a closing tag without the
    		// attribute text; the attribute is passed through escapeXml together with the tag,
    		// which leaves quotes unchanged.
    		out.write("<" + escapeXml(aTag + " " + aAttribute) + ">\n");
            this.depth++;
            this.tagStack.push(aTag);
    	} catch (IOException e) {
    	}
    }
    
    public void writeElement(String aTag, String aValue) {
    	try {
            out.write("                                                       ".substring( 0, depth * 2));
    		out.write("<" + escapeXml(aTag) + ">" + escapeXml(aValue) + "</" + escapeXml(aTag) + ">\n");
    	} catch (IOException e) {
    	}
    }
    
    public void close() {
    	try {
			out.close();
		} catch (IOException e) {
		}
    }
    
    public void writeEmptyElement(String aTag, String aAttr) {
    	// Quotes in the attribute text stay unchanged here; escapeAttribute also replaces them.
    	writeEscapedEmptyElement(aTag, escapeXml(aAttr));
    }

    // Like writeEmptyElement, for attributes whose values were escaped with escapeAttribute
    public void writeEscapedEmptyElement(String aTag, String aAttr) {
    	try {
            out.write("                                                       ".substring( 0, depth * 2));
    		out.write("<" + escapeXml(aTag) + " " + aAttr + "/>\n");
    	} catch (IOException e) {
    	}
    }

    // Escapes a value to stand between the double quotes of an attribute; null is written as "null", as append does
    static String escapeAttribute(String aValue) {
    	// Quotes are replaced last so the ampersand of &quot; is not escaped again.
    	return escapeXml(String.valueOf(aValue)).replace("\"", "&quot;");
    }

    private static String escapeXml(String aValue) {
    	// Ampersands go first so entities added by the next two steps are not escaped again: a<b&c
    	// becomes a&lt;b&amp;c, whereas handling < first would give a&amp;lt;b&amp;c.
    	String s1 = aValue.replaceAll("&", "&amp;");
    	String s2 = s1.replaceAll("<", "&lt;");
    	String s3 = s2.replaceAll(">", "&gt;");
    	return s3;
    }
}
