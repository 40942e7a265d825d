/*
 * Turns a boolean into text in one of five styles: yes/no, true/false or checked/empty; the Empty
 * variants return an empty string when not defined, the others ignore defined.
 */
package eu.prideno.wwwsrv;

enum GxBooleanConvert
{
    YesNo,
    YesNoEmpty,
    Checkbox,
    TrueFalse,
    TrueFalseEmpty;
    
    public String convert(boolean defined, boolean value)
    {
        switch (this)
        {
            case YesNo: return (value ? "yes" : "no");
            case YesNoEmpty: return (defined ? ((value ? "yes" : "no")) : "");
            case TrueFalse: return (value ? "true" : "false");
            case Checkbox: return (value ? "checked" : "");
            case TrueFalseEmpty: return (defined ? ((value ? "true" : "false")) : "");
            default:
                return "";
        }
    }
}
