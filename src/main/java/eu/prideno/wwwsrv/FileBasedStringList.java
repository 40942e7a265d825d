/*
 * String list that also remembers its source File: set directly by loadFromFile, or taken from a
 * ReadyInputStream in loadFromStream; other streams leave the previous file, null at first.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FileBasedStringList extends StringList {
    private File file;

    @Override
    public void loadFromStream(InputStream s) throws IOException {
        super.loadFromStream(s);
        if (s instanceof ReadyInputStream ris) {
            file = ris.getFile();
        }
    }

    @Override
    public void loadFromFile(File file) throws IOException {
        super.loadFromFile(file);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
