package eu.prideno.wwwsrv;

/**
 * Escaping applied to the data values a template prints.
 * HTML escapes the markup characters (the ampersand stays, so values already escaped by !html are not escaped twice),
 * SQL doubles the single quotes; a combined restriction applies both in order.
 */
public class CharsetRestrictions
{
    /**
     * Pairs are applied in array order, each being a search string followed by its replacement.
     */
    public static final CharsetRestrictions HTML = new CharsetRestrictions(new String[] { "<", "&lt;", ">", "&gt;", "\"", "&quot;", "'", "&#39;" });
    public static final CharsetRestrictions SQL = new CharsetRestrictions(new String[] { "'", "''" });

    private final String[] replacements;
    private final CharsetRestrictions first;
    private final CharsetRestrictions second;

    private CharsetRestrictions(String[] replacements)
    {
        this.replacements = replacements;
        this.first = null;
        this.second = null;
    }

    public CharsetRestrictions(CharsetRestrictions first, CharsetRestrictions second)
    {
        this.replacements = null;
        this.first = first;
        this.second = second;
    }

    public String apply(String value)
    {
        // first runs before second. HTML then SQL turns ' into &#39;, which has no quote left for
        // SQL; SQL then HTML gives &#39;&#39;.
        if (replacements == null) return second.apply(first.apply(value));
        for (int i = 0; i < replacements.length; i += 2) {
            value = value.replace(replacements[i], replacements[i + 1]);
        }
        return value;
    }
}
