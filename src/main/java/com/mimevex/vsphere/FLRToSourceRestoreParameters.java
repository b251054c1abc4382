/*
 * Package-private holder of plain restore settings: a file path, guest credentials, three int
 * codes, file time and attribute strings, and a temp folder, all defaulting to null or 0.
 */
package com.mimevex.vsphere;

class FLRToSourceRestoreParameters {

	String restoreFilePath         = null;
	String sourceGuestUserName     = null;
	String sourceGuestPassword     = null;
	int processType                = 0 ;
	int restoreType                = 0 ;
	int needToCreateFile           = 0 ;

	String fileCreationTime         = null;
	String fileAccessTime           = null;
	String fileModificationTime     = null;
	String fileAttribute            = null;
	String vmTempFolder             = null;
}
