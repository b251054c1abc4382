/*
 * Serves as the entry point for a vCloud Director client: it logs in, hands out listings, and runs
 * vApp backup and restore. Login results are reported as XML and operation results as booleans.
 * The constructor sets up logging, and login then creates the VcloudClient, SessionManager and
 * CloudHelpers that the listing, backup and restore objects share. Those three objects are created
 * lazily on first use and capture the client and helpers present at that moment. Logout closes the
 * session, the client login and the logger.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VCloudRuntimeException;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.Version;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CloudManager {

    private VcloudClient vClient;
    private SessionManager vSession;
    private CloudLogger cLogger;
    private Logger vLogger;
    private GuiListing guiListing = null;
    private Backup vBackup = null;
    private Restore vRestore = null;
    private CloudHelpers vHelpers = null;

    /**
     * Sets the thread's context class loader first, so that libraries loading classes through the
     * context loader resolve them with the loader that loaded CloudManager.
     */
    public CloudManager(String logfile) {
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        cLogger = new CloudLogger(logfile);
        vLogger = cLogger.createLogger();
    }

    /**
     * Always returns the serialized _LoginDetails. On success it carries the supported API
     * versions and the session token; on failure it carries an exception title and message chosen
     * by whichever catch block matched.
     */
    public String login(String vCloudURL, String username, String password) {
        vLogger.debug(">>-------------------- vCloud Manager :: Login --------------->>");
        _LoginDetails lg_xml = new _LoginDetails();
        try {
            vLogger.debug("vCloudURL - {}; OrgUsername - {}", vCloudURL, username);
            URL url = new URL(vCloudURL);
            // Non-HTTPS URLs are refused before any network call is made.
            if (!url.getProtocol().toLowerCase().equals("https")) {
                lg_xml.setException("Supports only HTTPS Protocol", url.getProtocol() + " Protocol is not supported");
                vLogger.debug("{} -  Protocol is not supported", url.getProtocol());
                return XmlUtils.ObjToXML(lg_xml);
            }
            // Asks the host's /api/versions page for the supported API versions; a null result
            // still falls back to version 5.1 below.
            lg_xml.apiSupportedVersions = CloudUtils.getSupportedVersions("http://" + url.getHost() + "/api/versions");
            vLogger.debug("vcloud supported api versions - {}", lg_xml.apiSupportedVersions);
            // Creates a new client to the vCloud Director.
            VcloudClient.setLogLevel(Level.OFF);
            // Picks the newest known version the server reports, checking 5.5, then 5.1, then 1.5,
            // and otherwise uses 5.1. For example, a result containing "1.5" and "5.1" selects
            // V5_1.
            if (lg_xml.apiSupportedVersions == null) {
                vClient = new VcloudClient(vCloudURL, Version.V5_1);
            }
            else if (lg_xml.apiSupportedVersions.contains("5.5")) {
                vClient = new VcloudClient(vCloudURL, Version.V5_5);
            }
            else if (lg_xml.apiSupportedVersions.contains("5.1")) {
                vClient = new VcloudClient(vCloudURL, Version.V5_1);
            }
            else if (lg_xml.apiSupportedVersions.contains("1.5")) {
                vClient = new VcloudClient(vCloudURL, Version.V1_5);
            }
            else {
                vClient = new VcloudClient(vCloudURL, Version.V5_1);
            }
            // The https scheme on port 443 is registered before login, so the login request itself
            // goes through this socket factory.
            vClient.registerScheme("https", 443, FakeSSLSocketFactory.getInstance());
            vClient.login(username, password);
            vLogger.debug("Login - Success");
            HashMap<String, ReferenceType> organizationsMap = vClient.getOrgRefsByName();
            // A login that sees no organizations is reported as a permission failure, and the
            // token, session and helpers are not created.
            if (organizationsMap.isEmpty()) {
                lg_xml.setException("Logging in with valid details", "User Doesn't have permission");
                return XmlUtils.ObjToXML(lg_xml);
            }
            lg_xml.token = vClient.getVcloudToken();
            vSession = new SessionManager(vClient);
            vHelpers = new CloudHelpers(vClient, vLogger);
            vLogger.debug("Session Created");
            vLogger.debug("vCloud Build - {}; api - {}", vClient.getVcloudAdmin().getResource().getDescription(), vClient.getSupportedVersions().keySet());
        }
        catch (MalformedURLException e) {
            lg_xml.setException("Unknown/No Protocol, Invalid URL", e.getMessage());
            vLogger.debug("Exception - {}", e);
        }
        catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
            lg_xml.setException("SSL Key Management Exception", e.getMessage());
            vLogger.debug("Exception - {}", e);
        }
        catch (VCloudException e) {
            lg_xml.setException("Invalid Login Credentials", e.getMessage());
            vLogger.debug("Exception - {}", e);
        }
        catch (VCloudRuntimeException e) {
            lg_xml.setException("Host Not Reachable / Connection Refused", e.getMessage());
            vLogger.debug("Exception - {}", e);
        }
        catch (Exception e) {
            // Catches anything not matched above; this is the only branch that also prints the
            // stack trace.
            lg_xml.setException("Critical Exception", e.getMessage());
            vLogger.debug("Exception - {}", e);
            e.printStackTrace();
        }
        vLogger.debug("<<------------------- vCloud Manager :: Login -----------------<<");
        return XmlUtils.ObjToXML(lg_xml);
    }

    public void logout() {
        try {
            // Closes the session first and clears the reference, so a second logout or finalize
            // does not close it again.
            if (vSession != null) {
                vSession.closeSession();
                vSession = null;
            }
            // Calls the client logout only when the client reports an organization name.
            if (vClient != null && vClient.getOrgName() != null) {
                vClient.logout();
            }

        }
        catch (VCloudException e) {
            e.printStackTrace();
        }
        finally {
            vLogger.debug(">>------------------- Session Ended -----------------<<");
            // The logger context is stopped even if closing the session fails, so any later log
            // calls on this instance go through a stopped context.
            cLogger.closeLogger();
        }
    }

    /**
     * Clears the lazily built helpers and closes any session that logout did not close; this runs
     * only if the garbage collector finalizes the object.
     */
    @Override
    protected void finalize() {
        guiListing = null;
        vBackup = null;
        vRestore = null;
        vHelpers = null;
        if (vSession != null) {
            vSession.closeSession();
            vSession = null;
        }
    }

    /* vCloud Listing */

    public String listVcloudEntities() {
        // Built once, on the first listing call, with the client and helpers as they are at that
        // moment. A call made before login passes null references, and a later login does not
        // replace them.
        if (guiListing == null) {
            guiListing = new GuiListing(vClient, vHelpers, vLogger);
        }
        return guiListing.vCloudListing();
    }

    public String listVcenterEntities() {
        if (guiListing == null) {
            guiListing = new GuiListing(vClient, vHelpers, vLogger);
        }
        return guiListing.vCenterListing();
    }

    public String listOrganizations() {
        if (guiListing == null) {
            guiListing = new GuiListing(vClient, vHelpers, vLogger);
        }
        return guiListing.organizationListing();
    }

    public String listOrgVdc(String orgId) {
        if (guiListing == null) {
            guiListing = new GuiListing(vClient, vHelpers, vLogger);
        }
        return guiListing.orgVdcListing(orgId);
    }

    public String listStorageProfile(String oVdcId) {
        if (guiListing == null) {
            guiListing = new GuiListing(vClient, vHelpers, vLogger);
        }
        return guiListing.storageProfileListing(oVdcId);
    }

    /* Backup Restore */

    public boolean backupVapp(String VappID, String vmCuids_xml, String xmlFileLocation) {
        // Returns false when the XML cannot be parsed or names no VM. Otherwise it returns true
        // after the metadata backup call, which reports no result back.
        if (vBackup == null) {
            vBackup = new Backup(vClient, vHelpers, vLogger);
        }
        List<String> vmCuids_lst = convert2List_Backup(vmCuids_xml);
        if (vmCuids_lst.size() == 0) {
            return false;
        }
        vBackup.backupVappMetadata(VappID, vmCuids_lst, xmlFileLocation);
        return true;
    }

    public boolean restoreVapp(String orgID, String orgVdcID, String vAppName, String vmRestoreList_xml, String vCenterName, String storageProfileName, String xmlFileLocation, String network_xml) {
        // The Restore object is shared with restoreVmsToExistingVapp. The call returns false for
        // an empty or unparseable VM list and otherwise returns the Restore result.
        if (vRestore == null) {
            vRestore = new Restore(vClient, vHelpers, vLogger);
        }
        Map<String, String> vmCuidToVmname_map = parseVmNames_Restore(vmRestoreList_xml);
        if (vmCuidToVmname_map.size() == 0) {
            return false;
        }
        return vRestore.restoreVapp(orgID, orgVdcID, vAppName, vmCuidToVmname_map, vCenterName, storageProfileName, xmlFileLocation, network_xml);
    }

    public boolean restoreVmsToExistingVapp(String orgID, String orgVdcID, String vAppID, String vmRestoreList_xml, String vCenterName, String dataStoreProfile, String xmlFileLocation) {
        if (vRestore == null) {
            vRestore = new Restore(vClient, vHelpers, vLogger);
        }
        Map<String, String> vmCuidToVmname_map = parseVmNames_Restore(vmRestoreList_xml);
        if (vmCuidToVmname_map.size() == 0) {
            return false;
        }
        return vRestore.restoreVmsToExistingVapp(orgID, orgVdcID, vAppID, vmCuidToVmname_map, vCenterName, dataStoreProfile, xmlFileLocation);
    }

    /**
     * Maps each VM cuid to its restored name; a repeated cuid keeps the last name, and a parse
     * failure yields an empty map.
     */
    private Map<String, String> parseVmNames_Restore(String xml) {
        Map<String, String> vmCuidToVmname_map = new HashMap<String, String>();
        _VappVmNames_Restore vAppVmNames_xml = convert2Object_Restore(xml);
        if (vAppVmNames_xml == null) {
            vLogger.debug("vApp Vm Name list is empty");
            return vmCuidToVmname_map;
        }
        for (_VmNames vmname : vAppVmNames_xml.vmNames) {
            vmCuidToVmname_map.put(vmname.cuid, vmname.restoredName);
        }
        return vmCuidToVmname_map;
    }

    private _VappVmNames_Restore convert2Object_Restore(String xml) {
        try {
            // The map tells XmlUtils to bind the RestoreVappVmNames element to
            // _VappVmNames_Restore; any parse exception is logged and turned into null.
            return (_VappVmNames_Restore) XmlUtils.XMLtoObj(xml, new HashMap<String, Class>() {
                {
                    put("RestoreVappVmNames", _VappVmNames_Restore.class);
                }
            });
        }
        catch (Exception e) {
            vLogger.debug("Exception - {}", e);
            return null;
        }
    }

    private List<String> convert2List_Backup(String xml) {
        // Copies each cuid from the parsed BackupVappVmNames document into a new list, which stays
        // empty when parsing failed.
        List<String> vmCuid_list = new ArrayList<String>();
        _VappVmNames_Backup vmNames_xml = convert2Object_Backup(xml);
        if (vmNames_xml == null) {
            vLogger.debug("vApp Vm Name list is empty");
            return vmCuid_list;
        }
        for (String vmName : vmNames_xml.vmCuids) {
            vmCuid_list.add(vmName);
        }
        return vmCuid_list;
    }

    private _VappVmNames_Backup convert2Object_Backup(String xml) {
        try {
            // Binds the BackupVappVmNames element to _VappVmNames_Backup; as with the restore
            // parser, any exception is logged and becomes null.
            return (_VappVmNames_Backup) XmlUtils.XMLtoObj(xml, new HashMap<String, Class>() {
                {
                    put("BackupVappVmNames", _VappVmNames_Backup.class);
                }
            });
        }
        catch (Exception e) {
            vLogger.debug("Exception - {}", e);
            return null;
        }
    }
}
