/*
 * Supports restoring virtual machines from backups. It packs and unpacks backup archives, copies,
 * renames and deletes files, and rewrites the plain-text VM configuration, snapshot-list and disk
 * descriptor files so that their disk references follow renamed disks. Key = value configuration
 * files are read by readPropFileAsMap into a case-insensitive sorted map and written back by
 * writePropFile. The snapshot list and disk descriptors are loaded into OrderedProperties and
 * stored in place. updateVMSDFile, renameVMDKFile and ConvertDiskNameWithOriginalName share one
 * naming rule: the base name runs to the first '-' (or the last '.'), its prefix runs to the first
 * '_', and a caller's old-to-new name map, to which they add entries, supplies the new base.
 */
package com.mimevex.vsphere;

import com.google.common.base.Charsets;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileUtils {
	
	/**
	 * Prepended by unzipFiles to entries of non-backup archives and matched by
	 * filterFilesInFolder_Startwith; both read the current value, so changing it between an unzip
	 * and a filter call makes them disagree.
	 */
	public static String restorePrefixName="ReStOrEd-";

	/**
	 * Keys of fileNamesMap are source paths on disk and values are entry names inside the archive.
	 * Sources are deleted only after the whole archive has been written, and only those whose
	 * entry name is not in backupFileSet. On an IOException it returns false and no source is
	 * deleted, because the deletion is the last step.
	 */
	public static boolean zipFiles(Map<String,String> fileNamesMap, String folderPath,String zipFileName,
			
			ArrayList<String> backupFileSet){
		
		try (FileOutputStream fos = new FileOutputStream(folderPath+File.separator+zipFileName)) {
			// The try block closes only fos, so zos must be closed explicitly before the sources
			// are deleted; that close flushes the buffer and writes the archive's central
			// directory.
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
			List<String> filesToDelete = new ArrayList<String>();
			// 102400-byte copy buffer, reused for every entry.
			byte[] buffer = new byte[1024 * 100];

			// backupFileSet is checked against the entry name (the map value), not the source
			// path, so a kept file must be listed under its name inside the zip.
			for(Entry<String, String> entry : fileNamesMap.entrySet()){
				zos.putNextEntry(new ZipEntry(entry.getValue()));
				FileInputStream in = new FileInputStream(entry.getKey());
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				in.close();
				zos.closeEntry();
				
				//If file is within backupfileset then not delete
				if(!backupFileSet.contains(entry.getValue()))
					filesToDelete.add(entry.getKey());
			}
			zos.close();
			deleteFile(filesToDelete);
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Returns false without throwing when the source is missing. Otherwise the whole source is
	 * copied from position 0, and opening the FileOutputStream truncates any existing target.
	 * IOExceptions from opening or transferring propagate to the caller.
	 */
	public static boolean copyFile(String sourceFile,String targetFile)throws IOException{

		   File afile = new File(sourceFile);   
		   File bFile = new File(targetFile);   
		   FileChannel inChannel=null;
		   FileChannel outChannel=null;
		    
		   if(!afile.exists()){
				   System.out.println("source file does not found in the provided location::");
				   return false;
		   }
		   if(!bFile.exists()){
			  bFile.createNewFile();
		   }
		   
		   	   inChannel = new FileInputStream(afile).getChannel();
			   outChannel =new FileOutputStream(bFile).getChannel();
			   if(outChannel!=null && inChannel!=null ){
				   
				   System.out.println("Going to write into newly created file");
				   // A single transferFrom call of inChannel.size() bytes, with no loop over
				   // partial transfers.
				   outChannel.transferFrom(inChannel, 0, inChannel.size());
			   }
			   if(inChannel!=null)
				   inChannel.close();
			   if(outChannel!=null)
				   outChannel.close();
	 
		   return true;
		 
	}


	/**
	 * Extracts every entry of srcFile into destFolder and returns a map from entry name to the
	 * extracted path. mkdir creates only the last folder level. Any exception is printed and
	 * rethrown, and files written before the failure stay on disk.
	 */
	public static Map<String,String> unzipFiles(String srcFile, String destFolder,boolean isMimevexBkp) throws Exception{
		
		File destDir = new File(destFolder);
		if(!destDir.exists())
			destDir.mkdir();
		
		// The trailing separator lets plain concatenation form a child path, e.g. "/restore" plus
		// "a.vmdk" gives "/restore/a.vmdk".
		if(!destFolder.endsWith(File.separator))
			destFolder=destFolder+File.separator;
	
		// The trailing separator on the canonical path keeps a sibling such as "/restore2/x" from
		// passing the startsWith test against "/restore".
		String destDirPath = destDir.getCanonicalPath();
		if(!destDirPath.endsWith(File.separator))
			destDirPath = destDirPath + File.separator;
	
		Map<String,String> newFileNamesMap=new HashMap<String,String>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(srcFile))) {
			String newFileName = "";
		    //get the zipped file list entry
		    ZipEntry ze;
		
		    byte[] buffer = new byte[1024 * 100];
    
		    while((ze = zis.getNextEntry()) != null){
	    	   String fileName = ze.getName();
	    	   // Mimevex backups keep their entry names; other archives get restorePrefixName in
	    	   // front. The returned map goes from entry name to full extracted path.
	    	   if(isMimevexBkp)
	    		   newFileName=destFolder+fileName;
	    	   else
	    		   newFileName=destFolder+restorePrefixName+ fileName;
              
	    	   // For example, when isMimevexBkp is false, entry "disk.vmdk" goes to
	    	   // "/restore/ReStOrEd-disk.vmdk".
	    	   File newFile = new File(newFileName);
	    	   // An entry such as "../x" resolves outside destDirPath and aborts the whole
	    	   // extraction with an IOException.
	    	   if(!newFile.getCanonicalPath().startsWith(destDirPath))
	    		   throw new IOException("Zip entry is outside of the target folder: " + fileName);
              
              // Parent folders named inside an entry are not created here, so an entry name with a
              // subfolder needs that folder to exist already.
              FileOutputStream fos = new FileOutputStream(newFile);
              int len;
              // read returns -1 at the end of the current entry; getNextEntry then moves to the
              // next one.
              while ((len = zis.read(buffer)) != -1) {
         		 fos.write(buffer, 0, len);
              }
              fos.close();
              // When an entry name repeats, the later entry overwrites both the file and the map
              // value.
              newFileNamesMap.put(fileName,newFileName);
              
          }
		       zis.closeEntry();
		       zis.close();	
		       
		       
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	throw e;
			}
		     return newFileNamesMap;
    }

	/**
	 * Delegates extraction of the whole archive to zip4j; returns true on success and false when a
	 * ZipException is thrown.
	 */
	public static boolean UnzipFiles(String zipFile, String newPath){
		boolean status=false;
		
		try {
			 ZipFile zfile = new ZipFile(zipFile);
			    zfile.extractAll(newPath);
			    status=true;
			    
			} catch (ZipException e) {
			    e.printStackTrace();
			    System.out.println("Unzipped Failed");
			    status=false;
			}
		return status;
	}
	
	/**
	 * Returns bare names of regular files directly inside Path; subfolders are skipped. If Path is
	 * not a readable directory, listFiles returns null and the loop throws NullPointerException.
	 */
	public static List<String> FilesList(String Path) {
		
		List<String> filesList = new ArrayList<String>();
		
	    File bkpfolder= new File(Path);
		
		File[] listOfFiles = bkpfolder.listFiles();
	    
		    for (int i = 0; i < listOfFiles.length; i++) 
		    {
		      if (listOfFiles[i].isFile()) 
		      {
		    	  filesList.add(listOfFiles[i].getName());
		      }
		    }
		    return filesList;
	}

	public static boolean isFilePresent(String diskFullPath){
		return (new File(diskFullPath).exists());
	}


	/**
	 * Path is joined by plain concatenation, so it must end with a separator, e.g. "/bkp/" plus
	 * "d.vmdk".
	 */
	public static void deleteFile(List<String>filesList, String Path){
	  
	    for(String disk:filesList){
	      	      deleteFile(Path+disk);
	    }
		
	}

	public static void deleteFile(List<String>filesList){
		  
	    for(String disk:filesList){
	      	      deleteFile(disk);
	    }
		
	}
	public static void deleteFile(String[] filesList, String Path){
		  
	    for(String disk:filesList){
	      	      deleteFile(Path+disk);
	    }
		
	}

 
	/**
	 * deleteIfExists treats an absent file as no error. The result is true on every path, so it
	 * does not tell callers whether anything was removed.
	 */
	public static boolean deleteFile(String diskFullPath){
		boolean diskDeleted=false;
		Path pathOfFileToDelete = Paths.get(diskFullPath);
	
		try {
			System.out.println("Going to delete a file."+pathOfFileToDelete);
			java.nio.file.Files.deleteIfExists(pathOfFileToDelete);
		    diskDeleted=true;
		} catch (IOException e) {
			e.printStackTrace();
			diskDeleted=true;
		}
		return  diskDeleted;
	}
	

	/**
	 * Depth-first, because File.delete removes a directory only when it is empty. The boolean
	 * results of the deletes are ignored.
	 */
	public static void deleteFolder(File folder){
	     File[] files = folder.listFiles();
	     for(File f:files){
	       if(f.isDirectory()){
	    	 deleteFolder(f);
	       }
	       else
	    	   f.delete();
	     }
	    folder.delete();
	 }

	/**
	 * Replaces the whole file with UTF-8 text; returns false when the write throws.
	 */
	public static Boolean writeStringAsFile(String content, String filePath) {
		Boolean processed=false;
		try {
			com.google.common.io.Files.write(content, new File(filePath), Charsets.UTF_8);
			processed=true;
		} catch (IOException e) {
			e.printStackTrace();
			processed=false;
		}
		return processed;
	}
	
	/**
	 * Returns null when reading fails, so callers must check for null.
	 */
	public static String readFileAsString(String filePath){
		
		String content=null;
		try {
			content = com.google.common.io.Files.toString(new File(filePath), Charsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Returns bare names, or null when folderPath is not a directory.
	 */
	public static String[] filterFilesInFolder_Extension(String folderPath, String extension) {
		FileFilterExtension extFilter = new FileFilterExtension(extension);
		File dir = new File(folderPath);
		String[] list = dir.list(extFilter);
		return list;
	}
	
	/**
	 * Uses whatever restorePrefixName holds at call time; returns null when folderPath is not a
	 * directory.
	 */
	public static String[] filterFilesInFolder_Startwith(String folderPath) {
		FileFilterStartWith extFilter = new FileFilterStartWith(restorePrefixName);
		File dir = new File(folderPath);
		String[] list = dir.list(extFilter);
		return list;
	}


  //get latest DiskInfo file	
	public static String getLatestDiskInfoFile(String[] list,String backupPath) {
		int number=0;
		String infoFileName=null;
		// A single-element list is returned unchecked, even when it is "Disks-flat.info". An empty
		// list, or one where no parsed number is above 0, gives null, since number starts at 0.
		if(list.length==1)
			return list[0];
		else{
			for(String fileName:list){
				// The highest incr number is compared as an integer, so incr10 beats incr2. Names
				// that fail to parse are skipped; the name is returned without backupPath.
				if(fileName.equals("Disks-flat.info"))
					continue;
				try{
					 // For example, with
					 // ["Disks-flat.info","Disks_incr2.info","Disks_incr10.info"], the flat file
					 // is skipped, group "2" sets number 2, then "10" wins, giving
					 // "Disks_incr10.info".
					 Pattern p = Pattern.compile("Disks_incr(.*?).info");
					 Matcher m = p.matcher(fileName);
					 if(m.find()){
						 String group = m.group(1);
					 
						 int valInFileName=Integer.parseInt(group);
						 if(valInFileName> number){
							 number=valInFileName;
							 infoFileName=fileName;
						 }
					 }
				}catch(Exception e){
					
				}
			}
		}
		return infoFileName;
		
	}

	/**
	 * Keys come in case-insensitive sorted order, and the startsWith and endsWith tests are
	 * case-sensitive. The last matching key's value is returned as stored, quotes included, or ""
	 * when none matches.
	 */
	public static String getNetworkFromSourceVMX(String vmxFileNamePath) {
		
		Map<String,String> sourceVM_PropMap=readPropFileAsMap(vmxFileNamePath);
		String networkOfSourceVM="";
		for(Entry<String,String> propEntry:sourceVM_PropMap.entrySet()){
			if(propEntry.getKey().startsWith("ethernet0") && propEntry.getKey().endsWith(".networkName"))
				networkOfSourceVM=propEntry.getValue();
		}
		return networkOfSourceVM;
	}

	public static void modifyRemoveValuesAndSavePropFile( String backupFileNamePath,Map<String,String> newVM_PropMap, ArrayList<String> pairList){

		// A missing file is left alone and nothing is created.
		if(!isFilePresent(backupFileNamePath)){
			return;
		}
			// Order matters here: new values overlay the file, keys in pairList are then removed,
			// and the ctkEnabled and ISO rewrites below apply to whatever remains, including
			// values just supplied by newVM_PropMap.
			TreeMap<String,String> sortedProp=readPropFileAsMap(backupFileNamePath);
			for (Map.Entry<String, String> restoreVMX_Prop : newVM_PropMap.entrySet()){
				String val = restoreVMX_Prop.getValue();
				sortedProp.put(restoreVMX_Prop.getKey(), val);
			}
			
			for(String key:pairList){
				  sortedProp.remove(key);
			}
		
		// Calling put for keys already in the TreeMap only replaces values and changes no
		// structure, so iterating entrySet meanwhile does not throw
		// ConcurrentModificationException.
		for(Map.Entry<String,String> entry:sortedProp.entrySet()){
			
			// The check matches anywhere in the key, e.g. "scsi0:0.ctkEnabled". The continue keeps
			// such keys out of the ISO check.
			if(entry.getKey().contains("ctkEnabled")){
				sortedProp.put(entry.getKey(), "\"FALSE\"");
				continue;
			}
			// A value like "\"/ds/os.iso\"" (quotes kept by readPropFileAsMap) becomes
			// "\"emptyBackingString\"".
			if(entry.getValue().endsWith(".iso\"")){
				sortedProp.put(entry.getKey(), "\"emptyBackingString\"");
			}
		}

		// An empty map, such as from an empty file or after every key was removed, leaves the file
		// unchanged.
		if(sortedProp.size()>0){
			writePropFile(backupFileNamePath, sortedProp);
		}
	}

	/**
	 * Returns the suffix from the first '-' if present, otherwise from the last '.', separator
	 * included: "web_3-000001.vmdk" gives "-000001.vmdk", "web.vmdk" gives ".vmdk". With neither
	 * character the index is -1, substring throws, and "" is returned.
	 */
	public static String GetExtensionOfFile(String fileName) {
		String ext="";
		try{
			int index=-1;
			if(fileName.indexOf('-')!=-1){
		       index = fileName.indexOf('-');
			}else{
				index = fileName.lastIndexOf('.');
			}
	        ext = fileName.substring(index, fileName.length());
	        System.out.println(ext);
		}catch(Exception e){
			System.out.println("Error while fetching Extension of File :: "+e.toString());
		}
	
		return ext;
	}

	/**
	 * Merges the source configuration into the target file. Source keys are walked in sorted
	 * order, and each is matched to a target key ignoring case. A matched pair gets a value chosen
	 * by the rules below, and the matched target entry is removed. Unmatched source keys are
	 * copied unless they are disk keys. Target-only keys are appended last, and the result
	 * overwrites targetVmxFilePath.
	 */
	protected static void ModifyTargetVmxWithSourceValues(String sourceVmxFilePath,String targetVmxFilePath) {

		TreeMap<String, String> sourceVM_PropMap=readPropFileAsMap(sourceVmxFilePath);
		TreeMap<String, String> newVM_PropMap=readPropFileAsMap(targetVmxFilePath);
		
		Map<String,String> sortedVmxMap=new LinkedHashMap<String,String>();
					
		for(Iterator<Entry<String, String>> iterator = sourceVM_PropMap.entrySet().iterator(); iterator.hasNext();){
				boolean flag=false;
				Entry<String, String> entryOfSource = iterator.next();
				for(Iterator<Entry<String, String>> iterator2 = newVM_PropMap.entrySet().iterator(); iterator2.hasNext();){
					Entry<String, String> entryOfTarget = iterator2.next();
					if(entryOfTarget.getKey().equalsIgnoreCase(entryOfSource.getKey())){
						flag=true;
						//START
						if(entryOfTarget.getKey().startsWith("scsi") && entryOfTarget.getKey().endsWith("fileName")){
							// Disk file names on scsi keys keep the target's value.
							sortedVmxMap.put(entryOfTarget.getKey(),(entryOfTarget.getValue()));	
						}else if(entryOfTarget.getKey().startsWith("ide")&& entryOfTarget.getKey().endsWith("fileName")){
								// For ide and sata drives, an empty backing (quoted or not) is
								// kept, an ISO path such as "\"/ds/os.iso\"" becomes
								// "\"emptyBackingString\"", and any other value stays the
								// target's.
								if(entryOfTarget.getValue().compareTo("emptyBackingString")==0 || entryOfTarget.getValue().compareTo("\"emptyBackingString\"")==0){
									sortedVmxMap.put(entryOfTarget.getKey(),entryOfTarget.getValue());
								}else if(entryOfTarget.getValue().endsWith(".iso\"")){
									sortedVmxMap.put(entryOfTarget.getKey(),"\"emptyBackingString\"");
								}else{
									sortedVmxMap.put(entryOfTarget.getKey(),(entryOfTarget.getValue()));
								}
					
						}else if(entryOfTarget.getKey().startsWith("sata")&& entryOfTarget.getKey().endsWith("fileName")){
							if(entryOfTarget.getValue().compareTo("emptyBackingString")==0 || entryOfTarget.getValue().compareTo("\"emptyBackingString\"")==0){
								sortedVmxMap.put(entryOfTarget.getKey(),(entryOfTarget.getValue()));	
							}else if(entryOfTarget.getValue().endsWith(".iso\"")){
								sortedVmxMap.put(entryOfTarget.getKey(),"\"emptyBackingString\"");
							}else{
								sortedVmxMap.put(entryOfTarget.getKey(),(entryOfTarget.getValue()));
							}
						}else if(entryOfTarget.getKey().equalsIgnoreCase("displayName")){
							sortedVmxMap.put(entryOfTarget.getKey(),entryOfTarget.getValue());
						}else
							sortedVmxMap.put(entryOfTarget.getKey(),entryOfSource.getValue());
						//END
						iterator2.remove();
						// The target entry was removed first, so it will not be appended again by
						// putAll, and each key is written once.
						break;
					}
				}
				if(!flag ){
					// Unmatched scsi, ide and sata keys from the source are dropped, so the output
					// carries only the target's disks. The prefix tests are case-sensitive.
					if( !entryOfSource.getKey().startsWith("scsi") && !entryOfSource.getKey().startsWith("ide") && !entryOfSource.getKey().startsWith("sata")){// skip disk properties
					 sortedVmxMap.put(entryOfSource.getKey(),entryOfSource.getValue());
					}	
				}
				// Emptying the local source map does not affect the file on disk.
				iterator.remove();
			}
	
		
			// sortedVmxMap is a LinkedHashMap, so the leftover target-only keys follow the
			// source-ordered keys in the written file.
			sortedVmxMap.putAll(newVM_PropMap);
			
			writePropFile(targetVmxFilePath,sortedVmxMap);

	}
	
	/**
	 * Same merge as the two-argument form, except that disk file names on scsi keys, and
	 * non-empty, non-ISO ide and sata keys, take the source's value renamed through
	 * ConvertDiskNameWithOriginalName and wrapped in quotes. diskNameMaps may gain entries along
	 * the way.
	 */
	protected static void ModifyTargetVmxWithSourceValues(String sourceVmxFilePath,String targetVmxFilePath,Map<String,String> diskNameMaps) {

		TreeMap<String, String> sourceVM_PropMap=readPropFileAsMap(sourceVmxFilePath);
		TreeMap<String, String> newVM_PropMap=readPropFileAsMap(targetVmxFilePath);
		
		Map<String,String> sortedVmxMap=new LinkedHashMap<String,String>();
		String newFileName=null;
			for(Iterator<Entry<String, String>> iterator = sourceVM_PropMap.entrySet().iterator(); iterator.hasNext();){
				boolean flag=false;
				Entry<String, String> entryOfSource = iterator.next();
				for(Iterator<Entry<String, String>> iterator2 = newVM_PropMap.entrySet().iterator(); iterator2.hasNext();){
					Entry<String, String> entryOfTarget = iterator2.next();
					if(entryOfTarget.getKey().equalsIgnoreCase(entryOfSource.getKey())){
						flag=true;
						//START
						if(entryOfTarget.getKey().startsWith("scsi") && entryOfTarget.getKey().endsWith("fileName")){
							// The source value, not the target's, is converted, so the result
							// follows the source's disk naming mapped onto new names.
							newFileName="\""+ConvertDiskNameWithOriginalName(entryOfSource.getValue(), diskNameMaps)+"\"";
							sortedVmxMap.put(entryOfTarget.getKey(),(newFileName));
						
						}else if(entryOfTarget.getKey().startsWith("ide")&& entryOfTarget.getKey().endsWith("fileName")){
							if(entryOfTarget.getValue().compareTo("emptyBackingString")==0 || entryOfTarget.getValue().compareTo("\"emptyBackingString\"")==0){
								sortedVmxMap.put(entryOfTarget.getKey(),entryOfTarget.getValue());
								
							}else if(entryOfTarget.getValue().endsWith(".iso\"")){
								sortedVmxMap.put(entryOfTarget.getKey(),"\"emptyBackingString\"");
								
							}else{
								
								newFileName="\""+ConvertDiskNameWithOriginalName(entryOfSource.getValue(), diskNameMaps)+"\"";
								
								System.out.println(" ide FileName key :: "+entryOfTarget.getKey()+" val :: "+newFileName);
								sortedVmxMap.put(entryOfTarget.getKey(),newFileName);
							}
						}else if(entryOfTarget.getKey().startsWith("sata")&& entryOfTarget.getKey().endsWith("fileName")){
							if(entryOfTarget.getValue().compareTo("emptyBackingString")==0 || entryOfTarget.getValue().compareTo("\"emptyBackingString\"")==0){
								sortedVmxMap.put(entryOfTarget.getKey(),entryOfTarget.getValue());
								
							}else if(entryOfTarget.getValue().endsWith(".iso\"")){
								sortedVmxMap.put(entryOfTarget.getKey(),"\"emptyBackingString\"");
								
							}else{
								newFileName="\""+ConvertDiskNameWithOriginalName(entryOfSource.getValue(), diskNameMaps)+"\"";
								sortedVmxMap.put(entryOfTarget.getKey(),(newFileName));
							}
						}else if(entryOfTarget.getKey().equalsIgnoreCase("displayName")){
							sortedVmxMap.put(entryOfTarget.getKey(),entryOfTarget.getValue());
						}else
							sortedVmxMap.put(entryOfTarget.getKey(),entryOfSource.getValue());
						//END
						iterator2.remove();
						break;
					}
				}
				if(!flag ){
					if( !entryOfSource.getKey().startsWith("scsi") && !entryOfSource.getKey().startsWith("ide") && !entryOfSource.getKey().startsWith("sata")){// skip disk properties
					 sortedVmxMap.put(entryOfSource.getKey(),entryOfSource.getValue());
					}	
				}
				iterator.remove();
			}
			sortedVmxMap.putAll(newVM_PropMap);
			writePropFile(targetVmxFilePath,sortedVmxMap);
	}
	
	
/**
 * Writes a timestamp comment line, then "key = value" lines in the map's iteration order,
 * replacing the file. Turning CRLF into LF makes the output use "\n" even where line.separator is
 * "\r\n". The boolean from writeStringAsFile is ignored.
 */
public static void writePropFile(String newFileName, Map<String, String> newVM_PropMap) {
		String eol = System.getProperty("line.separator");
		String keyValSeparator=" = ";
		StringBuilder strBuilder= new StringBuilder();
		
		// hh is 12-hour time with a for AM/PM; z is the zone name and Z the numeric offset.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a z Z");
		Date date = new Date();
		String time=dateFormat.format(date);
		strBuilder.append("#VM Restored by BDR @"+time+eol);
		for(Entry<String, String> entry:newVM_PropMap.entrySet()){
			strBuilder.append(entry.getKey()+keyValSeparator+entry.getValue()+eol);
		}
		writeStringAsFile(strBuilder.toString().replaceAll("\r\n", "\n"),newFileName);
		
		
	}

/**
 * Blank lines and lines starting with '#' in column 0 are skipped. Each other line is split at its
 * first '=', with key and value trimmed and quotes kept, e.g. `scsi0:0.fileName = "a.vmdk"` gives
 * value "\"a.vmdk\"". A missing file prints the trace and returns an empty map.
 */
public static TreeMap<String,String> readPropFileAsMap(String propFileLoc) {
		
		FileReader fileReader = null;
		BufferedReader buffReader = null;
		// Keys differing only by case share one entry: the later line's value wins, while the
		// first spelling of the key is kept.
		TreeMap<String, String> sortedMap=new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try{
		fileReader = new FileReader(propFileLoc);
		buffReader = new BufferedReader(fileReader);
	        String strLine;
	        String delimiter="=";
	
	        while ((strLine = buffReader.readLine()) != null){
	             if( (strLine.trim().length() == 0) || (strLine.charAt(0)  == '#')){
	                 continue;
	             }
	             // A non-blank line without '=' gives -1 here and substring throws
	             // StringIndexOutOfBoundsException, which the IOException catch does not handle.
	             int delimIndex = strLine.indexOf(delimiter);
	             sortedMap.put(strLine.substring(0, delimIndex).trim(), strLine.substring(delimIndex+ 1).trim());
	             
	        }
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
	        try {
	        	if(buffReader!=null)
	        		buffReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 return sortedMap;
	}

	/**
	 * n is zero-based: for "a-b-c" with "-", n=0 gives 1, and n=1 searches again from 2 and gives
	 * 3. Returns -1 if there are too few matches. Searching from pos+1 counts overlapping matches.
	 */
	public static int ordinalIndexOf(String str, String substr, int n) {
	    int pos = str.indexOf(substr, 0);
	    while (n-- > 0 && pos != -1)
	        pos = str.indexOf(substr, pos+1);
	    return pos;
	}

	public static void updateVMSDFile(String fileNamePath,
			Map<String, String> newFileNamesMap) {
		try{
		String fileName="";
		// Only '/' is a separator. With no '/', SourceFileLoc is "" and the name is used as a
		// relative path.
		String SourceFileLoc= fileNamePath.substring(0, fileNamePath.lastIndexOf('/')+1);  // get source file location on datastores
		fileName = fileNamePath.substring(fileNamePath.lastIndexOf('/')+1,fileNamePath.length());
		String ext=	GetExtensionOfFile(fileName);
	    Properties properties = new OrderedProperties();
		FileInputStream propFile=null;
		
		try {
			propFile = new FileInputStream(SourceFileLoc +fileName);
			properties.load(propFile);
		}  catch ( IOException e ) {
		e.printStackTrace();
		System.out.println("Error while REading to file " +SourceFileLoc +fileName+e.toString() );
		}
		finally{
			if (propFile != null) {
				propFile.close();
			}
		}
		
		 // Properties keeps quotes in values, so they are stripped before parsing, e.g. "\"2\""
		 // becomes 2. A missing count makes getProperty return null; the outer catch reports it
		 // and the file is left unwritten.
		 int numSnaps =Integer.parseInt(properties.getProperty("snapshot.numSnapshots").replace("\"", "")); 
		         System.out.println("num of Snaps  "+numSnaps);
		 String key = null;
		 String diskFileName="";
		  for(int i=0;i< numSnaps ;i++){
		     int numDisks=Integer.parseInt(properties.getProperty("snapshot"+i+".numDisks").replace("\"", ""));   
		 System.out.println("snapIndex :: "+i+"  num of Disks :: "+numDisks);
		     
		      for(int j=0;j<numDisks;j++){
		          key= "snapshot"+i+".disk"+j+".fileName";
		         System.out.println( key);
		         
		         String temp=properties.getProperty( key);
		         System.out.println(temp);
		         // A missing disk key is skipped and not rewritten.
		         if(temp==null)
		        	 continue;
		         temp=temp.replace("\"", "");
		         if(temp!=null){
		        	 	diskFileName=temp.replace("\"", "");			// remove "
		            // Datastore paths under /vmfs are reduced to the file name; other values keep
		            // any folder part.
		            if(temp.startsWith("/vmfs")){
		            	diskFileName=temp.substring(temp.lastIndexOf('/')+1,temp.length());
		    			System.out.println("removing slash "+diskFileName);
		            }
		            // Example: "web_3-000001.vmdk" with {"web":"newdisk"} gives
		            // "newdisk-000001.vmdk", and "web_3" to "newdisk" is added to the caller's
		            // map. Names without '_' are written back unchanged.
		            String fileName1=diskFileName;
		      
		            if(fileName1.indexOf('_')!=-1){
		          
		            	int index=-1;
		            	if(fileName1.indexOf('-')!=-1){
		            		index = fileName1.indexOf('-');
		            	}else{
		            		index = fileName1.lastIndexOf('.');
		            	}
		            
		                 String ext1 = fileName1.substring(index, fileName1.length());
		                 System.out.println(ext1);
		                 String Nameval=fileName1.substring(0, index);
		                  System.out.println(Nameval);
		                  String keyd = Nameval.substring(0, Nameval.indexOf("_"));
		                  System.out.println(keyd+" fileName :: "+newFileNamesMap.get(keyd));
		                  // When the prefix is unmapped but Nameval itself is a key, Nameval's own
		                  // value is used.
		                  if(newFileNamesMap.get(keyd)!=null)
		                	  newFileNamesMap.put(Nameval, newFileNamesMap.get(keyd));
		                  if(newFileNamesMap.containsKey(Nameval)){
		                	  String value = newFileNamesMap.get(Nameval);
	    			    
		                	  diskFileName= value+ext1;
		                	  System.out.println(diskFileName);
		                  }
		          
		            }
		        }
		           
		              
		        String valueNew =diskFileName;
		        System.out.println(valueNew);
		        // Every processed disk key is stored again with quotes, including names that were
		        // not remapped.
		        properties .setProperty(key, "\""+valueNew+"\"");
		      }
		 }
		  
			// Runs only after all snapshots were processed, so a parse error above leaves the file
			// untouched.
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(SourceFileLoc +fileName);
				properties.store(out, " VMSD File");
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Error while Writing to file " +SourceFileLoc +fileName+e.toString() );
			}finally{
				if (out != null) {
					out.close();
				}
			}
			
			try {
				// The stored file is then reread and rewritten with "\n" line endings.
				removeUnwantedSpace(SourceFileLoc +fileName);
			}catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error while REmoving whitespace to file " +SourceFileLoc +fileName+e.toString() );
			}
	}catch(Exception e){
		System.out.println("Error while updating VMSD file :: "+e.toString());
	}

	}
	
	
	
	/**
	 * Rewrites a disk descriptor in place. The extent line's name is remapped, and when a parent
	 * is named, parentFileNameHint is remapped and parentCID is copied from the parent descriptor.
	 * It returns the descriptor path, or "" when an exception occurs before the write. Replace and
	 * removeUnwantedSpace run in either case.
	 */
	public static String updateVMDKDescriptFiles(String sourceVMDKPathName, Map<String, String> newFileNamesMap) {
		String targetVMDKDescriptPathName="";
        try{
        	 String fileName="";
     		String SourceFileLoc= sourceVMDKPathName.substring(0, sourceVMDKPathName.lastIndexOf('/')+1);  // get source vmdkfile location on datastores
     		fileName = sourceVMDKPathName.substring(sourceVMDKPathName.lastIndexOf('/')+1,sourceVMDKPathName.length());
     		String ext=	GetExtensionOfFile(fileName);
     		  Properties properties = new OrderedProperties();
     		  
     		  try (FileReader descReader = new FileReader(SourceFileLoc + fileName)) {
     				properties.load(descReader);
     			} catch (IOException e) {
     				e.printStackTrace();
     				System.out.println(" Error while Reading VMDK desc files ::  fileName "+SourceFileLoc + fileName+" error :: "+e.toString());
     			}
     		  
     		  // Properties splits a line at its first whitespace, so `RW 2097152 VMFS
     		  // "web_3-flat.vmdk"` gives key "RW" and the rest as its value.
     		  String RWVAlue= properties.getProperty("RW");
     		  System.out.println(RWVAlue);
     		  
     		  // Example: key1 becomes "\"web_3-flat.vmdk\"" and key becomes "web_3", the text
     		  // between the quote and the first '-'. Unlike the other renames, there is no split
     		  // at '_'.
     		  String key1=RWVAlue.substring(RWVAlue.indexOf('"'), RWVAlue.length());
               String key=key1.substring(1, key1.indexOf('-'));
               System.out.println(key);
               String Keyval= newFileNamesMap.get(key);
               // With {"web_3":"newdisk"}, the value becomes `2097152 VMFS "newdisk-flat.vmdk"`.
               // An unmapped key makes Keyval null, replace throws, and the outer catch skips the
               // write.
               String value=RWVAlue.replace(key, Keyval);
               System.out.println(value);
               
     		  properties.setProperty("RW", value);	
     		  
     		  String Parentvalue =	properties.getProperty("parentFileNameHint");	
     		  System.out.println(Parentvalue);
     		  
     			 // A descriptor without parentFileNameHint keeps its parent fields as they are.
     			 if(Parentvalue!=null){
     				    Parentvalue=Parentvalue.replace("\"", "");			// remove "
     				    String fileName1=Parentvalue;
     			            if(fileName1.startsWith("/vmfs")){
     			            	fileName1=fileName1.substring(fileName1.lastIndexOf('/')+1,fileName1.length());
     			    			System.out.println("removing slash "+fileName1);
     			            }
     			            int index=-1;
     			            
     			          // With a '-', the lookup key runs to the last '-' and the suffix starts
     			          // at the first one: "web_3-000001.vmdk" gives key "web_3" and suffix
     			          // "-000001.vmdk".
     			          int lastCharacterIndex=fileName1.lastIndexOf('-');
     		                if(lastCharacterIndex!=-1){
     		                	
     		                  String keyTemp = fileName1.replace("\"", "").substring(0, lastCharacterIndex);
     		                  System.out.println(keyTemp);
     		                  int lastIndexDesc=-1;
		            	        if(fileName1.indexOf('-')!=-1){
		            	        	lastIndexDesc = fileName1.indexOf('-');
		  		            	}else{
		  		            		lastIndexDesc = fileName1.lastIndexOf('.');
		  		            	}
     		                  
     		                  String dashAndExtension=fileName1.substring(lastIndexDesc  , fileName1.length());
     		                  System.out.println(dashAndExtension);
     		                  if(newFileNamesMap.containsKey(keyTemp)){
     			    			String newFileName = newFileNamesMap.get(keyTemp);
     			    			fileName1= newFileName;
     			    			Parentvalue = fileName1+dashAndExtension;
     			    			System.out.println(Parentvalue);
     			    		}

     		                }else{
     		                	// Without a '-', both split at the last '.': "web_3.vmdk" gives
     		                	// "web_3" and ".vmdk".
     		                	int lastIndexDesc=-1;
     			            	if(fileName1.indexOf('-')!=-1){
     			            		lastIndexDesc = fileName1.indexOf('-');
     			     	            }else{
     			     	            	lastIndexDesc = fileName1.lastIndexOf('.');
     			     	             }
 			            	        
     		                	String dashAndExtension=fileName1.substring(lastIndexDesc, fileName1.length());
     		                System.out.println(dashAndExtension);
     		                
     		                String keyTemp = fileName1.substring(0, lastIndexDesc);
     		                System.out.println(keyTemp);
     		                if(newFileNamesMap.containsKey(keyTemp)){
     			    			String newFileName = newFileNamesMap.get(keyTemp);
     			    			fileName1= newFileName;
     			    			Parentvalue = fileName1+dashAndExtension;
     			    			System.out.println(Parentvalue);
     			    		}
     		                }
     						Properties parentProperties= new OrderedProperties();
     						String parentDescPath=SourceFileLoc;
     						
     						try {
     							String valuenew= GetExtensionOfFile(Parentvalue);
     							// First tries the parent under its new name. Otherwise, if
     							// fileName1 is a mapped-to value, it rebuilds the old name, e.g.
     							// "newdisk" maps back to "web_3", plus ".vmdk". If neither
     							// applies, parentDescPath is the folder itself and the read fails
     							// into the catch.
     							if(new File(SourceFileLoc +Parentvalue).exists())
     							    parentDescPath = parentDescPath +Parentvalue;
     							else if(newFileNamesMap.containsValue(fileName1))
     								parentDescPath = parentDescPath +getKey(newFileNamesMap,fileName1)+valuenew;
     							System.out.println(parentDescPath);
     							try (FileReader parentReader = new FileReader(parentDescPath)) {
     								parentProperties.load(parentReader);
     							}
     						} catch (IOException e) {
     							e.printStackTrace();
     							System.out.println(" Error while Reading VMDK desc files ::  fileName "+parentDescPath+" error :: "+e.toString());
     						}
     						
     						// The parent's CID is copied, so the parent descriptor must have been
     						// read for this link to get a value.
     						properties.setProperty("parentCID", parentProperties.getProperty("CID"));	
     						// The new hint is a bare file name even when the old one was a /vmfs
     						// path.
     						properties.setProperty("parentFileNameHint", "\""+Parentvalue+"\"");	
     						
     						Parentvalue =	properties.getProperty("parentFileNameHint");
     					
     			    	}
     	
        try {
			
			try (FileWriter descWriter = new FileWriter(SourceFileLoc + fileName)) {
				properties.store(descWriter, " Disk DescriptorFile");
			}
			String newFileName=SourceFileLoc + fileName;
			
			targetVMDKDescriptPathName=newFileName;
     			    	
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(" Error while Saving VMDK desc files ::  fileName "+SourceFileLoc + fileName+" error :: "+e.toString());
		}   
        
        System.out.println(Parentvalue);
    
        }catch(Exception e){
        	System.out.println(" Error while updating VMDK desc files :: "+e.toString());
        }
        
        // The RW line as stored has the form "RW=" as key and value; this turns it back into "RW "
        // so the extent line is space-separated again. Replace adds "\r\n" endings, which
        // removeUnwantedSpace then turns into "\n".
        Replace("RW=","RW ",targetVMDKDescriptPathName);
		removeUnwantedSpace(targetVMDKDescriptPathName);
		return   targetVMDKDescriptPathName;
	}

	
	  /**
	   * Returns the first key, in map iteration order, whose value equals the given one, or null
	   * when none does. With a HashMap and duplicate values, which key is returned is not defined.
	   * A null value throws NullPointerException.
	   */
	  public static <K,V> K getKey(Map<K,V> map, V value) {
	        for (K key : map.keySet()) {
	            if (value.equals(map.get(key))) {
	                return key;
	            }
	        }
	        return null;
	    }
	  
	  /**
	   * Rewrites the file with each line ended by "\n". CRLF becomes LF and a final newline is
	   * ensured; line content is not changed. Reading and getBytes use the platform charset.
	   */
	  public static void removeUnwantedSpace(String fileName){
		
			
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String sCurrentLine = null;
			try {
				sCurrentLine = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();

			while (sCurrentLine != null ) {
		    	 sb.append(sCurrentLine).append("\n");
		    	 try {
		    		 sCurrentLine=br.readLine();
		    	 } catch (IOException e) {
		    		 e.printStackTrace();
		    	 }
		         
		    }

			 try {
				 if(inputStream!=null)
					 inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  

			 
			String data = sb.toString();
			File file = new File( fileName );

			try {
				com.google.common.io.Files.write(data.getBytes(), file);
				System.out.print( "Data written to file successfully." );
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			
		}

	  public static String  renameFile(String file,String rename){
		  try{
		  File f = new File(file);
		  File f2 = new File(rename);
		  // An existing target is deleted before the rename.
		  if(isFilePresent(rename)){
			  deleteFile(rename);
		  }
		 
		  // Returns the new path on success and the old path when renameTo fails. If an exception
		  // is thrown, rename is returned unchanged.
		  if(f.renameTo(f2))  
		    System.out.println("Renamed successfully"); 
		  else{
			  System.out.println("Rename Failed Error");
			  rename=file;
		  }
		  
		  }catch(Exception e){
			  System.out.println(" Exception while renaming file :: "+file+" err :: "+e.toString());
		  }
		  return rename;
		}
		
	  /**
	   * Computes the new name with the shared rule, renames the file in its folder and returns the
	   * resulting path. Example: "/ds/vm/web_3-flat.vmdk" with {"web":"newdisk"} becomes
	   * "/ds/vm/newdisk-flat.vmdk". An unmapped name returns its full path without renaming. A
	   * name without '_' makes substring throw, and "" is returned.
	   */
	  public static String renameVMDKFile(String fileName, Map<String, String> newFileNamesMap) {
		  
		  
		  String result="";
		   try{
		        System.out.println(" fileName :: "+fileName); 
		        String fileName1="";
		        String SourceFileLoc= fileName.substring(0, fileName.lastIndexOf('/')+1);  // get source vmdkfile location on datastores
		  		fileName = fileName.substring(fileName.lastIndexOf('/')+1,fileName.length());
		  		 System.out.println(SourceFileLoc+" fileName :: "+fileName); 
		  		String ext=	GetExtensionOfFile(fileName);
		  			
		  			 fileName1 = fileName;
		      		  
		                	int index=-1;
			            	if(fileName1.indexOf('-')!=-1){
		    		            index = fileName1.indexOf('-');
		    		           }else{
		    		        	   index = fileName1.lastIndexOf('.');
		    		           }
		                 String ext1 = fileName1.substring(index, fileName1.length());
		                System.out.println(ext1);
		                 String Nameval=fileName1.substring(0, index);
		                System.out.println(Nameval);
		                  String keyd = Nameval.substring(0, Nameval.indexOf("_"));
		                  System.out.println(keyd+" fileName :: "+newFileNamesMap.get(keyd));
		                  if(newFileNamesMap.get(keyd)!=null)
		                	  newFileNamesMap.put(Nameval, newFileNamesMap.get(keyd));
		                  if(newFileNamesMap.containsKey(Nameval)){
		                	  String value = newFileNamesMap.get(Nameval);
	    			    
		                	  result= value+ext1;
		                System.out.println(result);
		                  }
		                  else
		                	  return SourceFileLoc+fileName;
			   // result holds only the new name until here, so the folder is prefixed before the
			   // rename.
			   result = SourceFileLoc+result;
		        
		       System.out.println(fileName+result);
			  result=renameFile(SourceFileLoc+fileName,result); 	  
		   }catch(Exception e){
			  System.out.println(" Exception while renaming vmdk file :: "+fileName+" err :: "+e.toString());
		   }
		  return result;
		}
	  
	  /**
	   * Rebuilds the file with "\r\n" after every line and rewrites it with the replacement
	   * applied. toreplace is a regex and replacement follows replaceAll's rules, so '$' and '\'
	   * in it are special. IOExceptions are printed, not thrown.
	   */
	  public static void Replace(String toreplace, String replacement, String fileName) {
	      try {
	          // read the file content into "input"

	          File file = new File(fileName );

	          BufferedReader file1 = new BufferedReader(new FileReader(file));
	          String line = "";


	          String input ="";

	          while ((line = file1.readLine()) != null) {
	              input += line + "\r\n";
	          }

	          file1.close();

	          // write the new String with the replaced text OVER the same file
	          FileWriter fileOut = new FileWriter(fileName);
	          fileOut.write(input.replaceAll(toreplace, replacement));
			  fileOut.close();

	      } catch (IOException e) {
	          e.printStackTrace();
	      }
	  }

	/**
	 * Match the diskname in a VM disk to a backedup disk
	 */
	public static String ConvertDiskNameWithOriginalName(String diskNameFromFSMounter,Map<String, String> diskNameMaps) {
		
    	// With a null map the input is returned unchanged, quotes included.
    	String diskNameInDest=diskNameFromFSMounter;
    	
    	if(diskNameMaps!=null){
			// Quotes are stripped, so a mapped name or an unmapped '_' name comes back unquoted
			// and callers add quotes themselves.
			diskNameFromFSMounter=diskNameFromFSMounter.replace("\"", "");
			System.out.println("DiskName :: "+diskNameFromFSMounter);
			String	fileName1=diskNameFromFSMounter;
						if(diskNameFromFSMounter.startsWith("/vmfs")){
							fileName1=diskNameFromFSMounter.substring(diskNameFromFSMounter.lastIndexOf('/')+1,diskNameFromFSMounter.length());
							System.out.println("removing slash "+fileName1);
						}
			diskNameInDest=fileName1;
						
            // Names without '_' come back unquoted and unmapped; a null map returns the input
            // unchanged with its quotes. Mapping follows the same rule as updateVMSDFile and adds
            // Nameval to diskNameMaps when its prefix is mapped.
            if(fileName1.indexOf('_')!=-1){
        	
	                 int index=-1;
	            	if(fileName1.indexOf('-')!=-1){
			            index = fileName1.indexOf('-');
			           }else{
			        	   index = fileName1.lastIndexOf('.');
			           }
	             // Example: "\"/vmfs/volumes/ds/vm/web_3-000001.vmdk\"" with {"web":"newdisk"}
	             // gives fileName1 "web_3-000001.vmdk", ext1 "-000001.vmdk", Nameval "web_3" and
	             // keyd "web", so the result is "newdisk-000001.vmdk".
	             String ext1 = fileName1.substring(index, fileName1.length());
	              System.out.println(ext1);// extension starting at the dash
	              String Nameval=fileName1.substring(0, index);//file until dash
	              System.out.println(Nameval);
	              String keyd = Nameval.substring(0, Nameval.indexOf("_"));
	              System.out.println(keyd+" fileName :: "+diskNameMaps.get(keyd));
	              if(diskNameMaps.get(keyd)!=null)
	            	  diskNameMaps.put(Nameval, diskNameMaps.get(keyd)); 
	              if(diskNameMaps.containsKey(Nameval)){
	            	  String value = diskNameMaps.get(Nameval);
					    
	            	  diskNameFromFSMounter= value+ext1;
	            	  System.out.println(diskNameFromFSMounter);
	              }
	              diskNameInDest=diskNameFromFSMounter;
            }		
		}
    	
    	return diskNameInDest;
	}
}
