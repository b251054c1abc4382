/*
 * Filename filter accepting names with a given ending, except those that start with the FileUtils
 * restore prefix.
 */
package com.mimevex.vsphere;

import java.io.File;
import java.io.FilenameFilter;

class FileFilterExtension implements FilenameFilter {
    private String fileExtension;
    public FileFilterExtension(String fileExtension){
    	this.fileExtension = fileExtension;
    }
    public boolean accept(File dir, String name){
        // Plain case-sensitive suffix test; no dot is added to the extension.
        return(name.endsWith(fileExtension) && !(name.startsWith(FileUtils.restorePrefixName)));
    }
}
