package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.GuestOperationsFault;
import com.vmware.vim25.GuestPosixFileAttributes;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SphereUtils {

    /**
     * Both fields are static and shared by every call. Each failure overwrites errorMessage, and
     * not every failure path sets it.
     */
    private static boolean oracleExist = false;
    private static String errorMessage;

    static boolean RunProgramInsideGuestLinux(Logger bootLogger, GuestProgramSpec spec, GuestProcessManager gpm, GuestFileManager gfm, NamePasswordAuthentication guestUserAuth, VirtualMachine vm, String orastartup, String lang, String logLevel, String logDirectory, int backuptype, int agentSport, int logSize)  {
        // Windows guests skip the Oracle setup and report success without touching spec,
        // oracleExist or errorMessage.
        if(vm.getGuest().guestFullName.toLowerCase().contains("windows"))
            return true;

        // Only the combination backuptype 1 with agentSport 2 passes the size through
        // ConvertGbToBytes. Every other combination passes logSize unchanged. The argument order
        // is fixed: backuptype, logLevel, logDirectory, agentSport, size, separated by single
        // spaces.
        if(backuptype == 1 && agentSport == 2) {
            BigInteger validLogSize = ConversionUtils.ConvertGbToBytes(logSize);
            spec.arguments = backuptype+" "+logLevel+" "+logDirectory+" "+agentSport+" "+validLogSize.toString();
        }
        else
            spec.arguments = backuptype+" "+logLevel+" "+logDirectory+" "+agentSport+" "+logSize;

        bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> ARGUMENTS:::"+spec.arguments);

        bootLogger.debug("**********************************************************************");
        long[] pids;
        List<String> listOraEnv = new ArrayList<String>();;
        List<Integer> pidList = new ArrayList<Integer>();
        List<String> oracleHome = getOracleHomePath(vm,orastartup,lang,bootLogger);

        // An empty ORATAB result is not an error: errorMessage is left as it was, and only
        // oracleExist records the outcome.
        if (oracleHome.size() == 0) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> There is no Oracle entry in the ORATAB. Oracle does not exist.");
            oracleExist = false;
            return false;
        }
        oracleExist = true;

        // Every home that passes the permission check adds the same four variable names, in home
        // order. PATH is set to that home's bin directory alone, not appended to the guest's PATH.
        for (int k=0; k< oracleHome.size(); k++ ) {
            if (checkOracleHomePermission(bootLogger,guestUserAuth,gfm, oracleHome.get(k))) {
                listOraEnv.add("LD_LIBRARY_PATH="+oracleHome.get(k)+"/lib");
                listOraEnv.add("ORACLE_HOME="+oracleHome.get(k));
                listOraEnv.add("PATH="+oracleHome.get(k)+"/bin");
                listOraEnv.add("TNS_ADMIN="+oracleHome.get(k)+"/network/admin");
            }
        }


        if (listOraEnv.size() <= 0) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Oracle Home is not accessible. Invalid Username/Password.");
            errorMessage = "Unable to perform application-aware processing : Invalid Username/Password";
            return false;
        }

        String[] arrOraEnv = new String[listOraEnv.size()];
        listOraEnv.toArray(arrOraEnv);

        spec.envVariables = arrOraEnv;
        bootLogger.debug("**********************************************************************");

        try {
            boolean isCompleted = true;
            long pid;
            pid = gpm.startProgramInGuest(guestUserAuth, spec);

            pids = new long[1];
            pids[0] = pid;

            // isCompleted means "keep polling", so the loop ends only once the guest reports an
            // exit code for our pid. There is no delay or time limit between listings. Any exit
            // code other than 0 or 1 also ends the loop, and the method returns true.
            do {
                GuestProcessInfo[] pInfo = gpm.listProcessesInGuest(guestUserAuth, null);
                for (GuestProcessInfo info : pInfo) {
                    if(info.pid == pid) {
                        if (info.exitCode != null) {
                            isCompleted = false;
                            if(info.exitCode == 0) {
                                bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Oracle:::MimevexOracleClient Tool Installation finished successfully.");
                            }
                            if(info.exitCode == 1) {
                                bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Oracle:::MimevexOracleClient tool installation fail.");
                                errorMessage = "Unable to perform application-aware processing : MimevexOracleClient tool installation failed.";
                            }
                        }
                    }
                }
            } while (isCompleted);
        } catch (GuestOperationsFault e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (InvalidState e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (TaskInProgress e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (FileFault e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (RuntimeFault e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (RemoteException e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        }
        System.out.println("Oracle:::Guest Process Finished.");
        return true;
    }

    static boolean RunProgramInsideGuest(Logger bootLogger,GuestProgramSpec spec,
            NamePasswordAuthentication guestUserAuth,VirtualMachine vm)  throws GuestManagerException {

        long[] pids = null;
        GuestProcessManager gpm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getProcessManager(vm);
        boolean isCompleted = false;
        try{
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest> Guest ProgramPath::: " + spec.programPath);
            bootLogger.debug("Start prog in guest !!");
            long pid = gpm.startProgramInGuest(guestUserAuth, spec);
            bootLogger.debug("pid: "+pid);
            pids = new long[1];
            pids[0] = pid;
            if(pid == 0) {
                bootLogger.debug("<SphereUtils><RunProgramInsideGuest>  " +
                        "AppAware : Process failed in VM - "+vm.getName()+", Program - "+spec.programPath);
                errorMessage = "Unable to perform application-aware processing in VM - "+vm.getName()+", Program - "+spec.programPath;
                return false;
            }
            Date starttime = new Date();
            long starttime1 = System.nanoTime();
            System.out.println("Going to Install Appaware exe: "+starttime.toString());
            double duration = 0;
            // Poll every 10 seconds until the process exits or 5 minutes have passed
            while (true){
                GuestProcessInfo[] pInfo = gpm.listProcessesInGuest(guestUserAuth, null);
                // isCompleted is reset for every listed process. It ends true only when our pid is
                // listed with no exit code, or with an exit code other than 0 or 1. If the pid is
                // absent from the list, polling stops as if the process had finished. An empty
                // list leaves the previous value.
                for (GuestProcessInfo info : pInfo) {
                    isCompleted = false;
                    if(info.pid == pid) {
                        isCompleted = true;
                        if (info.exitCode != null) {
                            if(info.exitCode == 0) {
                                bootLogger.debug("Appawrae Tool Installation finished successfully.");
                                isCompleted = false;
                            }   
                            if(info.exitCode == 1) {
                                bootLogger.debug("Appaware tool installation fail.");
                                errorMessage = "Unable to perform application-aware processing : Appaware tool installation fail.";
                                isCompleted = false;
                            }   
                        }
                        break;
                    }
                }
                long now2 = System.nanoTime();
                System.out.println("Start time::"+starttime1);
                System.out.println("endtime::"+now2);
                // The elapsed time is kept in nanoseconds as a double, so the division below is
                // floating point. For example, 300,000,000,000 ns gives 300 s, which is 5.0
                // minutes and meets the limit.
                double timetaken = now2 - starttime1;
                System.out.println("timetaken::"+timetaken);
                duration = (double) (timetaken/1000000000)/60;
                System.out.println("process_exist::"+isCompleted+":::::"+"duration::::"+duration);

                // The sleep comes after the duration is measured and before the test. A process
                // that has already exited still costs one extra 10 second wait, and a timed-out
                // run is noticed up to 10 seconds after it began.
                Thread.sleep(10000);
                if(!isCompleted || duration >= 5)
                    break;
            }
            GuestProcessInfo[] pInfo1 = null;
            // The process is terminated only when the time limit was reached and the guest still
            // lists the pid. Exit code 1 records errorMessage, but the method still returns true.
            pInfo1 = gpm.listProcessesInGuest(guestUserAuth, pids);
            if(pInfo1 != null){
                for(GuestProcessInfo info : pInfo1) {
                    if(duration >= 5){
                        bootLogger.debug("processe pid::: " + info.pid);
                        bootLogger.debug("Going to terminate process:::"+pid);
                        gpm.terminateProcessInGuest(guestUserAuth, pid);
                    }
                }
            }
            bootLogger.debug("Finished insatllation of Appaware Tool exe: "+starttime.toString());
        } catch (InterruptedException e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest> Error occurs while installation of appaware process::"+e);
            bootLogger.debug("Mgr AppAware InterruptedException : {} - ", e);
            errorMessage = "Unable to perform application-aware processing : Error occurs while installation of appaware process.";
            return false;
        } catch (FileNotFound e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest>  " +
                    "AppAware Exp : FileNotFound - "+spec.programPath);
            bootLogger.debug("Mgr AppAware FileNotFound : {} - ", e);
            errorMessage = "Unable to perform application-aware processing : Error occurs while installation of appaware process.";
            return false;
        } catch (RemoteException e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest>  " +
                    "AppAware Exp :" + e.toString());
            errorMessage = "Unable to perform application-aware processing : Error occurs while installation of appaware process.";
            return false;
        }
        return true;
    }

    static boolean RunProgramInsideGuest(Logger bootLogger,GuestProgramSpec spec, GuestProcessManager gpm ,
            NamePasswordAuthentication guestUserAuth,VirtualMachine vm, int writerstatusfile)  throws GuestManagerException {

        long []pids;
        boolean isCompleted = false;
        bootLogger.debug("Guest ProgramPath::: " + spec.programPath);
        try {
            // This overwrites the caller's spec.arguments. A value of 1 selects "CheckStatus";
            // anything else, including 0, selects "DontCheck".
            if(writerstatusfile == 1)
                spec.arguments = "CheckStatus";
            else
                spec.arguments = "DontCheck";

            bootLogger.debug("spec   "+spec.arguments);
            long pid = gpm.startProgramInGuest(guestUserAuth, spec);
            bootLogger.debug("pid: "+pid);
            pids = new long[1];
            pids[0] = pid;
            if(pid == 0){
                bootLogger.debug("Mgr AppAware : Process failed in VM - "+vm.getName()+", Program - "+spec.programPath);
                return false;
            }
            Date starttime = new Date();
            bootLogger.debug("Going to create Write Status File: "+starttime.toString());
            // This loop has no sleep or time limit; it uses the same polling rules as the timed
            // version above. A pid of 0 returns false without setting errorMessage.
            do {
                GuestProcessInfo[] pInfo = gpm.listProcessesInGuest(guestUserAuth, null);
                for (GuestProcessInfo info : pInfo) {
                    isCompleted = false;
                    if(info.pid == pid) {
                        isCompleted = true;
                        if (info.exitCode != null) {
                            if(info.exitCode == 0) {
                                bootLogger.debug("Writer status file created successfully.");
                                isCompleted = false;
                            }
                            if(info.exitCode == 1) {
                                bootLogger.debug("Writer Status file creation fail.");
                                isCompleted = false;
                            }
                        }
                        break;
                    }
                }
            } while ( isCompleted );

            bootLogger.debug("Finished Creating Status writer Status File: "+starttime.toString());
        } catch (FileNotFound e) {
            bootLogger.debug("Mgr AppAware Exp : FileNotFound - "+spec.programPath);
            bootLogger.debug("Mgr AppAware Exp : FileNotFound - {} : ", e);
            return false;
        } catch (RemoteException e) {
            bootLogger.debug("Mgr AppAware Exp {} : ", e);
            return false;
        }
        return true;
    }

    static boolean initiateGuestFileDownload(VirtualMachine vm,String filePath,
            String bkpPath,NamePasswordAuthentication npauth, Logger bootLogger) throws GuestManagerException, InterruptedException {

        bootLogger.debug("initiateGuestFileDownload:::: " +filePath);

        if(vm == null) {
            bootLogger.debug("<SphereUtils><initiateGuestFileDownload> ::VM Not Found::");
            return false;
        }
        GuestFileManager gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm);
        try {
            // A null vm was already rejected above, so the guest file manager lookup here always
            // has a VM.
            String url = gfm.initiateFileTransferFromGuest(npauth, filePath).getUrl();
            String host = vm.getServerConnection().getUrl().getHost().toString();
            Integer port = vm.getServerConnection().getUrl().getPort();
            // The returned URL uses "*" as host placeholder; substitute the connected server's host and port
            if(port.equals(443) || !url.contains("*:443"))
                url = url.replace("*", host);
            else
                url = url.replace("*:443", host+":"+port);
            downloadGuestFile(url,filePath,bkpPath);
            return true;
        } catch (IOException e) {
            bootLogger.debug("<SphereUtils><initiateGuestFileDownload> " +
                    "Failed to download the files regarding Appaware : Exception : "+e.toString());
            bootLogger.debug("IOException Failed to download Appaware files {} - ", e);
            return false;
        }
    }

    static boolean UploadFileToGuestMachine(String guestPath, String localPath, VirtualMachine vm,
            Logger bootLogger,NamePasswordAuthentication npauth, ServerConnection sc) throws GuestManagerException {
        bootLogger.debug("UploadFileToGuestMachine GUEST:: " +guestPath+ " :: LOCAL :: " + localPath);
        GuestFileManager gfm;
        try {
            gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm);
            String url="";
            if(!vm.getGuest().guestFullName.toLowerCase().contains("windows")){
                GuestPosixFileAttributes atrib = new GuestPosixFileAttributes();
                // 511 is octal 0777, giving read, write and execute to owner, group and others on
                // POSIX guests.
                atrib.permissions = 511L;
                // The declared size is the local file's length, which File.length() reports as 0
                // for a missing file. The final true allows an existing guest file to be
                // overwritten.
                url = gfm.initiateFileTransferToGuest(npauth, guestPath,atrib,new File(localPath).length(),true);
            }
            else{
                GuestWindowsFileAttributes atrib = new GuestWindowsFileAttributes();
                url = gfm.initiateFileTransferToGuest(npauth, guestPath,atrib,new File(localPath).length(),true);
            }
            String host = vm.getServerConnection().getUrl().getHost().toString();
            Integer port = vm.getServerConnection().getUrl().getPort();
            if(port.equals(443) || !url.contains("*:443"))
                url = url.replaceAll("\\*", host);
            else
                url = url.replaceAll("\\*:443", host+":"+port);

            bootLogger.info("Guest File url is "+url);
            // A failed upload returns false without logging here; only IOException is logged
            // below.
            if(!uploadData(url,localPath,sc,bootLogger)){
                return false;
            }
            bootLogger.debug("Upload File Completed Successfully ");
            return true;
        } catch (IOException e) {
            bootLogger.debug("Error in uploading the File to the  GuestMachine : {} - ", e);
            return false;
        }
    }

    static boolean DeleteFileInsideGuestMachine(String guestPath, VirtualMachine vm, NamePasswordAuthentication authVM) throws GuestManagerException {

        GuestFileManager gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm);
        // RemoteException is a subclass of IOException, so vSphere faults raised here are also
        // wrapped into GuestManagerException. Unlike the other helpers, this one does not return
        // false.
        try {
            gfm.deleteFileInGuest(authVM, guestPath);
            return true;
        } catch (IOException e) {
            throw new GuestManagerException("Could not delete File in Guest OS on VM : " + vm.getName() + " : Error : " + e.toString());
        }
    }

    public static String revertAndDeleteSnapshot(String vmuuid,String vsName,String vmname,String vmmor,Logger logger,ServiceInstance serviceInstance){
        logger.debug("Mgr <RevertandDeleteSnapshot> : VM Name : " + vmname + " :: VMUUID :: "+ vmuuid + " :: VMMor :: "+ vmmor);
        // The VM is looked up by UUID first, then by name, then by managed object reference. The
        // first match wins.
        VirtualMachine vm = (VirtualMachine) getVmByUUID(serviceInstance, vmuuid);
        if (vm == null){
            logger.debug("<RevertandDeleteSnapshot> : VM not found using uuid : " + vmuuid + ". Checking VM with Name");
            vm = (VirtualMachine)getVmByName (serviceInstance, vmname);
            if (vm == null){
                logger.debug("<RevertandDeleteSnapshot> : VM not found using uuid : " + vmname + ". Checking VM with mor");
                vm = (VirtualMachine) getManagedEntityFromMOR (serviceInstance, "VirtualMachine",vmmor);
            }
        }
        _restore restore = new _restore();
        // The response starts as "Success", and setException overrides it on any failure. Every
        // path returns XML rather than throwing.
        restore.responseStatus = "Success";
        if (vm==null) {
            logger.debug("Mgr revertandDeleteSnapshot : VM not found - " + vmname);
            restore.setException("VM not found", "VM not found "+ vmname + " during RevertAndDeleteSnapshot" , ErrorCodes.VM_NOT_FOUND);
            return XmlUtils.ObjToXML(restore);
        }
        logger.debug("<RevertandDeleteSnapshot> Restored VM Details"   );
        logger.debug("=================================================");
        logger.debug("Mor Searched VM Name : "+vm.getName());
        logger.debug("Mor Searched VM instanceUuid : "+vm.getConfig().getInstanceUuid());
        logger.debug("Mor Searched VM uuid : "+vm.getConfig().getUuid());
        logger.debug("Mor Searched VM getMOR : "+vm.getMOR().val);
        logger.debug("=================================================");

        SnapshotManager snpMgr = new SnapshotManager(vm,logger);
        if(!snpMgr.revertToSnapshot(vsName)){
            logger.debug("Mgr revertandDeleteSnapshot : snap revert failed - " + vsName);
            if(!snpMgr.getErrorMessage().isEmpty())
                logger.debug("revertAndDeleteSnapshot :: Revert Error : " + snpMgr.getErrorMessage());
            restore.setException("snap revert failed ", "snap revert failed for "+vsName+" "+ snpMgr.getErrorMessage(),ErrorCodes.SNAP_REVERT_FAILED);
            return XmlUtils.ObjToXML(restore);
        }
        else if(!snpMgr.deleteSnapshot(vsName)){
            logger.debug("Mgr revertandDeleteSnapshot : snap delete failed - " + vsName);
            if(!snpMgr.getErrorMessage().isEmpty())
                logger.debug("revertAndDeleteSnapshot :: Delete Error : " + snpMgr.getErrorMessage());
            restore.setException("snap delete failed ", "snap delete failed for "+vsName+" "+ snpMgr.getErrorMessage(), ErrorCodes.SNAP_DELETE_FAILED);
            return XmlUtils.ObjToXML(restore);
        }
        return XmlUtils.ObjToXML(restore);
    }

    static vTaskinfo GetTaskStatus(Task task, String errMsg){
        vTaskinfo Result = new vTaskinfo();
        try {
            // waitForTask blocks until the task ends. Status is 1 on success and 0 otherwise. The
            // caller's errMsg is the default text, replaced by the task's own error message when
            // its state is error.
            if (task.waitForTask() == task.SUCCESS) {
                Result.status = 1;
            }
            else {
                Result.status = 0;
                Result.runTimeError = errMsg;
                TaskInfo tInfo = task.getTaskInfo();
                if(TaskInfoState.error == tInfo.getState()) {
                    Result.runTimeError = tInfo.getError().getLocalizedMessage();
                    if(((Result.runTimeError) != null) && (!Result.runTimeError.isEmpty())) {
                        Result.status = 0;
                    }
                }
            }
        } catch (Exception e) {
            // On an exception only runTimeError is assigned here; status keeps whatever vTaskinfo
            // starts with.
            Result.runTimeError =  "Unable to perform Task. Failed with an exception " + e.getMessage();
        }
        return Result;
    }


    public static boolean powerOffVmTask(VirtualMachine vm) throws Exception {
        // Nothing is done unless the VM is exactly "poweredOn", so a suspended VM also returns
        // true. Failure is reported only by throwing, never by returning false.
        if (vm.getSummary().runtime.powerState.toString().equals("poweredOn"))
        {
            try
            {
                vTaskinfo vrt =  GetTaskStatus(vm.powerOffVM_Task(),"Unable to power off the vm.");
                if (vrt.status == 0) {
                    // This exception is not a RemoteException or InterruptedException, so it
                    // leaves the method as thrown rather than being rewrapped below.
                    throw new Exception("VM power off failed :: " + vrt.runTimeError);
                }
                System.out.println("Vm power off completed");
            }
            catch (RemoteException | InterruptedException ex)
            {
                ex.printStackTrace();
                System.out.println("Vm power off Failure");
                String msg = " Failed to Power off the Virtual Machine "+ ex.getMessage() + " :: " + ex.getLocalizedMessage();
                throw new Exception(msg);
            }
        }
        return true;
    }

    public static boolean powerOnVmTask(VirtualMachine vm) throws Exception {
        // Nothing is done unless the VM is exactly "poweredOff". The null argument passes no
        // target host to the power-on task.
        if (vm.getSummary().runtime.powerState.toString().equals("poweredOff"))
        {
            try
            {
                vTaskinfo vrt =  GetTaskStatus(vm.powerOnVM_Task(null),"Unable to power on the vm.");
                if (vrt.status == 0) {
                    throw new Exception("VM power on failed :: " + vrt.runTimeError);
                }

                System.out.println("Vm power on completed");
            }
            catch (RemoteException | InterruptedException ex)
            {
                ex.printStackTrace();
                System.out.println("Vm power on Failure");
                String msg = " Failed to Power on the Virtual Machine "+ ex.getMessage() + " :: " + ex.getLocalizedMessage();
                throw new Exception(msg);
            }
        }
        return true;
    }

    static String getGuestMachineOSDrive(NamePasswordAuthentication npauth,VirtualMachine vm) throws GuestManagerException {
        GuestProcessManager gpm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getProcessManager(vm);
        try {
            String Drives[] = gpm.readEnvironmentVariableInGuest(npauth, new String[]{"windir"});
            // Guest variables come back as "NAME=value", and the text after the first '=' is
            // returned. For example, "windir=C:\Windows" yields "C:\Windows", the full directory
            // rather than only the drive letter.
            return Drives[0].split("=")[1];
        } catch (IOException e) {
            throw new GuestManagerException(e.toString());
        }
    }

    static NamePasswordAuthentication GetGuestNamePassWordAuth(VirtualMachine vm, String guestuname, String pwd) throws GuestManagerException {
        String vmname = vm.getConfig().guestFullName;
        // Guest operations need VMware Tools running, so any other tools status is rejected before
        // credentials are built. The credentials themselves are not checked here.
        if (vm.getGuest().toolsRunningStatus.equals("guestToolsRunning")) {
        } else {
            throw new GuestManagerException("Unable to perform application-aware processing : VMware Tools not running in Guest OS on VM " + vm.getName());
        }
        NamePasswordAuthentication authentication = new NamePasswordAuthentication();
        authentication.username = guestuname;
        authentication.password = pwd;
        return authentication;
    }

    public static String ParseArchType(File file){
        try {
            // The file is read as UTF-16. The first line whose trimmed text is "64-bit" or
            // "32-bit" decides the result.
            List<String> lines = Files.readLines(file, Charsets.UTF_16);
            for (String arch : lines) {
                switch (arch.trim()) {
                    case ("64-bit") : return "64";
                    case ("32-bit") : return "32";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "0" is returned when neither marker is found or the file cannot be read.
        return "0";
    }
}
