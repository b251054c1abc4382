/*
 * Filename filter accepting only names that begin with the given prefix; the directory argument is
 * ignored.
 */
package com.mimevex.vsphere;

import java.io.File;
import java.io.FilenameFilter;

class FileFilterStartWith implements FilenameFilter {
    private String startWith;
    public FileFilterStartWith(String startWith){
    	this.startWith = startWith;
    }
    public boolean accept(File dir, String name){
        return(name.startsWith(startWith));
    }
}
