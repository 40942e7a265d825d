package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

import java.util.TreeMap;

/**
 * Class representing a MIME Type Header, that is produced for content headers.
 */
public final class MimeHeader
{
  /** Create a MIME header object by basing on string in that form. */
  public MimeHeader(String data)
  {
    // A null string leaves both the value and the properties empty.
    complete(data);
  }

  /** String value.
   */
  private String value = null;

  /** map of properties */
  private TreeMap<String, String> properties = new TreeMap<>(String::compareToIgnoreCase);

  /**
   * Can be called repeatedly. The first ";"-separated element becomes the value only while no
   * value is set. Later calls treat every element as a property, and a repeated name overwrites
   * the earlier one.
   */
  public void complete(String data)
  {
    if (data == null) return;

    StringList list = new StringList();
    list.setBreakLine(";");
    list.setNameValueSeparator("=");
    list.setText(data);

    int start = 0;
    if (list.count() > 0)
    {
      if (value == null)
      {
        value = list.get(0).trim();
        // A value that starts with a quote loses its first and last characters.
        if (value.startsWith("\"")) value = value.substring(1, value.length() - 1).trim();
        start = 1;
      }
    }
    for(int i = start; i < list.count(); i++)
    {
      String pvalue = list.getValueFromIndex(i).trim();
      String name = list.getName(i).trim();
      if (name.startsWith("\"")) name = name.substring(1, name.length() - 1).trim();
      if (pvalue.startsWith("\"")) pvalue = pvalue.substring(1, pvalue.length() - 1).trim();
      properties.put(name, pvalue);
    }
  }

  /** Returns the value of the MIME Header. */
  public String getValue()
  {
    return value;
  }

  @SuppressWarnings("unused")
  /** Returns true if header has no value. */
  public boolean isEmpty()
  {
    return value == null;
  };

  public boolean isPropertyExisting(String name)
  {
    return properties.containsKey(name);
  }

  public String getProperty(String name)
  {
    return properties.get(name);
  }

  @Override
  public String toString()
  {
    return "" + value;
  }

  boolean hasValue()
  {
    return (value != null) && !value.isEmpty();
  }
}
