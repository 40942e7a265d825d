/*
 * Holds four values fixed at construction for one form attachment: a File, a name, the form's file
 * name and a declared content type, each returned by its getter.
 */
package eu.prideno.wwwsrv;

import java.io.File;

public class FormAttachmentFile
{
    private final File file;
    private final String name;
    private final String formFileName;
    private final String declaredContentType;

    public FormAttachmentFile(File file, String name, String formFileName,
            String declaredContentType)
    {
        this.file = file;
        this.name = name;
        this.formFileName = formFileName;
        this.declaredContentType = declaredContentType;
    }
    public File getFile() { return file; }
    public String getName() { return name; }
    public String getFormFileName() { return formFileName; }
    public String getDeclaredContentType() { return declaredContentType; }
}
