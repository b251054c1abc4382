/*
 * Writes a VMware .vmx configuration file for a VM into a temporary folder and reports the outcome
 * as a two-element string array. buildVmFile assembles fixed key = "value" lines with the given
 * hardware version, name and UUID, then gets the guestOS value from processOsType. processOsType
 * splits the OS description and, for Windows, goes through parseWindowsOs and then getVmwOsType to
 * turn edition and bitness into a guest id. buildVmFile stores hostVersion before the OS is
 * processed, because getVmwOsType reads it to decide whether Windows 8 and 2012 ids are offered.
 * The instance fields osType, osBitVersion and is64bitOs carry the parsed OS data between these
 * private methods.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VmxBuilder {
	private Logger vLogger = null;
	
	private String hostVersion = null;
	/**
	 * Starts true; processOsType clears it for a "32-bit" description, and the Windows mapping
	 * reads it to choose 64-bit or 32-bit ids.
	 */
	private boolean is64bitOs = true;
	
	public VmxBuilder(Logger vLogger) {
		this.vLogger = vLogger;
	}
	
	public boolean generateNewUUID = false;

    /**
     * Set by processOsType to the description text before the last comma and to the trimmed
     * bitness text after it.
     */
    String osType = null, osBitVersion =null;
    
    
    /**
     * 
     * @param vmHwVersion
     * @param vmName
     * @param tempLoc
     * @return status and the vmx file path, or "Failed" and an error message
     */
    String[] buildVmFile(final String hostVersion,String vmHwVersion,String vmName,String Os,String VmUuid,String tempLoc)
    {
    	vLogger.debug("VmxBuilder :: Entry : ");
    	vLogger.debug("hostVersion - {}, vmHwVersionvmName - {}, Os - {}, tempLocation - {}", new String[]{hostVersion,vmHwVersion,vmName,Os,tempLoc});
    	// Must be set before processOsType runs, because getVmwOsType calls hostVersion.startsWith
    	// and would throw NullPointerException on null.
    	this.hostVersion = hostVersion;
    	StringBuilder builder=new StringBuilder();

    	builder.append(".encoding = \"UTF-8\"\n");
    	builder.append("config.version = \"8\"\n");
    	builder.append("virtualHW.version = \""+vmHwVersion+"\"\n");

    	builder.append("pciBridge0.present = \"TRUE\"\n");
    	builder.append("pciBridge4.present = \"TRUE\"\n");
    	builder.append("pciBridge4.virtualDev = \"pcieRootPort\"\n");
    	builder.append("pciBridge4.functions = \"8\"\n");

    	builder.append("pciBridge5.present = \"TRUE\"\n");
    	builder.append("pciBridge5.virtualDev = \"pcieRootPort\"\n");
    	builder.append("pciBridge5.functions = \"8\"\n");

    	builder.append("pciBridge6.present = \"TRUE\"\n");
    	builder.append("pciBridge6.virtualDev = \"pcieRootPort\"\n");
    	builder.append("pciBridge6.functions = \"8\"\n");

    	builder.append("pciBridge7.present = \"TRUE\"\n");
    	builder.append("pciBridge7.virtualDev = \"pcieRootPort\"\n");
    	builder.append("pciBridge7.functions = \"8\"\n");

    	builder.append("vmci0.present = \"TRUE\"\n");
    	builder.append("hpet0.present = \"TRUE\"\n");

    	// These lines use vmName as given. If the file name later gains a suffix, the nvram,
    	// displayName and vmxf names still hold the unsuffixed name.
    	builder.append("nvram = \""+vmName+".nvram\"\n");

    	builder.append("virtualHW.productCompatibility = \"hosted\"\n");
    	builder.append("powerType.powerOff = \"soft\"\n");
    	builder.append("powerType.powerOn = \"hard\"\n");
    	builder.append("powerType.suspend = \"hard\"\n");
    	builder.append("powerType.reset = \"soft\"\n");

    	builder.append("displayName = \""+vmName+"\"\n");

    	builder.append("extendedConfigFile = \""+vmName+".vmxf\"\n");

    	builder.append("floppy0.present = \"TRUE\"\n");
    	builder.append("scsi0.virtualDev = \"lsisas1068\"\n");
    	builder.append("scsi0.present = \"TRUE\"\n");
    	builder.append("scsi0.sharedBus = \"none\"\n");

    	builder.append("memsize = \"2048\"\n");

    	builder.append("ide1:0.present = \"TRUE\"\n");
    	builder.append("ide1:0.clientDevice = \"TRUE\"\n");
    	builder.append("ide1:0.deviceType = \"cdrom-raw\"\n");
    	builder.append("ide1:0.startConnected = \"FALSE\"\n");

    	builder.append("floppy0.startConnected = \"FALSE\"\n");
    	builder.append("floppy0.fileName = \"\"\n");
    	builder.append("floppy0.clientDevice = \"TRUE\"\n");

    	builder.append("ethernet0.present = \"TRUE\"\n");
    	builder.append("ethernet0.networkName = \"VM Network\"\n");
    	builder.append("ethernet0.addressType = \"generated\"\n");
    	builder.append("ctkEnabled = \"FALSE\"\n");
    	builder.append("ethernet0.generatedAddress = \"\"\n");


    	// processOsType runs outside the try block, so an exception it throws leaves this method
    	// instead of becoming a "Failed" result.
    	builder.append("guestOS = \""+processOsType(Os)+"\"\n");

    	builder.append("vc.uuid = \""+VmUuid+"\"\n");

    	builder.append("cleanShutdown = \"TRUE\"\n");
    	builder.append("replay.supported = \"FALSE\"\n");
    	builder.append("replay.filename = \"\"\n");

    	builder.append("ide0:0.redo = \"\"\n");

    	builder.append("ethernet0.generatedAddressOffset = \"0\"\n");
    	builder.append("evcCompatibilityMode = \"FALSE\"\n");

    	builder.append("softPowerOff = \"FALSE\"\n");
    	
    	if(generateNewUUID){
        }	
    	
    	String vmxFilePath = tempLoc + File.separator + vmName + ".vmx";
    	try{
    		
    		File vmxFile = null;

    		 // append a suffix to the name until an unused file name is found
    		 boolean shouldCreate = true;
    		 // Each clash appends "ReStOrEd" to vmName and tries again. Example: if /tmp/vm1.vmx
    		 // exists, the next try is /tmp/vm1ReStOrEd.vmx, then /tmp/vm1ReStOrEdReStOrEd.vmx.
    		 while (shouldCreate) {
    			 vmxFile = new File(vmxFilePath);
    			 if (!vmxFile.exists()) {
    				 try {
    					 vmxFile.createNewFile();
    					 // The returned path is absolute even when tempLoc is relative.
    					 vmxFilePath = vmxFile.getAbsolutePath();
    					 shouldCreate = false;
    				 } catch (IOException e) {
    					 vLogger.debug("Unable to  create " + vmxFilePath + " in " + tempLoc +", Make sure it has required permissions"+" : "+e );
    					 // Only a failure to create the file returns here; write errors are caught
    					 // by the outer catch and reported with a different message.
    					 return new String[]{"Failed","Unable to  create " + vmxFilePath + " in " + tempLoc +", Make sure it has required permissions"};
    				 }
    			 } else {
    				 vmName += "ReStOrEd";
    				 vmxFilePath = tempLoc + File.separator + vmName + ".vmx";
    				 shouldCreate = true;
    			 }
    		 }
    		
    		vmxFile.setExecutable(true);
    		vmxFile.setReadable(true);
    		vmxFile.setWritable(true);
    		// try-with-resources closes both writers, which flushes the text before the success
    		// result is built.
    		try (FileWriter fw = new FileWriter(vmxFile.getAbsoluteFile());
    				BufferedWriter bw = new BufferedWriter(fw)) {
    			bw.write(builder.toString());
    		}
    		
    	}catch (Exception e) {
    		vLogger.debug("buildVmFile : Exception - {}",e);
			vLogger.debug("Unable to Create VMX file");
			return new String[]{"Failed","Unable to Create VMX file"};
    	}
    	vLogger.debug("VmxBuilder :: Exit : "+vmxFilePath);
    	// Element 0 is "Success" and element 1 is the absolute path of the file actually written,
    	// which may carry the added suffix.
    	return new String[]{"Success",vmxFilePath};
    }
    
    /**
     * @param Os
     * @return processed vmw specific Os type
     */
    private String processOsType(String Os)
    {
    	// A null or blank description gives "other-64" without touching the instance fields.
    	if(Os==null || Os.trim().length()==0)
    	{
    		return "other-64";
    	}
    	
    	// Splits at the last comma. Example: "Microsoft Windows 7 Professional, 64-bit" gives
    	// osType "Microsoft Windows 7 Professional" and osBitVersion "64-bit". A non-blank
    	// description with no comma makes substring(0, -1) throw StringIndexOutOfBoundsException.
    	int indexOfComma = Os.lastIndexOf(',');
    	String[] res = {Os.substring(0,indexOfComma),Os.substring(indexOfComma+1).trim()};
    	
    	osType = res[0];
    	osBitVersion = res[1].trim();
    	
    	System.out.println(osType);
    	System.out.println(osBitVersion);
    	
    	// Only the exact text "32-bit" counts as 32-bit; any other suffix leaves is64bitOs as it
    	// was.
    	if(osBitVersion.equals("32-bit"))
    		is64bitOs = false;
    	
    	// Windows is detected by a case-sensitive "Microsoft" or a case-insensitive "windows".
    	// Everything else only gets the generic other or other-64 id.
    	if(osType.contains("Microsoft") || osType.toLowerCase().contains("windows"))
    		return parseWindowsOs();
    	else
    	{
    		if(is64bitOs)
    			return "other-64";
    		else
    			return "other";
    	}
    }
    
    /**
     * @return Vmw specific windows os
     */
    private String parseWindowsOs()
    {
    	// This local variable shadows the field, which is read through this.osType to build a
    	// lookup key such as "win2003ServStd".
    	String osType = null;
    	// Names containing "server" pick a key by year and edition. Example: "Microsoft Windows
    	// Server 2008 R2 Enterprise" with 64-bit gives "win2008R2Serv_64bit", which maps to
    	// "windows7srv-64". A server name without 2003, 2008 or 2012 leaves the key null.
    	if(this.osType.toLowerCase().contains("server"))
		{
			if(this.osType.contains("2003"))
			{
				if(this.osType.contains("Web"))
					osType = "win2003ServWeb";
				else if(this.osType.contains("Standard"))
					osType = "win2003ServStd";
				else if(this.osType.contains("Enterprise"))
					osType = "win2003ServEnt";
				else if(this.osType.contains("Datacenter"))
					osType = "win2003ServDc";
				else if(this.osType.contains("Small"))
					osType = "win2003ServSb";
				else
					osType = "win2003ServEnt";
			}
			else if(this.osType.contains("2008"))
			{
				if(this.osType.contains("R2"))
					osType = "win2008R2Serv";
				else
					osType = "win2008Serv";
			}
			else if(this.osType.contains("2012"))
				osType = "win2012Serv";
		}
		else
		{
			// Client names are checked in the order XP, Vista, " 7", " 8", so the first match
			// wins. A name matching none of them gets "unknown", which no map entry matches.
			if(this.osType.contains("XP"))
			{
				if(this.osType.contains("Home"))
					osType = "winXpHome";
				else
					osType = "winXpPro";
			}
			else if(this.osType.contains("Vista"))
				osType = "winVista";
			else if(this.osType.contains(" 7"))
				osType = "win7";
			else if(this.osType.contains(" 8"))
				osType = "win8";
			else
				osType = "unknown";
		}
		// String concatenation turns a null key into "null_64bit". Like "unknown", it finds no map
		// entry and falls back to other-64.
		if(is64bitOs)
			osType += "_64bit";
		return getVmwOsType(osType);
    }

	/**
	 * @param osKey
	 * @return VMW specific osKey
	 */
	private String getVmwOsType(String osKey)
	{
		// The map is rebuilt on every call. Some 32-bit keys such as win2008R2Serv and win2012Serv
		// have no entry and fall back to "other".
		Map<String, String> osTypeMap = new HashMap<String, String>();
		
		osTypeMap.put("win2003ServWeb", "winNetWeb");
		osTypeMap.put("win2003ServStd", "winNetStandard");
		osTypeMap.put("win2003ServStd_64bit", "winNetStandard-64");
		osTypeMap.put("win2003ServEnt", "winNetEnterprise");
		osTypeMap.put("win2003ServEnt_64bit", "winNetEnterprise-64");
		osTypeMap.put("win2003ServDc", "winNetDatacenter");
		osTypeMap.put("win2003ServDc_64bit", "winNetDatacenter-64");
		osTypeMap.put("win2003ServSb", "winNetBusiness");
		osTypeMap.put("win2008Serv", "longhorn");
		osTypeMap.put("win2008Serv_64bit", "longhorn-64");
		osTypeMap.put("winXpHome", "winXPHome");
		osTypeMap.put("winXpPro", "winxppro");
		osTypeMap.put("winXpPro_64bit", "winXPPro-64");
		osTypeMap.put("winVista", "winVista");
		osTypeMap.put("winVista_64bit", "winVista-64");
		osTypeMap.put("win7", "windows7");
		osTypeMap.put("win7_64bit", "windows7-64");
		osTypeMap.put("win2008R2Serv_64bit", "windows7srv-64");
		
		// Windows 8 and 2012 ids are added only when hostVersion does not start with "4". Example:
		// on host "4.1", "win8_64bit" is absent and the result is "other-64".
		if(!hostVersion.startsWith("4"))
		{	
			osTypeMap.put("win8", "windows8");
			osTypeMap.put("win8_64bit", "windows8-64");
			osTypeMap.put("win2012Serv_64bit", "windows8srv-64");
		}
		
		String vmwType = osTypeMap.get(osKey);
		if(vmwType == null)
		{
			if(is64bitOs)
				vmwType = "other-64";
			else
				vmwType = "other";
		}
		vLogger.debug(osKey+" : "+vmwType);
		return vmwType;
	}
}
