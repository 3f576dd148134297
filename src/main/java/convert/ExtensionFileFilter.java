/*
 * Drives a Swing file chooser's view of files. Folders always pass so the user can browse into
 * them. A file passes only when the text after its last dot matches a listed extension, ignoring
 * case.
 */
package convert;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files whose extension is one of those given, compared case-insensitively.
 */
public class ExtensionFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        // A name without a dot, such as "ditamap", is rejected here. Only the text after the last
        // dot counts, so "x.tar.gz" is tested as "gz".
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1);
        for (String ok : extensions) {
            if (extension.equalsIgnoreCase(ok)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
