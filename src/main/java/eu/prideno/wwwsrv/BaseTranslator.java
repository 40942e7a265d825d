package eu.prideno.wwwsrv;

/**
 * A language of the site: its symbol, its name and the translations of the text symbols.
 * The base translator holds no translations and can't define any.
 */
public class BaseTranslator
{
    private final String symbol;
    private final String name;

    public BaseTranslator(String symbol, String name)
    {
        this.symbol = symbol;
        this.name = name;
    }

    public String getSymbol() { return symbol; }
    public String getName() { return name; }

    /**
     * @return the translation of the symbol or null when there is none
     */
    public String translate(String symbol)
    {
        // Always null in the base translator; only subclasses can return translations.
        return null;
    }

    protected void define(String symbol, String value)
    {
        // Always throws here; subclasses must override it to accept definitions.
        throw new RuntimeException("The translator \"" + this.symbol + "\" is read-only");
    }
}
