package com.welbenex.ebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Stack;

/**
 * This class encapsulates a parsed XML doc and provides an API to traverse it.
 */
public class XMLDoc {
  
    public enum XMLVALUETYPE {NONE, STRING, CHAR, INTEGER, DOUBLE, TIMESTAMP, BOOLEAN, XMLDOC};
    
    private String                  _xml;
    private String                  _attrs;
    private String                  _text;
    private boolean                 _textIsAttr;
    private boolean                 _ignoreAttributes;                  // Some tags won't have attributes, but may contain text which would make the attr parser laugh...
    /**
     * Nested documents found as tag bodies. nextXMLDoc and nextString pop the newest one.
     */
    private Stack<XMLDoc>           _containedXmlDoc;

    
    /**
     * Keeps only the span from the first '<' that does not start "<?" to the last '>'. For
     * example, "<?xml version='1.0'?>\n<a>1</a>\n" becomes "<a>1</a>". With no '>' past index 0,
     * _xml is null and hasTags is false.
     */
    public XMLDoc(String xml) {
      int     start = 0, finish;
      
      // Skip past encoding tags
      while (start < xml.length())
      {
        if (((start+1) < xml.length()) && (xml.charAt(start) == '<') && (xml.charAt(start+1) == '?'))
          for (start += 2; (start < xml.length()) && (xml.charAt(start) != '>'); start++);
        else if (xml.charAt(start) == '<')
          break;
        else
          start++;
      }
      
      // Back up to the last ">"
      for (finish = xml.length()-1; (finish > 0) && (xml.charAt(finish) != '>'); finish--);
      if (finish > 0)
        _xml = xml.substring(start, finish+1);
      else
        _xml = null;
      _attrs = null;
      _ignoreAttributes = false;
      
      _text = null;
      _textIsAttr = false;
      _containedXmlDoc = new Stack<XMLDoc>();
    }
    
    /**
     * Return true if this XMLDoc has more tags or attributes
     * 
     * @return    true if this XMLDoc has more tags or attributes
     */
    public boolean hasNext() {
      return hasTags() || hasAttributes();
    }
    
    /**
     * Return true if this XMLDoc has more tags
     * 
     * @return true if this XMLDoc has more tags
     */
    public boolean hasTags() {
      return (_xml != null) && !_xml.isEmpty();
    }
    
    /**
     * Return true if this XMLDoc has more attributes
     * 
     * @return true if this XMLDoc has more attributes
     */
    public boolean hasAttributes() {
      return !_ignoreAttributes && (_attrs != null) && !_attrs.isEmpty();
    }
    
    /**
     * Ignore the next tag's attributes.  Call nextTag() or nextXMLDoc() to ignore the next tag.
     */
    public void ignoreAttributes() {
      _attrs = null;
      _ignoreAttributes = true;
    }
    
    /**
     * Allow the next tag's attributes.
     */
    public void allowAttributes() {
      _ignoreAttributes = false;
    }

    /**
     * Find the first occurrence of a string in a string
     * @param source  the string to be searched
     * @param search  the string to look for
     * @return        the index of the first occurrence or -1
     */
    private int indexOf(String source, String search) {
      int posn = 0;
      int len = source.length();
      int searchlen = search.length();
      int searchposn = 0;
      char quote;
      while (posn < len) {
        if ((source.charAt(posn) == '\'') || (source.charAt(posn) == '"')) {
          quote = source.charAt(posn++);
          while ((posn < len) && (source.charAt(posn) != quote)) posn++;
          if (posn >= len)
            return -1;
          searchposn = 0;
        }
        if ((source.charAt(posn) == '[') && source.startsWith("[CDATA[", posn)) {
          posn += 7;
          while ((posn < len) && ((source.charAt(posn-1) != ']') || (source.charAt(posn) != ']'))) posn++;
          if (posn >= len)
            return -1;
          posn--;                               // back to the closing "]]", which a CDATA body's end tag starts with
          searchposn = 0;
        }
        if (source.charAt(posn++) == search.charAt(searchposn)) {
          if (++searchposn >= searchlen)
            return posn - search.length();
        } else if (searchposn > 0) {
          // After a failed partial match, restart one character after where it began, so "ab" is
          // still found at 1 in "aab".
          posn = posn - searchposn;
          searchposn = 0;
        }
      }
      
      return -1;
    }

    /**
     * Get the next tag and position to that tag's text or attributes
     * 
     * @return   the next tag, or null if there is no next tag
     */
    public String  nextTag() {
      String  tagName, endtagstr;
      int     bl, gt, lt, endTag, endtaglen;
      
      if (_xml == null)
        return null;
      
      lt = indexOf(_xml, "<");
      if (lt != 0)
        _xml = _xml.substring(lt);
      gt = indexOf(_xml, ">");
      // "<a>" has gt 2, the shortest tag with a name, so anything shorter ends parsing.
      if ((gt < 2) || (_xml.charAt(0) != '<'))
      {
        _xml = null;
        return null;
      }
      
      // Extract the tag name and attributes
      bl = indexOf(_xml, " ");
      // Only a space separates the name from the attributes; a tab or newline stays part of the
      // name.
      if ((bl > 0) && (bl < gt)) {
        tagName = _xml.substring(1, bl);
        if (_ignoreAttributes)
          _attrs = null;
        else
          _attrs = _xml.substring(bl+1, gt);
      } else {
        tagName = _xml.substring(1, gt);
        _attrs = null;
      }
      if (_xml.charAt(1) == '/') {
        // End tag: return its name with empty text
        tagName = _xml.substring(2, gt);
        _xml = _xml.substring(gt+1);
        _text = "";
        return tagName;
      }
      
      if (_xml.charAt(gt-1) == '/') {
        // Self closing tag - no text or children, try again
        _xml = _xml.substring(gt+1);
        // Recurses once per consecutive self-closing tag.
        return nextTag();
      }
      
      // Handle CDATA by looking for the "]]>" end tag instead of the usual one.
      boolean cdata;
      // For "<s><![CDATA[a<b]]></s>", gt is 2 and the nine characters after it are "<![CDATA[". gt
      // becomes 11, and the body "a<b" is kept as text, not parsed.
      if ((_xml.length() > (gt+10)) && "<![CDATA[".equals(_xml.substring(gt+1, gt+10))) {
        gt += 9;
        endtagstr = "]]></" + tagName + ">";
        cdata = true;
      } else {
        endtagstr = "</" + tagName + ">";
        cdata = false;
      }
      endtaglen = endtagstr.length();
      
      // Find the end tag
      endTag = indexOf(_xml, endtagstr);
      if (endTag < 0) {
        _xml = null;
        return null;
      }
      _text = _xml.substring(gt+1, endTag);
      _xml = _xml.substring(endTag+endtaglen);
      if (!cdata) {
        // Text before the first child tag is dropped, so mixed content keeps only the tags.
        lt = indexOf(_text, "<");
        if (lt > 0)
          _text = _text.substring(lt);
        if ((_text.length() > 0) && (_text.charAt(0) == '<')) {
          _containedXmlDoc.push(new XMLDoc(_text));
          // The nested document inherits the ignore-attributes setting.
          if (_ignoreAttributes)
            _containedXmlDoc.peek().ignoreAttributes();
          _text = null;
        }
      }
      
      _textIsAttr = false;
      return tagName;
    }
    
    
    /**
     * Return the type of the next value
     * 
     * @return the type of the next value (XMLDOC for contained tags, unless positioned on an attribute)
     */
    public XMLVALUETYPE nextType() {
      
      // A pending nested document outranks the text unless positioned on an attribute. The checks
      // run in order, so "7" is CHAR rather than INTEGER, "22" is INTEGER and "1.5" is DOUBLE.
      // Values such as "1e5" or "3000000000" fall through to the timestamp test.
      if (!_textIsAttr && !_containedXmlDoc.isEmpty())
        return XMLVALUETYPE.XMLDOC;
      
      if (_text == null)
        return XMLVALUETYPE.NONE;
      
      if (_text.length() == 1)
        return XMLVALUETYPE.CHAR;
      else if ("true".equalsIgnoreCase(_text) || "false".equalsIgnoreCase(_text))
        return XMLVALUETYPE.BOOLEAN;
      
      try {
        if (_text.contains(".")) {
          Double.parseDouble(_text);
          return XMLVALUETYPE.DOUBLE;
        } else {
          Integer.parseInt(_text);
          return XMLVALUETYPE.INTEGER;
        }
      } catch (NumberFormatException e) {};
      if (EBP.parseTimestamp(_text) != null)
        return XMLVALUETYPE.TIMESTAMP;

      return XMLVALUETYPE.STRING;
    }
    
    /**
     * Position to the next attribute
     * 
     * @return   the next attribute name, or null if there is no next attribute
     */
    public String  nextAttribute() {
      int     start, end, qlen;
      String  attrName;
      String  quote1;
      String  quote2;                     // alternate terminator, for CDATA and unquoted values
      int     len;                        // attributes length
      
      if (_attrs == null)
        return null;
      
      // Skip leading whitespace
      for (start = 0; (start < _attrs.length()) && (_attrs.charAt(start) == ' '); start++);
      
      // Extract the attribute name
      for(end = start+1; (end < _attrs.length()) && (_attrs.charAt(end) != '='); end++);
      attrName = _attrs.substring(start, end);
      if (end >= _attrs.length()) {
        _attrs = null;
        _text = "";
        return attrName;
      }
      
      // Extract the value
      quote1 = _attrs.substring(end+1, end+2);
      quote2 = null;
      
      // Detect CDATA and "" or '' delimited values
      if ((_attrs.charAt(end+1) == '[') && _attrs.substring(end+1, end+8).equals("[CDATA[")) {
        quote2 = quote1;
        quote1 = "]]";
        start = end + 8;
      } else if ((quote1.charAt(0) == '\'') || (quote1.charAt(0) == '"'))
        start = end + 2;
      else {
        quote1 = " ";
        quote2 = ">";
        start = end + 1;
      }
      end = start;
      qlen = quote1.length();
      // This is the last start index that leaves room for a qlen-long window. With 10 characters
      // and "]]", the last window is 8..10.
      len = _attrs.length() - qlen + 1;
      for(; (end < len) && !_attrs.substring(end,end+qlen).equals(quote1) && ((quote2 == null) || !_attrs.substring(end,end+qlen).equals(quote2)) ; end++);
      _text = _attrs.substring(start, end);
      // Math.min covers an unterminated value, which consumes all remaining attributes.
      _attrs = _attrs.substring(Math.min(end+qlen, _attrs.length()));
      _textIsAttr = true;
      return attrName;  
    }
    
    public XMLDoc  nextXMLDoc() {
      if (_containedXmlDoc.isEmpty())
        return null;
      return _containedXmlDoc.pop();
    }
    
    /**
     * With no text but a pending nested document, this pops that document and returns its raw XML,
     * so a later nextXMLDoc will not see it.
     */
    public String  nextString() {
      if ((_text == null) && !_containedXmlDoc.isEmpty())
        return _containedXmlDoc.pop()._xml;
      return _text;
    }
    
    /**
     * Null or empty text reads as a space.
     */
    public char  nextChar() {
      if ((_text == null)||(_text.isEmpty()))
        return ' ';
      return _text.charAt(0);
    }

    /**
     * Null for empty or unparsable text, including values outside int range.
     */
    public Integer  nextInteger() {
      if ((_text == null)||(_text.isEmpty()))
        return null;
      Integer  result = null;
      try {
        result = Integer.parseInt(_text);;
      } catch (NumberFormatException e) {
      }
      return result;
    }
    
    public Double  nextDouble() {
      if ((_text == null)||(_text.isEmpty()))
        return null;
      Double  result = null;
      try {
        result = Double.parseDouble(_text);
      } catch (NumberFormatException e) {
      }
      return result;
    }
    
    // TODO:  can we switch to ISO-8601?
    public Date  nextTimestamp() {
      if ((_text == null)||(_text.isEmpty()))
        return null;
      return EBP.parseTimestamp(_text);
    }
    
    public Boolean nextBoolean() {
      if ((_text == null)||(_text.isEmpty()))
        return null;
      if (_text.equalsIgnoreCase("true"))
        return true;
      if (_text.equalsIgnoreCase("false"))
        return false;
      return null;
    }
    
    @Override
    public String  toString() {
      return "XMLDoc[" + _xml + "]";
    }
    
    
    // *************************************************************************************************************************************
    // Unit Test
    // *************************************************************************************************************************************
    private static int   indent = 0;
    

    /**
     * A zero width is not a valid format, so indent 0 prints the line unpadded. Otherwise "" is
     * left-justified to indent spaces.
     */
    static private void  indentpr(String  line) {
      if (indent > 0)
        System.out.println(String.format("%1$-" + indent + "s%2$s", "", line));
      else
        System.out.println(String.format("%1$s", line));
    }
    
    /**
     * Prints each tag's value, then walks its attributes through the same switch. Nested documents
     * print 4 columns deeper.
     */
    static private void print(XMLDoc  xd) {
      while (xd.hasNext()) {
        String     name, prefix;
        XMLVALUETYPE type;
        
        name = xd.nextTag();
        if (name == null)
          return;
        prefix = "      tag  ";
        while(true) {                        // end infinite loop below with break
          switch(type = xd.nextType()) {
          case STRING:
            indentpr(prefix + name + "[" + type.name() + "]=" + xd.nextString());
            break;
          case CHAR:
            indentpr(prefix + name + "[" + type.name() + "]=" + xd.nextChar());
            break;
          case INTEGER:
            indentpr(prefix + name + "[" + type.name() + "]=" + xd.nextInteger());
            break;  
          case TIMESTAMP:
            indentpr(prefix + name + "[" + type.name() + "]=" + xd.nextTimestamp());
            break;  
          case BOOLEAN:
            indentpr(prefix + name + "[" + type.name() + "]=" + xd.nextBoolean());
            break;  
          case XMLDOC:
            indentpr(prefix + name + ":");
            indent += 4;
            print(xd.nextXMLDoc());
            indent -= 4;
            break;  
          default:
            System.out.println("   error, next tag " + name + " is of type " + type.name());
          }
          if (xd.hasAttributes()) {
            name = xd.nextAttribute();
            prefix = "          attr ";
          } else
            break;
        }
      }
    }
    
    /**
     * This is a unit test for the class XMLDoc
     * 
     * @param args   a filename containing a test xml doc, or a test xml doc
     */
    public static void main(String[] args) {
      
      String   xml = "";
      
      FileInputStream is;
      int      ii;
      StringBuilder  sb;
      
      // One readable file name is read byte by byte, each byte becoming one char. Other arguments
      // are joined with no separator, and no arguments selects the built-in sample.
      if ((args.length == 1) && (new File(args[0])).canRead()) {
        try {
          is = new FileInputStream(args[0]);
          sb = new StringBuilder();
          while ((ii = is.read()) >= 0) {
            sb.append((char) ii);
          }
          is.close();
          xml = sb.toString();
        } catch (FileNotFoundException e) {
          System.out.println("error opening file '" + args[0] + "'");
          return;
        } catch (IOException e) {
          System.out.println("error reading file '" + args[0] + "'");
          return;
        }
      } else if (args.length >= 1) {
        for (String anArg : args)
          xml += anArg;
      } else
        xml =  "<a><b name=\"value\">[CDATA[hi</b>there]]</b><c>22</c><d>false</d><e>X</e><f>1963-09-08T08:30:00</f><g><h>44</h><i>true</i></g></a>";
      System.out.println("XMLDoc unit test");
      System.out.println("  parsing: '" + xml + "'");
      System.out.println();
      
      XMLDoc xd = new XMLDoc(xml);
      print(xd);
    }

}
