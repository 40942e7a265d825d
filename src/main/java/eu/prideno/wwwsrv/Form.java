/*
 * Wraps submitted field values and uploaded files, with getters that convert a field's text on
 * each call; fixCheckbox writes into the same field map given to the constructor.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.data.DateTime;

import java.util.Map;
import java.util.Set;

public class Form
{
    private final Map<String, String> fields;
    private final Map<String, FormAttachmentFile> files;
    
    Form(Map<String, String> fields, Map<String, FormAttachmentFile> files)
    {
        this.fields = fields;
        this.files = files;
    }
    
    /**
     * A null file map counts as zero files.
     */
    public int getFileCount()
    {
        return files == null ? 0 : files.size();
    }
    
    public Set<String> getFileNames()
    {
        return files.keySet();
    }
    
    public FormAttachmentFile getFile(String name)
    {
        return files.get(name);
    }
    
    /**
     * Throws NumberFormatException when the field is missing or not an integer, since parseInt
     * rejects null too.
     */
    public int getValueInt(String name)
    {
        return Integer.parseInt(getValue(name));
    }

    /**
     * A missing field gives false; t, true, 1, y and yes in any case give true, anything else
     * false.
     */
    public boolean getValueBoolean(String name)
    {
        String v = getValue(name);
        if (v == null) return false;
        return (v.equalsIgnoreCase("t") 
                || v.equalsIgnoreCase("true")
                || v.equalsIgnoreCase("1")
                || v.equalsIgnoreCase("y")
                || v.equalsIgnoreCase("yes"));
    }

    public DateTime getValueDateTime(String name)
    {
        String v = getValue(name);
        return new DateTime(v);
    }

    /**
     * A missing or empty field returns defaultValue; any other text goes to DateTime.
     */
    public DateTime getValueDateTime(String name, DateTime defaultValue)
    {
        String v = getValue(name);
        if (v == null || v.isEmpty()) return defaultValue;
        return new DateTime(v);
    }

    /**
     * Same accepted words as getValueBoolean(name), but a missing or empty field gives
     * defaultValue rather than false.
     */
    public boolean getValueBoolean(String name, boolean defaultValue)
    {
        String v = getValue(name);
        if (v == null || v.isEmpty()) return defaultValue;
        return (v.equalsIgnoreCase("t") 
                || v.equalsIgnoreCase("true")
                || v.equalsIgnoreCase("1")
                || v.equalsIgnoreCase("y")
                || v.equalsIgnoreCase("yes"));
    }
    
    /**
     * Missing and non-numeric fields both give defaultValue, because parseInt(null) also throws
     * NumberFormatException.
     */
    public int getValueInt(String name, int defaultValue)
    {
        try
        {
            return Integer.parseInt(getValue(name));
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }
    
    public String getValue(String name)
    {
        return fields.get(name);
    }
    
    public String getValue(String name, String defaultValue)
    {
        String value = getValue(name);
        if (value == null) return defaultValue;
        return value;
    }

    public Map<String, String> getFields() { return fields; }
    
    /**
     * Adds the field as false only when absent, since browsers leave unchecked checkboxes out of a
     * submitted form.
     */
    public void fixCheckbox(String field)
    {
        if (!getFields().containsKey(field))
        {
            getFields().put(field, "false");
        }
    }
    
    public void fixCheckboxes(String... fields)
    {
        for (String field : fields)
        {
            fixCheckbox(field);
        }
    }    
}
