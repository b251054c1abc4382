/*
 * Walks a vSphere inventory through the vim25 managed-object API and turns it into listing
 * documents, and it also reads VM backup archives to judge whether their VMs fit a target host.
 * Two listing paths exist: vSphereListing builds a DOM tree of VMEntity elements and serializes it
 * as XML, while vSphereListingview fills an _EntityList of categories and VM records and
 * serializes it as JSON. During the JSON walk, datacenter, cluster and host visits store ids in
 * fields that getVmProperties later reads to remap each VM's parent references. On a vCenter, tag
 * ids gathered first by setVcEntitiesTagId are looked up for each entity. The other public methods
 * query one ServiceInstance per call for datastores, networks, VM names, disk details or
 * hardware-version compatibility, and report failures through errorMsg, detailedErrorMsg and
 * errorCode or through setException on their result object.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.mimevex.rest.VcenterTagManager;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;
import com.vmware.vim25.VirtualMachineStorageSummary;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GuiListing
{
    /**
     * DOM document owned by this instance; every XML listing element is created from it.
     * vSphereListing appends its single "list" root here, and a DOM document takes only one
     * document element, so a second call on the same instance would throw a DOMException from
     * appendChild.
     */
    Document doc;    
    /**
     * Top VC element of the XML listing on a vCenter; the datacenters and flattened folder
     * contents under the root folder are appended to it.
     */
    Element vcenterMemberList;
    /**
     * Selects what the XML getHostElement adds under each host: 0 adds VM elements and 1 adds
     * network elements. The constructor sets 0.
     */
    int hostEntityValue;
    /**
     * Written as the name of the top entry of the JSON listing; the constructor sets it to an
     * empty string.
     */
    String hostip = null;
    /**
     * Connection used by the listing, exclusion and property-retrieval methods; getAllProperties
     * always goes through this one, even when the calling method received another ServiceInstance.
     */
    ServiceInstance connection = null;
    /**
     * Tag client used by setVcEntitiesTagId, which calls setup on it; it must be assigned before
     * vSphereListingview runs against a vCenter, otherwise the resulting exception is caught there
     * and the tag category stays empty.
     */
    VcenterTagManager tagmanager = null;
    /**
     * Id of the VM folder of the datacenter being walked, stored during the host-and-cluster walk;
     * getVmProperties replaces a VM reference equal to it with dcMorefid so the VM is placed under
     * the datacenter instead.
     */
    private String vmfolderMorefid = null;
    /**
     * Id of the datacenter whose VM folder is held in vmfolderMorefid; the two are always written
     * together.
     */
    private String dcMorefid = null;
    /**
     * Id of the root resource pool of the cluster or standalone host being walked; getVmProperties
     * replaces a VM reference equal to it with hostOrClusterMorefId.
     */
    private String respoolMorefId = null;
    /**
     * Id of the cluster, or of the standalone host, that owns respoolMorefId; both are reset and
     * set together before that entity's VMs are read.
     */
    private String hostOrClusterMorefId = null;        
    private Logger vLogger = null;
    /**
     * Set true by either listing entry point when the connection is a vCenter. It turns on tag
     * lookups in ConstructListingJSON and getVmProperties and enables the VM-folder walk for
     * category 2.
     */
    private boolean isVcenter = false;
    /**
     * Result object of GetVmConfigDetails and CheckingVmCompatiblity; both replace it on entry.
     * GetVmConfigDetailsFromTargetEsxiServer adds to it and records errors on it, so one of those
     * two must have run first on this instance.
     */
    private _VmsHardwareInfoList vmConfigList = null;
    /**
     * Result of getDataStoresNetworks, replaced on each call.
     */
    private _DatastoreNetworkList datastorenetworkxml = null;
    /**
     * Maps each tag refid to the ids of the objects carrying that tag; rebuilt by
     * setVcEntitiesTagId and read by getTagIdsForVcEntity.
     */
    private Map<String, ArrayList<String>> tagObjMap = null;
    /**
     * Error texts and code set by the VMX readers and read back by their callers. They are not
     * cleared between calls, so a message can remain from an earlier failure.
     */
    public String detailedErrorMsg = null;
    public String errorMsg = null;
    public ErrorCodes errorCode;
    /**
     * JSON listing under construction; getVmProperties appends VM records to its vmlist, so it
     * must exist before the host walk reaches that method.
     */
    private _EntityList list = null;
    
    /**
     * Creates the empty DOM document and stores the connection and logger. If the document builder
     * cannot be created, the exception is only printed and doc stays null.
     */
    public GuiListing(ServiceInstance vsi, Logger restLogger) 
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            doc = dbf.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }        
        connection =vsi;           
        vLogger = restLogger;
        hostEntityValue = 0;                  
        tagmanager = null;        
        hostip="";
    }
    
    /**
     * Builds the JSON listing. Categories 1, 2 and 3 are walked from the root folder in that
     * order, and on a vCenter a fourth tag category is appended after them. A vCenter listing gets
     * type 1 and a standalone host gets type 5.
     */
    public String vSphereListingview()
    {
        Folder rootFolder = null;
        String json = "";
        _category category = null;       
        try {                                  
            rootFolder = connection.getRootFolder();                    
            if (SphereUtils.isVcenter(connection)) 
            {                 
                // Tags are loaded first, because every later ConstructListingJSON and
                // getVmProperties call looks entity ids up in tagObjMap.
                category = setVcEntitiesTagId();
                // Set only after the tag map exists; from here on, ConstructListingJSON attaches
                // tag ids to every node it creates.
                isVcenter = true;
                list = new _EntityList();
                list.name = (String)hostip;
                list.type = 1;
                // The root folder's own tags are attached to the top entry.
                list.tpid = getTagIdsForVcEntity(rootFolder.getMOR().getVal());
                // The host-and-cluster walk must come first. Besides its tree, it fills
                // list.vmlist through getHostElement and stores the folder and pool ids that the
                // VM records depend on. Category 2 adds no VMs of its own.
                list.category.add((vSphereListing(rootFolder, "Host & cluster", 1)));
                list.category.add((vSphereListing(rootFolder, "vm & template", 2)));
                list.category.add((vSphereListing(rootFolder, "storage", 3)));                   
                list.category.add(category);                 
            } else {
                list = new _EntityList();
                list.name = (String)hostip;
                list.type = 5;
                list.category.add((vSphereListing(rootFolder, "Host & cluster", 1)));
                list.category.add((vSphereListing(rootFolder, "vm & template", 2)));
                list.category.add((vSphereListing(rootFolder, "storage", 3)));                    
            }            
        } catch (Exception e) {
            // An exception here keeps the categories added so far, and serialization below still
            // runs on them.
            e.printStackTrace();
            vLogger.debug("vSphereListing : Exception - {}", e);
        }         
        XmlUtils xmlUtils = new XmlUtils();          
        // Serializes the whole _EntityList under the root name "entitylist". If an exception came
        // before list was assigned, list still holds its value from an earlier call, or null.
        json = xmlUtils.ObjToJson(list, "entitylist", _EntityList.class);   
        return json;
    }
    
    /**
     * Builds one category by walking the root folder's children. The ctype (1 host and cluster, 2
     * VMs and templates, 3 storage) is passed down so each folder and datacenter descends into the
     * matching sub-folder. Child entities that are neither Folder nor Datacenter are ignored, and
     * a RemoteException returns the category with the children added so far.
     */
    private _category vSphereListing(Folder rootFolder, String categoryName, int ctype)
    {
        _category category = new _category();        
        try {            
            category.name = categoryName;
            category.ctype = ctype;
            for (ManagedEntity me : rootFolder.getChildEntity()) 
            {
                if (me instanceof Folder) 
                {
                    getFolderElement(category.children, (Folder) me, ctype);
                } else if (me instanceof Datacenter) {
                        getDatacenterElement(category.children, (Datacenter) me, ctype);
                      }                
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getVmwareListingCategories : Exception - {}", e);
        }         
        return category;
    }
    
    /**
     * Builds the XML listing and returns it as a string without an XML declaration. On a vCenter,
     * a VC element carrying the about-info instance uuid, version and build wraps the inventory.
     * On a standalone host, datacenters and flattened folder contents go straight under "list".
     * Only the host folder tree is walked, so the result holds datacenters, clusters, hosts and,
     * depending on hostEntityValue, VMs or networks.
     */
    public String vSphereListing() 
    {
        Folder rootFolder = null;
        Element list = doc.createElement("list"); 
        doc.appendChild(list);
        try {                                  
            rootFolder = connection.getRootFolder();                    
            if (SphereUtils.isVcenter(connection)) 
            {                 
                isVcenter = true;
                String uuid = connection.getAboutInfo().instanceUuid;
                String version = connection.getAboutInfo().version;
                String build = connection.getAboutInfo().build;
                // Entity type 1 marks the top entry; the datacenter, cluster, host and network or
                // VM elements built later use 2, 4, 5 and 6.
                vcenterMemberList = ConstructListingXML(1,"VC", "VirtualCenter", rootFolder.getName(), isVcenter, uuid, version, build);                
                list.appendChild(vcenterMemberList);                 
                for (ManagedEntity me : rootFolder.getChildEntity()) 
                {
                    if (me instanceof Folder) 
                    {
                        getFolderElement(vcenterMemberList, (Folder) me);
                    } else if (me instanceof Datacenter) {
                            getDatacenterElement(vcenterMemberList, (Datacenter) me);
                          }                
                }                
            } else {    
              for (ManagedEntity me : rootFolder.getChildEntity()) 
              {
                if (me instanceof Folder) 
                {
                    getFolderElement(list, (Folder) me);
                } else if (me instanceof Datacenter) {
                        getDatacenterElement(list, (Datacenter) me);
                      }                
              }
            }                
        } catch (RemoteException e) {
            // A RemoteException leaves the partial tree, which is still serialized below.
            e.printStackTrace();
            vLogger.debug("vSphereListing : Exception - {}", e);
        }        
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        // Only the tree is returned, without a declaration, so callers can embed it in a larger
        // document.
        transformer.setOutputProperty("omit-xml-declaration", "yes"); 
        DOMSource doms = new DOMSource(doc);
        try {
            // A TransformerException is only printed, and whatever reached the writer is returned.
            transformer.transform(doms, result);
        } catch (TransformerException e) {
            e.printStackTrace();
        }        
        return stringWriter.toString();        
    }   
    
    /**
     * Adds a datacenter node (type 2) and fills it from the sub-folder chosen by ctype: 1 uses the
     * host folder, 2 the VM folder (vCenter only), and 3 the datastore folder. A RemoteException
     * while walking keeps the datacenter node with the children added so far.
     */
    private void getDatacenterElement(ArrayList<_children> children, Datacenter dcEntity, int ctype)      
    {
        _children dcChild = ConstructListingJSON(2, dcEntity.getName(), dcEntity.getMOR().getVal(), ""); 
        if (dcChild != null) {
            children.add(dcChild);
            try {                    
                if (ctype == 1) {
                    // Stored before the hosts are visited, because getVmProperties, reached from
                    // the host walk below, compares each VM's references with these ids. A later
                    // datacenter overwrites them, so VMs are always matched against the datacenter
                    // being walked at that moment.
                    vmfolderMorefid = dcEntity.getVmFolder().getMOR().val; // vm folder id stored for vms
                    dcMorefid = dcEntity.getMOR().getVal(); // dc id stored for vms
                    for (ManagedEntity me : dcEntity.getHostFolder().getChildEntity()) 
                    { 
                        if (me instanceof Folder) {                            
                            getFolderElement(dcChild.children, (Folder) me, ctype);  
                        } else if (me instanceof ClusterComputeResource && me instanceof ComputeResource) {                
                        		// ClusterComputeResource extends ComputeResource, so clusters are
                        		// tested first. The next branch excludes clusters, so each entity
                        		// goes to exactly one handler.
                        		ClusterComputeResource clusRes=(ClusterComputeResource) me;
                        	    getClusterComputeResourceElement(dcChild.children, clusRes);
                        } else if (me instanceof ComputeResource && !(me instanceof ClusterComputeResource)) {
                            ComputeResource compRes = (ComputeResource) me;
                            getComputeResourceElement(dcChild.children, compRes);
                        }
                    }   
                } else if (ctype == 2) {     
                    // VMs are not added here. They come from getVmProperties during category 1, so
                    // this category holds only folders and vApps, and only on a vCenter.
                    if (isVcenter == true) 
                    {
                        for (ManagedEntity me : dcEntity.getVmFolder().getChildEntity()) 
                        { 
                            if (me instanceof Folder) {                            
                                    getFolderElement(dcChild.children, (Folder) me, ctype);  
                            } else if (me instanceof VirtualApp) {
                                   VirtualApp vapp = (VirtualApp) me;
                                   getVappElement(dcChild.children, vapp);
                            } 
                        }
                    }                          
                } else if (ctype == 3) { 
                    // The storage category descends through datastore sub-folders and adds a
                    // type-9 node for each datastore.
                    for (ManagedEntity me : dcEntity.getDatastoreFolder().getChildEntity()) 
                    { 
                        if (me instanceof Folder) {                            
                                getFolderElement(dcChild.children, (Folder) me, ctype);  
                        } else if (me instanceof Datastore) {
                               Datastore dstore = (Datastore) me;
                               getDatastoreElement(dcChild.children, dstore);
                        } 
                    }                    
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                vLogger.debug("getDatacenterElement : Exception - {}", e);
            }
        }        
    }  
    
    /**
     * Appends a Datacenter element under root and walks only its host folder. The walk recurses
     * into folders and appends cluster and host elements. A RemoteException keeps the children
     * already appended.
     */
    public void getDatacenterElement(Element root, Datacenter dcEntity) 
    {
        Element dcRoot = ConstructListingXML(2, "DATACENTER", "Datacenter", dcEntity.getName(), isVcenter, "", "", ""); 
        if (dcRoot != null) {
            root.appendChild(dcRoot);
            try {                    
                for (ManagedEntity me : dcEntity.getHostFolder().getChildEntity()) 
                { 
                    if (me instanceof Folder) {                            
                            getFolderElement(dcRoot, (Folder) me);  
                    } else if (me instanceof ClusterComputeResource && me instanceof ComputeResource) {  
                            ClusterComputeResource clusRes = (ClusterComputeResource) me;
                            getClusterComputeResourceElement(dcRoot, clusRes);
                    } else if (me instanceof ComputeResource && !(me instanceof ClusterComputeResource)) {
                               ComputeResource compRes = (ComputeResource) me;
                               getComputeResourceElement(dcRoot, compRes);
                    } 
                }                
            } catch (RemoteException e) {
                e.printStackTrace();
                vLogger.debug("getDatacenterElement : Exception - {}", e);
            }
        }
    }    
    
    /**
     * Builds the tag category (ctype 4), with one type-10 child per tag category, each holding one
     * type-11 child per tag. For every tag it records, in a fresh tagObjMap, the ids of the
     * objects the tag is attached to. Any exception stops the build and returns the part built so
     * far; tagObjMap then holds only the tags already processed.
     */
    private _category setVcEntitiesTagId() 
    {
        _category category = new _category();
        // Replaced on each call, so object ids from an earlier listing do not carry over.
        tagObjMap = new HashMap<String, ArrayList<String>>();
        category.name = "tags & categories";
        category.ctype = 4;
        try {
            tagmanager.setup();
            List<String> categoryIds = tagmanager.GetAllCategories(); 
            for(int j=0;j<categoryIds.size();j++) 
            {
                _children categoryChild = new _children();               
                categoryChild.name = tagmanager.GetCategoryName(categoryIds.get(j));
                categoryChild.type =  10;
                List<String> getTagids = tagmanager.GetTagsUnderCategory(categoryIds.get(j));              
                for(int i=0;i<getTagids.size();i++) 
                {
                    _children tagChild = new _children();
                    ArrayList <String> tagMoref = new ArrayList<String>();
                    tagChild.name = tagmanager.GetTagName(getTagids.get(i));
                    tagChild.type = 11;
                    // The refid is the 36 characters at positions 30 to 65 of the tag id. The same
                    // substring is the key in tagObjMap and the value getTagIdsForVcEntity
                    // returns, so entities and tag nodes match on it. An id shorter than 66
                    // characters throws StringIndexOutOfBoundsException, which is caught below.
                    tagChild.refid = getTagids.get(i).substring(30,66);
                    List<DynamicID> getmorfrencelist = tagmanager.GetMORefUnderTags(getTagids.get(i));
                    for(int h=0;h<getmorfrencelist.size();h++) 
                    {
                        // Only the object id of each DynamicID is kept; getTagIdsForVcEntity
                        // compares it with managed object reference values such as those from
                        // getMOR().getVal().
                        tagMoref.add(getmorfrencelist.get(h).getId());
                    }                   
                    // A later tag yielding the same refid would replace the earlier entry.
                    tagObjMap.put(tagChild.refid, tagMoref);
                    categoryChild.children.add(tagChild);
                }
                category.children.add(categoryChild);
            }            
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("setVcEntitiesTagId : Exception - {}", e);
        }
        return category;
    }
    
    /**
     * Reverse lookup that scans every tag entry and returns the refids whose object list contains
     * inputVal. For example, with t1 mapped to [vm-12, host-9], t2 mapped to [vm-12] and inputVal
     * vm-12, both t1 and t2 are returned, in map iteration order. If tagObjMap is null, the
     * NullPointerException is caught and an empty list is returned.
     */
    private List<String> getTagIdsForVcEntity(String inputVal) 
    {
        List<String> tpids = new ArrayList<String>();
        try {
            for(Map.Entry<String,ArrayList<String>> hm: tagObjMap.entrySet()) 
            {
                ArrayList<String> ids = hm.getValue();
                if (ids.contains(inputVal)) 
                {
                    tpids.add(hm.getKey());                                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tpids;
    }
    
    /**
     * Adds a type-9 datastore node whose uuid is replaced by the datastore URL from its summary.
     * On any failure, nothing is added and the failure is logged.
     */
    private void getDatastoreElement(ArrayList<_children> children, Datastore dstore)
    {
        _children datastoreChild = null;  
        try {
            DatastoreSummary ds = dstore.getSummary();            
            datastoreChild = ConstructListingJSON(9, dstore.getName(), dstore.getMOR().getVal(), "");
            datastoreChild.uuid = ds.getUrl();
            if (datastoreChild != null) 
            {
                children.add(datastoreChild);               
            }
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("getDatastoreElement : Exception - {}", e);
        }
    }
    
    /**
     * Adds a type-8 node for a vApp found in a VM folder, without descending into the vApp's own
     * pools; on failure nothing is added.
     */
    private void getVappElement(ArrayList<_children> children, VirtualApp vApp)
    {
        _children child = null;    
        try {
            child = ConstructListingJSON(8, vApp.getName(), vApp.getMOR().getVal(), "");
            if (child != null) 
            {
                children.add(child);                
            }            
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("getVappElement : Exception - {}", e);
        }
    }
   
    /**
     * Collects the ExcludedVUUIDs fragments for every VM on hosts named hostname within this
     * datacenter's host folder, recursing through sub-folders. The fragments are concatenated, and
     * the result is empty when no host matches.
     */
    private String getDatacenter(Datacenter dcEntity, String hostname)
    {
        String ExcludedVUUIDs = "";
        try {                    
            for (ManagedEntity me : dcEntity.getHostFolder().getChildEntity()) 
            { 
                if (me instanceof ComputeResource) { 
                    ComputeResource compRes = (ComputeResource) me; 
                    ExcludedVUUIDs += getComputeResource(compRes, hostname);
                } else if (me instanceof Folder) { 
                          ExcludedVUUIDs += getFolderResource((Folder) me, hostname);
                } else if (me instanceof ClusterComputeResource) { 
                          ClusterComputeResource clusRes = (ClusterComputeResource) me;
                          ExcludedVUUIDs += getClusterResource(clusRes, hostname);
                }
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getDatacenterElement : Exception - {}", e);
        }
        return ExcludedVUUIDs;
    } 
   
    /**
     * Recursive step of getDatacenter for a folder, concatenating the fragments of nested folders,
     * clusters and compute resources in child order.
     */
    private String getFolderResource(Folder childFolder, String hname)
    {
        String ExcludedVUUIDs = "";
        try {                    
            for (ManagedEntity me : childFolder.getChildEntity()) 
            { 
                if (me instanceof Folder) {                            
                        ExcludedVUUIDs += getFolderResource((Folder) me,hname);  
                } else if (me instanceof ClusterComputeResource) {  
                          ClusterComputeResource clusRes = (ClusterComputeResource) me;
                          ExcludedVUUIDs += getClusterResource(clusRes,hname);
                } else if (me instanceof ComputeResource) { 
                          ComputeResource compRes = (ComputeResource) me;
                           ExcludedVUUIDs += getComputeResource(compRes,hname);
                }
            }            
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getFolderElement : Exception - {}", e);
        }
        return ExcludedVUUIDs;
    }
    
    /**
     * Only hosts whose name equals hname exactly contribute; getHosts itself does no filtering.
     */
    private String getClusterResource(ClusterComputeResource clusRes, String hname)
    {
        String ExcludedVUUIDs = "";
        HostSystem [] hSystem = clusRes.getHosts();
        for(HostSystem host:hSystem)
        {
            if(host.getName().equals(hname))
                ExcludedVUUIDs += getHosts(host, hname);
        }        
        return ExcludedVUUIDs;
    }
    
    private String getComputeResource(ComputeResource compRes, String hname)
    {
        String ExcludedVUUIDs = "";
        HostSystem [] hSystem = compRes.getHosts();
        for(HostSystem host:hSystem)
        {
            if(host.getName().equals(hname))
                ExcludedVUUIDs += getHosts(host, hname);
        }
        return ExcludedVUUIDs;
    }
    
    /**
     * Concatenates one fragment per VM of the host. A vim fault stops the loop and returns what
     * was built so far.
     */
    private String getHosts(HostSystem host, String hname)
    {
        String ExcludedVUUIDs = "";
        try {
            VirtualMachine [] vmArray = host.getVms();
            for(VirtualMachine vm:vmArray)
            {
                ExcludedVUUIDs += getVms(vm);
            }
        } catch (InvalidProperty e) {
            e.printStackTrace();
        } catch (RuntimeFault e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
        return ExcludedVUUIDs;
    }
    
    /**
     * Builds a self-closing ExcludedVUUIDs element holding the instance UUID and VM name, both
     * escaped. If the config or name cannot be read, it returns the uuid read so far in place of
     * an element; that is an empty string when getConfig fails.
     */
    private String getVms(VirtualMachine vm)
    {
        String ExcludedVUUIDs = "";
        String uuid = "";
        try {
            uuid = vm.getConfig().instanceUuid;
            ExcludedVUUIDs += "<ExcludedVUUIDs UUID = \"" + escapeXmlAttr(uuid) + "\" VMName=\""+ escapeXmlAttr(vm.getName()) +"\"/>";
        } catch (Exception e) {
            return uuid;
        }
        return ExcludedVUUIDs;
    }
    
    /**
     * Escapes the five XML special characters so a value can sit inside a quoted attribute. The
     * ampersand is replaced first; otherwise the ampersands inserted for the other entities would
     * be escaped again, turning a"b into a&amp;quot;b instead of a&quot;b. A null value passes
     * through unchanged.
     */
    private String escapeXmlAttr(String value)
    {
        if (value == null)
            return value;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * Adds a type-3 folder node and recurses into its children according to ctype, mirroring
     * getDatacenterElement. Nested folders keep their nesting in children, unlike the XML variant.
     * A RemoteException keeps the folder node with the children added so far.
     */
    private void getFolderElement(ArrayList<_children> children, Folder childFolder, int ctype)
    {
        _children child = ConstructListingJSON(3, childFolder.getName(), childFolder.getMOR().getVal(), ""); 
        if (child != null) {
            children.add(child);
            try {                    
                if (ctype == 1) {
                    for (ManagedEntity me : childFolder.getChildEntity()) 
                    { 
                        if (me instanceof Folder) {                            
                                getFolderElement(child.children, (Folder) me, ctype);  
                        } else if (me instanceof Datacenter) { 
                                  Datacenter dcEntity = (Datacenter) me;
                                  getDatacenterElement(child.children, dcEntity, ctype);
                        } else if (me instanceof ClusterComputeResource && me instanceof ComputeResource) {  
                                  ClusterComputeResource clusRes = (ClusterComputeResource) me;
                                  getClusterComputeResourceElement(child.children, clusRes);
                        } else if (me instanceof ComputeResource && !(me instanceof ClusterComputeResource)) {
                                   ComputeResource compRes = (ComputeResource) me;
                                   getComputeResourceElement(child.children, compRes);
                        }   
                    }
                } else if (ctype == 2) {              
                        for (ManagedEntity me : childFolder.getChildEntity()) 
                        { 
                            if (me instanceof Folder) {                            
                                    getFolderElement(child.children, (Folder) me, ctype);  
                            } else if (me instanceof Datacenter) { 
                                      Datacenter dcEntity = (Datacenter) me;
                                      getDatacenterElement(child.children, dcEntity, ctype);
                            } else if (me instanceof VirtualApp) {
                                       VirtualApp vApp = (VirtualApp) me;  
                                       getVappElement(child.children, vApp);
                            }    
                        }                                 
                } else if (ctype == 3) {
                        for (ManagedEntity me : childFolder.getChildEntity()) 
                        { 
                            if (me instanceof Folder) {                            
                                getFolderElement(child.children, (Folder) me, ctype);  
                            } else if (me instanceof Datacenter) { 
                                      Datacenter dcEntity = (Datacenter) me;
                                      getDatacenterElement(child.children, dcEntity, ctype);
                            } else if (me instanceof Datastore) {
                                   Datastore dstore = (Datastore) me;  
                                   getDatastoreElement(child.children, dstore);
                            }  
                        }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                vLogger.debug("getFolderElement : Exception - {}", e);
            }
        }        
    }
    
    /**
     * Folders produce no element of their own in the XML listing. Their datacenters, clusters and
     * hosts are appended directly under root, which flattens the folder hierarchy.
     */
    private void getFolderElement(Element root, Folder childFolder) 
    {
        try {                    
            for (ManagedEntity me : childFolder.getChildEntity()) 
            { 
                if (me instanceof Folder) {                            
                        getFolderElement(root, (Folder) me);  
                } else if (me instanceof Datacenter) { 
                          Datacenter dcEntity = (Datacenter) me;
                        getDatacenterElement(root, dcEntity);
                } else if (me instanceof ClusterComputeResource && me instanceof ComputeResource) {  
                          ClusterComputeResource clusRes = (ClusterComputeResource) me;
                          getClusterComputeResourceElement(root, clusRes);
                } else if (me instanceof ComputeResource && !(me instanceof ClusterComputeResource)) {
                           ComputeResource compRes = (ComputeResource) me;
                           getComputeResourceElement(root, compRes);
                } 
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getFolderElement : Exception - {}", e);
        }
    }
    
    /**
     * Adds a type-4 cluster node, then its resource pool tree, then every host through
     * getHostElement with clustorresource true. The shared ids are set to the cluster's root pool
     * and the cluster id before the hosts are visited. As a result, VMs of these hosts whose pool
     * is the root pool are attached to the cluster.
     */
    public void getClusterComputeResourceElement(ArrayList<_children> children, ClusterComputeResource clusEntity)
    {
        _children clusChild = null;
        // Reset first so that, if reading the cluster fails, its VMs are not matched against ids
        // left from a previously visited cluster or host.
        respoolMorefId = "";
        hostOrClusterMorefId = "";
        try {
            String hostid = clusEntity.getMOR().getVal();            
            clusChild = ConstructListingJSON(4, clusEntity.getName(), hostid,""); 
            respoolMorefId = clusEntity.getResourcePool().getMOR().getVal(); // host or cluster Resourcepool moref id stored for vms
            hostOrClusterMorefId = hostid; // host or cluster id stored for vms
            if (clusChild != null) 
            {
                children.add(clusChild);
                // The root pool itself gets no node; only its child pools and vApps appear,
                // directly under the cluster.
                getResourcePool(clusChild.children, clusEntity.getResourcePool());
                HostSystem[] hdstry = clusEntity.getHosts();
                for(HostSystem hodt:hdstry)
                {
                   getHostElement(clusChild.children, hodt, clusEntity, true);
                }               
            } 
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("getClusterComputeResourceElement : Exception - {}", e);
        }
    }
    
    /**
     * Appends a Cluster element and one HostSystem element per host; resource pools are not part
     * of the XML listing. Failures are logged and keep what was appended.
     */
    public void getClusterComputeResourceElement(Element root, ClusterComputeResource clusEntity) {
        Element clusRoot = ConstructListingXML(4, "CLUSTER", "Cluster", clusEntity.getName(), isVcenter, "", "", "");  
        try {
            if (clusRoot != null) 
            {
                root.appendChild(clusRoot);
                HostSystem [] hSystem = clusEntity.getHosts();
                for(HostSystem host:hSystem)
                    getHostElement(clusRoot, host, clusEntity);                                                  
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("getClusterComputeResourceElement : Exception - {}", e);
        }
    }
    
    /**
     * A standalone compute resource gets no node of its own. Each of its hosts goes directly into
     * children with clustorresource false, so getHostElement handles the pools and shared ids for
     * it.
     */
    public void getComputeResourceElement(ArrayList<_children> children, ComputeResource compEntity)
    {
        try {                        
            HostSystem [] hSystem = compEntity.getHosts();
            for(HostSystem host:hSystem)
            {
                getHostElement(children, host, compEntity, false);   
            }
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("getComputeResourceElement : Exception - {}", e);
        }
    }
    
    /**
     * XML counterpart: host elements of a standalone compute resource are appended directly under
     * root.
     */
    public void getComputeResourceElement(Element root, ComputeResource compEntity) 
    {
        try {                        
            HostSystem [] hSystem = compEntity.getHosts();
            for(HostSystem host:hSystem)
            {
                getHostElement(root, host, compEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            vLogger.debug("getComputeResourceElement : Exception - {}", e);
        }
    }
   
    /**
     * Adds nodes for the direct child pools of rp. VirtualApp is tested first because it extends
     * ResourcePool, and each branch recurses through its own hierarchy method.
     */
    public void getResourcePool(ArrayList<_children> children, ResourcePool rp)
    {
        try {            
            ResourcePool[] childRespool = rp.getResourcePools();            
            for(ResourcePool RespoolObj : childRespool) 
            {
                if (RespoolObj instanceof VirtualApp) {
                   VirtualApp vApp = (VirtualApp) RespoolObj;
                   getVAppHierachy(children, vApp);                                                                                                                       
                } else if (RespoolObj instanceof ResourcePool){
                           getResourcePoolHierachy(children, RespoolObj);                                                                                                                                                 
                 }                                                     
            }                                       
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getResourcePoolTest : Exception - {}", e);
        }        
    }
    
    /**
     * Adds a type-8 node for the vApp, with its instance UUID from the vApp summary, then its
     * child pools and vApps recursively.
     */
    public void getVAppHierachy(ArrayList<_children> children, VirtualApp vApp)
    {
        _children vAppChild = ConstructListingJSON(8, vApp.getName(), vApp.getMOR().getVal(), "");
        vAppChild.uuid = vApp.getSummary().instanceUuid ;
        if (vAppChild != null) 
        {
            children.add(vAppChild);
            try {
                for (ResourcePool rootRespool : vApp.getResourcePools()) 
                {
                    if (rootRespool instanceof VirtualApp) {
                        VirtualApp childvApp = (VirtualApp) rootRespool;
                        getVAppHierachy(vAppChild.children, childvApp);                                                                                                                   
                    } else if (rootRespool instanceof ResourcePool) {
                               getResourcePoolHierachy(vAppChild.children, rootRespool);                                                                                                                  
                     }
                }                
            } catch (RemoteException e) {
                e.printStackTrace();
                vLogger.debug("getVAppHierachy : Exception - {}", e);
            }
        }   
    }
    
    /**
     * Adds a type-7 node for a resource pool and recurses into its child pools and vApps, so the
     * JSON tree mirrors the pool nesting.
     */
    public void getResourcePoolHierachy(ArrayList<_children> children, ResourcePool rp)
    {        
        _children child = ConstructListingJSON(7, rp.getName(), rp.getMOR().getVal(), "");
        if (child != null) 
        {
            children.add(child);
            try {
                for (ResourcePool rootRespool : rp.getResourcePools()) 
                {
                    if (rootRespool instanceof VirtualApp) {
                        VirtualApp vApp = (VirtualApp) rootRespool;
                        getVAppHierachy(child.children, vApp);                                                                                                                                              
                    } else if (rootRespool instanceof ResourcePool) {
                               getResourcePoolHierachy(child.children, rootRespool);                                                                                                                                          
                     }
                }                
            } catch (RemoteException e) {
                e.printStackTrace();
                vLogger.debug("getResourcePoolHierachy : Exception - {}", e);
            }
        }  
    }
    
    /**
     * Adds a type-5 host node keyed by the host moref, then records every VM of the host through
     * getVmProperties. For a standalone host (clustorresource false), the resource pool tree is
     * listed under the host node, and the shared ids are set to this host's root pool and moref
     * before the VMs are read. For a cluster member, the caller has already set them.
     */
    public void getHostElement(ArrayList<_children> children, HostSystem hostEntity, ComputeResource compRes, boolean clustorresource)
    {
        String esxhostmoref = hostEntity.getMOR().getVal();
        String esxhostname = hostEntity.getName();
        String esxuuid = hostEntity.getHardware().systemInfo.uuid;
        System.out.println("Host::" + esxhostname);                
        _children child = ConstructListingJSON(5, esxhostname, esxhostmoref, esxuuid);  
        // Replaces the systemInfo uuid passed to ConstructListingJSON with the uuid from the
        // hardware summary.
        child.uuid = hostEntity.getSummary().getHardware().uuid;
        if (child != null) {
            children.add(child);
            try 
            {
                if (!clustorresource){                    
                    // Cleared during the pool walk, then set on the next two lines, so the VMs
                    // read after them see this host's values.
                    respoolMorefId = ""; hostOrClusterMorefId = "";                   
                    getResourcePool(child.children, compRes.getResourcePool());                  
                    respoolMorefId = compRes.getResourcePool().getMOR().getVal(); // host or cluster Resourcepool moref id stored for vms
                    hostOrClusterMorefId = esxhostmoref; // host or cluster id stored for vms                    
                }
                // VM records go to list.vmlist, not under the host node; they link back to the
                // tree through gpid, hpid and spid.
                VirtualMachine[] vmobj = hostEntity.getVms();
                for(VirtualMachine vm:vmobj)
                    getVmProperties(vm); 
                
            } catch (RemoteException e) {
                e.printStackTrace();
                vLogger.debug("getHostElement : Exception - {}", e);
            }
            
        }
    }
    
    /**
     * Appends a HostSystem element with the hardware uuid and the product version and build. With
     * hostEntityValue 0, the host's VM elements are nested beneath it and orphaned VMs are left
     * out. With 1, its networks are nested beneath it instead.
     */
    public void getHostElement(Element root, HostSystem hostEntity, ComputeResource compRes) 
    {
        String esxhostname = hostEntity.getName();
        System.out.println("Host::" + esxhostname);
        String esxuuid = hostEntity.getHardware().systemInfo.uuid;
        String version = hostEntity.getConfig().getProduct().version;
        Element child = ConstructListingXML(5, "HOSTSYSTEM", "HostSystem", esxhostname, isVcenter, esxuuid, version, hostEntity.getConfig().getProduct().build);
        if (child != null) {
            root.appendChild(child);    
            if (hostEntityValue == 0){
                try { 
                    VirtualMachine[] vmobj = hostEntity.getVms();                
                    for(VirtualMachine vm:vmobj)
                    {
                        Element vmRoot = getVmElement(vm); 
                        if (vmRoot != null) {
                            child.appendChild(vmRoot);
                        } else {
                            // getVmElement returns null for an orphaned VM, so only its name is
                            // printed.
                            System.out.println("VM Name ::" + vm.getName());
                        }                        
                     }                        
                } catch (RemoteException e) {
                    e.printStackTrace();
                    vLogger.debug("getHostElement : Exception - {}", e);
                }
            } else if (hostEntityValue == 1) {             
                    getHostNetworks(child, hostEntity);                     
                }
        } 
    }
   
    /**
     * Appends one Network element (type 6) per network of the host, with the name also copied into
     * a NetworkName attribute. If the networks cannot be fetched, nothing is appended.
     */
    public void getHostNetworks(Element root, HostSystem host)
    {
        Network[] networks = null;
        try {
            networks = host.getNetworks();
        } catch (InvalidProperty e) {
            e.printStackTrace();
        } catch (RuntimeFault e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (networks == null)
            return;
        for(Network network:networks) 
        {
            String netname = network.getName();
            Element netRoot = ConstructListingXML(6, "Network", "Network", netname, isVcenter,"", "", "");
            netRoot.setAttribute("NetworkName", netname);
            root.appendChild(netRoot);
        }        
    }   
    
    /**
     * Fetches nine properties of a VM in one property-collector call and turns them into a type-6
     * _VMList record, appended to list.vmlist unless the VM is orphaned. gpid gets a parent
     * reference, with the datacenter's VM folder id replaced by the datacenter id. hpid gets a
     * pool reference, with the current host's or cluster's root pool replaced by that host or
     * cluster id. spid lists datastore ids, and on a vCenter tpid gets the VM's tag ids.
     */
    public void getVmProperties(VirtualMachine vmObj) 
    {        
        String connectionstate = "";
        _VMList vmlist = new _VMList();
        String[] vmpropname = new String[] { "name","runtime.powerState", "runtime.connectionState", "resourcePool", "parent","datastore", "summary.storage", "summary.config.template",
                "config.instanceUuid" };
        try {                       
            ManagedObjectReference moref = vmObj.getMOR();  
            vmlist.refid = moref.getVal();
            vmlist.type = 6;
            RetrieveResult rsvp = getAllProperties("VirtualMachine", vmpropname, moref);
            for (ObjectContent oc : rsvp.getObjects()) 
            {
                if (oc.getObj().type.equalsIgnoreCase("VirtualMachine")) 
                {
                    DynamicProperty[] props = oc.getPropSet();
                    // When all nine properties came back, they are read by fixed position. Index 0
                    // is the instance UUID, 1 the datastores and 2 the name. Index 3 is compared
                    // with vmfolderMorefid and goes to gpid, and index 4 is compared with
                    // respoolMorefId and goes to hpid. Index 5 is the connection state, 6 the
                    // power state, 7 the template flag and 8 the storage summary. Any other count
                    // is handled by the name-based switch below.
                    if (props.length == 9) 
                    {
                        connectionstate = props[5].getVal().toString();
                        // Orphaned VMs are left out of the listing entirely.
                        if (!connectionstate.equals("orphaned")) {
                            vmlist.uuid = props[0].getVal().toString(); // vm instanceUUID
                            ArrayOfManagedObjectReference ptrdstore = ((ArrayOfManagedObjectReference) props[1].getVal());
                            ManagedObjectReference[] dtstore = ptrdstore.getManagedObjectReference();
                            if (dtstore != null)
                            {
                                for (int i = 0; i < dtstore.length; ++i) {
                                    ManagedObjectReference mor = dtstore[i];
                                    vmlist.spid.add(mor.getVal());
                                }
                            }        
                            vmlist.name = props[2].getVal().toString(); // vm name
                            ManagedObjectReference resMOR = (ManagedObjectReference)props[3].val;
                            String vmresourceMorefId = resMOR.getVal();
                            if (vmresourceMorefId.equals(vmfolderMorefid)) {            
                                vmresourceMorefId = dcMorefid;
                            }
                            vmlist.gpid.add(vmresourceMorefId);                                                               
                            ManagedObjectReference parentvalpool = (ManagedObjectReference)props[4].val;
                            String pvalpoolMorefId = parentvalpool.getVal();  
                           
                            if (pvalpoolMorefId.equals(respoolMorefId))
                            {
                                // if vm resourcepool id and parent resource pool id are matched, 
                                //we get host or cluster id and that id will be store as parent resource pool id.
                                pvalpoolMorefId = hostOrClusterMorefId;
                            }
                            vmlist.hpid.add(pvalpoolMorefId);                            
                            vmlist.powerstate = props[6].getVal().toString(); // vm powerstate
                            vmlist.istemp = props[7].getVal().toString(); // vm is template or non-template
                            VirtualMachineStorageSummary loadvalpool = (VirtualMachineStorageSummary) props[8].getVal();                         
                            // Provisioned size is committed plus uncommitted storage, and used
                            // size is committed alone; for example, 40 committed and 60
                            // uncommitted give provisioned 100 and used 40.
                            vmlist.provisioned = (loadvalpool.committed + loadvalpool.uncommitted);
                            vmlist.usedsize = loadvalpool.committed;
                            if (isVcenter && !(connectionstate.equals("orphaned"))) {
                                vmlist.tpid = new ArrayList<String>();
                                vmlist.tpid = getTagIdsForVcEntity(vmlist.refid);
                            }
                            list.vmlist.add(vmlist);
                       }                         
                    } else {
                        // Here each property is matched by name, so the order of the returned set
                        // does not matter. A property that is missing simply leaves its field
                        // unset.
                        for (DynamicProperty dp : props) 
                        {
                            switch (dp.name.toString()) 
                            {
                                case "name":
                                    vmlist.name = dp.getVal().toString();
                                    break;
                                case "runtime.powerState":
                                    vmlist.powerstate = dp.getVal().toString();
                                    break;
                                case "config.instanceUuid":
                                    vmlist.uuid = dp.getVal().toString();
                                    break;
                                // The VM's resource pool goes to hpid; a VM in the root pool of
                                // the current host or cluster is attached to that host or cluster.
                                case "resourcePool":
                                    ManagedObjectReference resMorefId = (ManagedObjectReference) dp.val;
                                    String resPoolId = resMorefId.getVal();
                                    if (resPoolId.equals(respoolMorefId)) 
                                        resPoolId = hostOrClusterMorefId;
                                    vmlist.hpid.add(resPoolId);
                                    break;
                                // The VM's parent goes to gpid; a VM directly in the datacenter's
                                // VM folder is attached to the datacenter.
                                case "parent":
                                    ManagedObjectReference parentResPoolmorefID = (ManagedObjectReference) dp.val;
                                    String parentResMorefId = parentResPoolmorefID.getVal();
                                    if (parentResMorefId.equals(vmfolderMorefid)) 
                                        parentResMorefId = dcMorefid;
                                    vmlist.gpid.add(parentResMorefId);
                                    break;
                                case "datastore":
                                    ArrayOfManagedObjectReference datastoremoref = ((ArrayOfManagedObjectReference) dp.getVal());
                                    ManagedObjectReference[] DSDataStore = datastoremoref.getManagedObjectReference();
                                    if (DSDataStore != null)
                                    {
                                        for (int i = 0; i < DSDataStore.length; ++i) {
                                            ManagedObjectReference mor = DSDataStore[i];
                                            vmlist.spid.add(mor.getVal());
                                        }
                                    }
                                    break;
                                case "summary.storage":
                                    VirtualMachineStorageSummary diskInfo = (VirtualMachineStorageSummary) dp.getVal();
                                    vmlist.provisioned = (diskInfo.committed + diskInfo.uncommitted);
                                    vmlist.usedsize = diskInfo.committed;
                                    break;
                                case "summary.config.template":
                                    vmlist.istemp = dp.getVal().toString();
                                    break;
                                case "runtime.connectionState":
                                    connectionstate = dp.getVal().toString();
                                    break;
                                default:
                                    vLogger.debug("Property is wrong");
                                    break;
                            }
                        }
                        // The connection state is only known after the loop, so the orphan check
                        // comes after all fields are filled.
                        if (!connectionstate.equals("orphaned")) 
                        {
                            if (isVcenter) {
                                vmlist.tpid = new ArrayList<String>();
                                vmlist.tpid = getTagIdsForVcEntity(vmlist.refid);
                            }
                            list.vmlist.add(vmlist);
                        }                            
                     }                        
                  }                                    
            }
        } catch (Exception e) {
            // Any failure lands here, including iterating a null RetrieveResult from
            // getAllProperties. The record is then still added with the fields filled so far,
            // provided the VM is not orphaned and the uuid and name checks pass.
            vLogger.debug("getVmproperties : Exception - {}", e);
            String connectionState = vmObj.getRuntime().connectionState.toString();
            if(!connectionState.equals("orphaned") && vmlist.uuid != "" && vmlist.name != "") 
            {
                list.vmlist.add(vmlist);
                vLogger.debug("getVmProperties - Vmname : {}", vmlist.name);
            }            
        }
    }
    
    /**
     * Builds a type-6 VirtualMachine element carrying the VM moref, then one attribute per
     * retrieved property, matched by name so their order does not matter. It returns null when the
     * connection state is orphaned. If retrieval fails partway, the element is returned with the
     * attributes set so far.
     */
    public Element getVmElement(VirtualMachine vmObj) 
    {        
        Element child = null;
        String connectionstate = ""; 
        _VMList vmlist = new _VMList();
        String[] vmpropname = new String[] { "name","runtime.powerState", "runtime.connectionState", "summary.config.template", "config.uuid", "config.instanceUuid", "config.guestFullName", "guest.ipAddress", "config.guestId" };
        try {
        child = ConstructListingXML(6, "VIRTUALMACHINE", "VirtualMachine", vmObj.getName(), isVcenter, "", "", ""); 
        ManagedObjectReference moref = vmObj.getMOR();        
        vmlist.refid = moref.getVal();
        child.setAttribute("VmMoref", vmlist.refid);       
        RetrieveResult rsvp = getAllProperties("VirtualMachine", vmpropname, moref);
        for (ObjectContent oc : rsvp.getObjects()) 
        {    
           if (oc.getObj().type.equalsIgnoreCase("VirtualMachine"))
           {
              DynamicProperty[] props = oc.getPropSet();              
              for (DynamicProperty dp : props) 
              {
                  switch(dp.name.toString())
                  {
                      case "name":
                          vmlist.name = dp.getVal().toString();
                          break;
                      case "runtime.powerState":
                          vmlist.powerstate = dp.getVal().toString();
                          // Only poweredOn and poweredOff set isVmPoweredOn; any other state, such
                          // as suspended, leaves the attribute out.
                          if (vmlist.powerstate.equals("poweredOn")) 
                              child.setAttribute("isVmPoweredOn", "1");
                          else if (vmlist.powerstate.equals("poweredOff"))
                            child.setAttribute("isVmPoweredOn", "0");
                          break;  
                      case "config.uuid":
                          vmlist.biosuuid = dp.getVal().toString();
                          child.setAttribute("biosUuid", vmlist.biosuuid);
                          break;  
                      case "config.instanceUuid":
                          vmlist.uuid = dp.getVal().toString();
                          child.setAttribute("VmUuid", vmlist.uuid);
                          break;  
                      case "config.guestId":
                          vmlist.guestosid = dp.getVal().toString();
                          child.setAttribute("vmGuestOsId", vmlist.guestosid);   
                          // isDesktopOS is written only when true, so its absence means the guest
                          // id did not match the desktop rule.
                          if (CheckIsDesktopOs(vmlist.guestosid)) {
                              child.setAttribute("isDesktopOS", "1");
                          }                         
                          break;
                      case "config.guestFullName":
                          vmlist.guestos = dp.getVal().toString();
                          child.setAttribute("vmGuestFullName", vmlist.guestos);  
                          break;
                      case "guest.ipAddress":
                          vmlist.ipaddress = dp.getVal().toString();
                          child.setAttribute("ipAddress", vmlist.ipaddress);
                          break;
                      case "summary.config.template":
                          vmlist.istemp = dp.getVal().toString();
                          child.setAttribute("isTemplate", vmlist.istemp);
                          break;
                      case "runtime.connectionState":
                          connectionstate = dp.getVal().toString(); 
                          child.setAttribute("connectionState", connectionstate);
                          break;
                      default:
                          vLogger.debug("Property is wrong"); 
                          break;
                  }                
                }                
            }                
         } 
        } catch (Exception e) {
            vLogger.debug("getVmElement : Exception - {}", e);            
            if (vmlist.name != "")  
                vLogger.debug("getVmElement - Vmname : {}", vmlist.name);
        }        
        if (!connectionstate.equals("orphaned")) {
            return child;
        } else {
            return null;
        }
    }    
    
    /**
     * Creates an inventory record. VmName copies objName for every entity outside a vCenter view,
     * but inside one only for entity types 1, 2 and 5. For example, type 4 in a vCenter view
     * leaves VmName unset.
     */
    private _Inventory getNewInventoryElement(int entityType, String type, String objString, String objName, int hierarchicalLevel,boolean isVcenterView) {
        _Inventory inventory = new _Inventory();
        inventory.entityType = entityType;
        inventory.type = type;
        inventory.objString = objString;
        inventory.objName = objName;        
        if(!isVcenterView || (isVcenterView && (entityType == 1 || entityType == 2 || entityType==5)))
        {
            inventory.VmName = objName;
        }        
        inventory.hierarchicalLevel = hierarchicalLevel;
        return inventory;
    }
    
    /**
     * Prints each record as objString:objName, indented by one tab per level above 1; level 3 gets
     * two tabs, and level 1 or below gets none.
     */
    public void printVsphereHierarchy(ArrayList<_Inventory> occVsphereHierarchy) 
    {
        for(_Inventory invRecord : occVsphereHierarchy)
        {
            int tabSpaceCount = invRecord.hierarchicalLevel -1;
            for(int i =0;i< tabSpaceCount; i++)
                System.out.print("\t");
            System.out.println(invRecord.objString+":"+invRecord.objName);                    
        }
    }
   
    /**
     * Splits vmPath at the last occurrence of "config" into a directory and an archive name, then
     * unzips the archive into guestPath. From the extracted files it appends the .info disk list
     * to diskList and reads the .vmx file into a key/value map. For example,
     * /backups/vm1/config.zip splits into /backups/vm1/ and config.zip. Each failure sets
     * errorMsg, detailedErrorMsg and errorCode and returns null, while a path without "config"
     * makes substring(-1) throw StringIndexOutOfBoundsException out of this method.
     */
    public Map<String, String> getVMXProps(String vmPath, String guestPath, ArrayList<VmDiskListing> diskList)
    {
        Map<String, String> vmxProps = null;        
        int index = vmPath.lastIndexOf("config");
        String configFile = vmPath.substring(index);
        String vmxPath = vmPath.substring(0, index);  
        
        if (!FileUtils.isFilePresent(vmxPath)) {
            String msg = "No config file available in location : " + vmxPath + configFile;
            vLogger.debug(msg);
            errorMsg = msg;
            detailedErrorMsg = msg;
            errorCode = ErrorCodes.CONF_FILES_NOT_FOUND;
            return null;
        }
        Map<String, String> map = null;
        try {
           map = FileUtils.unzipFiles(vmxPath + configFile, guestPath, false);
        } catch (Exception e) {
            // An out-of-space failure is told apart from other unzip failures by its message text,
            // and gets its own message naming the directory.
            if (e.getMessage().contains(("not enough space"))){
                detailedErrorMsg = "Unable to process backup information : Error : Not enough space in the following location :"+ vmxPath;
                errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"+ vmxPath;
            } else {
                errorMsg = "Uncompress zip file failed :: "+e.getMessage();
                detailedErrorMsg = "Uncompress zip file failed :: "+e.getMessage();
            }
            vLogger.debug("Uncompress zip file failed", e);
            errorCode =  ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
            return null;
        }
        if (map == null) {
            errorMsg = "Uncompress zip file failed";
            detailedErrorMsg = "Uncompress zip file failed";
            vLogger.debug("Uncompress zip file failed");
            errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
            return null;
        }
        String vmxFile = null;
        String infoFile = null;
        // Entries are matched by file-name suffix. If several entries end in .vmx or .info, the
        // last one in map iteration order wins.
        for (Map.Entry<String, String> file : map.entrySet())
        {
            if (file.getKey().endsWith(".vmx")) 
            {
                vmxFile = file.getValue();                
            }
            if (file.getKey().endsWith(".info")) 
            {
                infoFile = file.getValue();                
            }
        }
        
        if (vmxFile != null && infoFile != null) 
        {
            Map<String,Class<?>> mapper = new HashMap<String,Class<?>>();
            mapper.put("VmDisk", VmDiskListing.class);
            String xml = FileUtils.readFileAsString(infoFile);
            // Maps each VmDisk element of the info file to a VmDiskListing; the disks are appended
            // to the caller's list before the vmx file is read.
            ArrayList<VmDiskListing> list = (ArrayList<VmDiskListing>)XmlUtils.XMLtoObj(xml, mapper);
            for(VmDiskListing readInfo: list){                
                diskList.add(readInfo);
            }
            vmxProps = FileUtils.readPropFileAsMap(vmxFile);
        } else {
            errorMsg = "Vmx file not found in backup zip";
            detailedErrorMsg = "Vmx file not found in backup zip";
            vLogger.debug("Vmx file not found in backup zip");
            errorCode = ErrorCodes.VMX_MISSING_IN_BKP;
            return null;
        }
        return vmxProps;
    }
    
    /**
     * Maps a version string by prefix to the highest VM hardware version it accepts. The branches
     * are tested in order, so the specific 6.7 and 8.0 cases are decided before the general
     * major-version test. For example, 6.7.2 gives 15, 7.0.3 gives 19, 8.0.2 gives 21 through
     * major version 8, 9.0 gives 21, and 3.5 gives 0. A string that reaches the last test with a
     * non-numeric first dot-separated part throws NumberFormatException. Callers pass an API
     * version here despite the parameter name.
     */
    public Integer GetMaxSupportedVmHwVersionFromTargetEsxiServer(String hostName)
	{
		Integer maxVmHwVersion = 0;
		if(hostName.startsWith("4"))
		{
			maxVmHwVersion = 7;
		}
		else if(hostName.startsWith("5.0")) 
		{
			maxVmHwVersion = 8;
		} 
		else if (hostName.startsWith("5.1")) 
		{
			maxVmHwVersion = 9;
		}
		else if (hostName.startsWith("5.5")) 
		{
			maxVmHwVersion = 10;
		} 
		else if(hostName.startsWith("6.0")) {
			maxVmHwVersion = 11;
		} 
		else if (hostName.startsWith("6.5")){
			maxVmHwVersion = 13;
		}  
		else if(hostName.equals("6.7") || hostName.startsWith("6.7.1")){
			// Both the bare "6.7" and any 6.7.1 version map to 14.
			maxVmHwVersion = 14;
		}
		else if(hostName.startsWith("6.7.2") || hostName.startsWith("6.7.3")){
			maxVmHwVersion = 15;
		}	
		else if(hostName.startsWith("7.0.0")){
			maxVmHwVersion = 17;
		}
		else if(hostName.startsWith("7.0.1")){
			maxVmHwVersion = 18;
		}
		else if(hostName.startsWith("7.0.2") || hostName.startsWith("7.0.3")){
			maxVmHwVersion = 19;
		}
		else if(hostName.equals("8.0") || hostName.startsWith("8.0.0") || hostName.startsWith("8.0.1")){
			maxVmHwVersion = 20;
		}
		else if(Integer.parseInt(hostName.split("\\.")[0]) >= 8){
			maxVmHwVersion = 21;
		}
		else{
			return maxVmHwVersion;
		}
		return maxVmHwVersion;
	}
    /**
     * For one target host, builds a _VmsHardwareInfo with one _VirtualMachine per backed-up VM
     * plus the host's network names, and adds it to vmConfigList. For each VM it reads the VMX and
     * disk list from the backup and compares the VMX hardware version with the host's maximum. For
     * a compatible VM it fills RAM, CPU and disk data and the guest OS limits per hardware version
     * from the host's environment browser. The first VM whose VMX cannot be read, or any failure
     * reaching the outer catches, records an exception on vmConfigList and returns false without
     * adding this host.
     */
    public boolean GetVmConfigDetailsFromTargetEsxiServer(HostSystem host, Map<String,String> backupDirectorys, Map<String,String> targetDirectorys, Map<String,String> guestOsnames, boolean isVcenter, ServiceInstance esxihostconnection)
    {
        try {
            _VmsHardwareInfo vmsHardwareInfo = new _VmsHardwareInfo();
            vmsHardwareInfo.HostName = host.getName();
            vmsHardwareInfo.VirtualMachine = new ArrayList<_VirtualMachine>();            
            for (String virtualMachineUuid : backupDirectorys.keySet()) {  
                String guestOsname = guestOsnames.get(virtualMachineUuid);
                String backupDirectory = backupDirectorys.get(virtualMachineUuid);
                String guestPath = targetDirectorys.get(virtualMachineUuid);
                ArrayList<VmDiskListing> diskList = new  ArrayList<VmDiskListing>();
                Map<String, String> vmxProps = getVMXProps(backupDirectory, guestPath, diskList);
                if (vmxProps == null) {
                    // Keeps the specific message set by getVMXProps and falls back to a generic
                    // one only when none was set.
                    if (errorMsg.isEmpty()) {
                        errorMsg = "getting vmx properties failed";
                        detailedErrorMsg = "getting vmx properties failed";
                        errorCode = ErrorCodes.VM_MODULAR_ERROR;
                    }
                    vmConfigList.setException(errorMsg, detailedErrorMsg, errorCode);
                    return false;
                }
                
                Integer maxVmHwVersion = 0;
                // On a vCenter, each host's own product API version decides; on a standalone host,
                // the connection's about info is used.
                if (isVcenter) {
                	maxVmHwVersion = GetMaxSupportedVmHwVersionFromTargetEsxiServer(host.getConfig().getProduct().apiVersion);
                } else {
                	maxVmHwVersion = GetMaxSupportedVmHwVersionFromTargetEsxiServer(esxihostconnection.getAboutInfo().apiVersion);
                }
                
                
                // VMX values are stored quoted, so virtualHW.version = "14" becomes 14 here. If
                // the key is missing, parseInt on the next comparison throws
                // NumberFormatException, and the outer catch reports VM_MODULAR_ERROR.
                String vmHwVersion = RemoveQuotesFromVMXvalues(vmxProps.get("virtualHW.version"));                
                
                _VirtualMachine virtualMachine = new _VirtualMachine();
                virtualMachine.uuid = virtualMachineUuid;
                
                // For example, VMX version 19 against a host whose maximum is 14 yields an
                // incompatible record with no hardware details.
                if (maxVmHwVersion < Integer.parseInt(vmHwVersion)) {
                	virtualMachine.setException(ErrorCodes.VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER.getErrorMsg(), ErrorCodes.VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER);
                	vmsHardwareInfo.VirtualMachine.add(virtualMachine);
                }    		
                else {
                	int numOfProcessorThreads = host.getHardware().cpuInfo.numCpuThreads;            	
                	virtualMachine.version = vmHwVersion;
                	virtualMachine.ram = RemoveQuotesFromVMXvalues(vmxProps.get("memSize"));
                	// The memory size is looked up under both key spellings, memSize first.
                	if(virtualMachine.ram==null) {
                		virtualMachine.ram = RemoveQuotesFromVMXvalues(vmxProps.get("memsize"));
                	}
                	virtualMachine.network = RemoveQuotesFromVMXvalues(vmxProps.get("ethernet0.networkName")); 

                	virtualMachine.noOfCpus = RemoveQuotesFromVMXvalues(vmxProps.get("numvcpus")); 
                	virtualMachine.coresPerSocket = RemoveQuotesFromVMXvalues(vmxProps.get("cpuid.coresPerSocket"));
                	// Without numvcpus, one CPU with one core per socket is assumed.
                	if (virtualMachine.noOfCpus == null){
                		virtualMachine.noOfCpus = "1"; 
                		virtualMachine.coresPerSocket = "1";
                	}
                	else {
                		if(virtualMachine.coresPerSocket != null) {
                			// noOfCpus becomes the socket count, numvcpus divided by cores per
                			// socket in integer division: 8 and 4 give 2, and 6 and 4 give 1. A
                			// coresPerSocket of 0 throws ArithmeticException, which the outer
                			// catch reports.
                			virtualMachine.noOfCpus=Integer.valueOf(Integer.parseInt(virtualMachine.noOfCpus)/Integer.parseInt(virtualMachine.coresPerSocket)).toString();
                		}
                		else{
                			virtualMachine.coresPerSocket = "1";                		
                		}
                	}
                	
                	virtualMachine.hdInfo = new ArrayList<_HardDisk>();
                	for (VmDiskListing vmDisk : diskList) {
                		_HardDisk hardDisk = new _HardDisk();
                		hardDisk.Name = vmDisk.vmDiskName;
                		hardDisk.controllerType = vmDisk.diskController;
                		hardDisk.controllerLoc = vmDisk.controllerLoc;
                		hardDisk.controllerNumber = vmDisk.controllerNum;
                		// Disk type codes: 0 thin provisioned, 1 eagerly scrubbed thick, 2 other
                		// thick.
                		if(vmDisk.isThinProvisioned) {
                			hardDisk.type = 0;
                		} else {
                			if (vmDisk.isEagerlyScrub) {
                				hardDisk.type = 1;
                			}
                			else {
                				hardDisk.type = 2;
                			}                		
                		}
                		hardDisk.Uuid = vmDisk.vmDiskUUID;
                		virtualMachine.hdInfo.add(hardDisk);
                	}

                	// Failures while reading hardware limits are only logged, so the VM is still
                	// added with whatever hwInfo was gathered.
                	try {
                		virtualMachine.hwInfo = new ArrayList<_Hardware>();
                		// The host's parent is cast to ComputeResource to reach its environment
                		// browser; if the cast fails, the catch below logs it.
                		EnvironmentBrowser envBrw = ((ComputeResource)host.getParent()).getEnvironmentBrowser();
                		VirtualMachineConfigOptionDescriptor[] vmcodArr = envBrw.queryConfigOptionDescriptor();
                		// Descriptors are examined from index 2 onward, skipping the first two.
                		// For each one the full config option is fetched, and its guest OS list is
                		// searched for the backed-up guest id.
                		for(int i=2;i<vmcodArr.length;i++) {                    
                			VirtualMachineConfigOption vmConfigOption = envBrw.queryConfigOption(vmcodArr[i].key, null);                    
                			GuestOsDescriptor[] gOSD =  vmConfigOption.getGuestOSDescriptor();             
                			for(GuestOsDescriptor gos : gOSD) {
                				if(gos.id.equals(guestOsname)) {                            	
                					_Hardware hardwareVersions = new _Hardware();
                					// The hardware version is the last two characters of the
                					// descriptor key, so a key ending in 13 gives 13; a
                					// non-numeric ending throws, and the catch below logs it.
                					hardwareVersions.version = Integer.parseInt(vmcodArr[i].key.substring(vmcodArr[i].key.length()-2));
                					hardwareVersions.maxMemorySupported  = gos.getSupportedMaxMemMB();
                					// Each limit is capped by the host's CPU thread count, so 16
                					// threads and a guest limit of 128 CPUs give 16.
                					hardwareVersions.maxCpus = Math.min(numOfProcessorThreads,gos.getSupportedMaxCPUs());
                					hardwareVersions.minMemorySupported = gos.getSupportedMinMemMB();
                					if(gos.getNumSupportedCoresPerSocket() != null ) {
                						hardwareVersions.maxCoresPerSocket = Math.min(numOfProcessorThreads,gos.getNumSupportedCoresPerSocket());
                					}
                					if(gos.getNumSupportedPhysicalSockets() != null) {
                						hardwareVersions.maxNoOfCpuSockets = Math.min(numOfProcessorThreads,gos.getNumSupportedPhysicalSockets());
                					}
                					virtualMachine.hwInfo.add(hardwareVersions);
                					}
                				}
                			}
                	} catch (NullPointerException npe) {
                		vLogger.debug("Exception Occured", npe);
                	} catch (Exception e) {
                		vLogger.debug("Exception Occured", e);
                	}
                	vmsHardwareInfo.VirtualMachine.add(virtualMachine);
                }
            }
            // Networks are collected once per host, after all VMs.
            Network[] networks = host.getNetworks();
            vmsHardwareInfo.networkInfo = new ArrayList<_Network>();
            for(Network network:networks) {
                _Network network1 =new _Network();
                network1.name = network.getName().toString();
                vmsHardwareInfo.networkInfo.add(network1);
            }
            vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
            return true;
        } catch (RuntimeFault e){
            String msg = "Exception Occurred : " + e.toString();
            vLogger.debug(msg, e);
            vmConfigList.setException(msg, "", ErrorCodes.VM_MODULAR_ERROR);
            return false;
        } catch (NullPointerException npe) {
            String msg = "Exception Occurred :" + npe.toString();
            vLogger.debug(msg, npe);
            vmConfigList.setException(msg, "", ErrorCodes.VM_MODULAR_ERROR);
            return false;
        } catch (Exception e) {
           vLogger.debug("Exception Occurred ", e);
            vmConfigList.setException(e.getMessage(), "", ErrorCodes.VM_MODULAR_ERROR);
            return false;
        }   	    	 
    }
	

    /**
     * Parses the request's VirtualMachine elements into three maps keyed by VmUuid: backup
     * directory, target directory and guest OS id. It then runs
     * GetVmConfigDetailsFromTargetEsxiServer for each host. On a vCenter, disconnected hosts are
     * skipped and the first host returning false ends the call. On a standalone host, the loop
     * stops at the first false. Parse and vim failures are recorded on the returned list.
     */
    public _VmsHardwareInfoList GetVmConfigDetails(ServiceInstance esxihostconnection, String xmlInput)
	{
    	// A fresh result per call; the per-host method writes into this field rather than into a
    	// local.
    	vmConfigList = new _VmsHardwareInfoList();     
        try {
        	if (esxihostconnection == null)
        	{
        		String Msg = "EsxiHost Not Connected";
        		vLogger.debug(Msg);
        		vmConfigList.setException(Msg,"",ErrorCodes.VMWARE_SERVER_COMMUNICATION_ERROR);
        		return vmConfigList;
        	}
        	Map<String,String> backupDirectorys = new HashMap<String,String>();
        	Map<String,String> targetDirectorys = new HashMap<String,String>();
        	Map<String,String> guestOsnames = new HashMap<String,String>();
        	
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// external entities are not resolved in the request xml
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlInput));
			Document doc = db.parse(is);
			Element ele = doc.getDocumentElement();
			// getElementsByTagName matches VirtualMachine elements at any depth below the root,
			// not only direct children.
			NodeList nl = ele.getElementsByTagName("VirtualMachine");
			
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e1 = (Element) node;
					String backupDirectory = e1.getAttribute("BackupDirectory");		
					String guestPath = e1.getAttribute("TargetDirectory");	
					String guestOsName = e1.getAttribute("GuestOsName");	
					String virtualMachineUuid = e1.getAttribute("VmUuid");
					// A duplicate VmUuid keeps the attributes of the last such element. A missing
					// attribute yields an empty string, which can itself become a key.
					backupDirectorys.put(virtualMachineUuid, backupDirectory);
					targetDirectorys.put(virtualMachineUuid, guestPath);
					guestOsnames.put(virtualMachineUuid, guestOsName);
                }
            }  
        	
            if(SphereUtils.isVcenter(esxihostconnection)) {
            	vLogger.debug("Given host is a Vcenter");
            	vmConfigList.isvcenter = true;
            	vmConfigList.VmsHardwareInfo = new ArrayList<_VmsHardwareInfo>();
            	ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(esxihostconnection, "Datacenter");
            	for (ManagedEntity me: dcList) {
            		Datacenter dcObj = null;
            		dcObj = (Datacenter) me;
            		ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(esxihostconnection,dcObj,"HostSystem");    
            		for(ManagedEntity host:hostList) {
            			HostSystem host1 = (HostSystem)host;
            			if(host1.getRuntime().connectionState != HostSystemConnectionState.disconnected){
                			if(!GetVmConfigDetailsFromTargetEsxiServer((HostSystem) host, backupDirectorys, targetDirectorys, guestOsnames,  SphereUtils.isVcenter(esxihostconnection), esxihostconnection)){
                				return vmConfigList;
                			}
            			}
            		}
            	}
            }
            // Standalone path: every HostSystem found under the root folder is processed into the
            // same VmsHardwareInfo list.
            if(!SphereUtils.isVcenter(esxihostconnection)){
            	vLogger.debug("Given host is ESXI");
            	Folder rootFolder = esxihostconnection.getRootFolder();   
            	InventoryNavigator invObj = new InventoryNavigator(rootFolder);
            	ManagedEntity[] hosts = invObj.searchManagedEntities("HostSystem");                
            	vmConfigList.isvcenter = false;
            	vmConfigList.VmsHardwareInfo = new ArrayList<_VmsHardwareInfo>();  
            	for(ManagedEntity host:hosts) {
            		if(!GetVmConfigDetailsFromTargetEsxiServer((HostSystem) host, backupDirectorys, targetDirectorys, guestOsnames,  SphereUtils.isVcenter(esxihostconnection), esxihostconnection)){
            			break;
            		}
               }
            }
        } catch (SAXException se) {
        	String Msg = "Exception Occured :"+se.toString();
            vLogger.debug(Msg,se);
            vmConfigList.setException(Msg,"",ErrorCodes.VM_MODULAR_ERROR);
		}  catch (RemoteException re) {
			String Msg = "Exception Occured :"+re.toString();
            vLogger.debug(Msg,re);
            vmConfigList.setException(Msg,"",ErrorCodes.VM_MODULAR_ERROR);
		} catch (Exception e) {
			String Msg = "Exception Occured :"+e.toString();
            vLogger.debug(Msg,e);
            vmConfigList.setException(Msg,"",ErrorCodes.VM_MODULAR_ERROR);
		}        
        return vmConfigList;
	}
    
    /**
     * Strips one leading and one trailing double quote independently. A quoted 4096 becomes 4096,
     * an unquoted value is returned unchanged, and null stays null.
     */
    public String RemoveQuotesFromVMXvalues(String vmxPropVal)
    {
        if(vmxPropVal!=null) {
            if(vmxPropVal.startsWith("\""))
                vmxPropVal = vmxPropVal.substring(1);
            if(vmxPropVal.endsWith("\""))
                vmxPropVal = vmxPropVal.substring(0, vmxPropVal.length()-1);
        }
        return vmxPropVal;
    }
        
    /**
     * Looks up each requested VM by instance UUID on the source connection and compares its
     * hardware version with the maximum the target accepts. A standalone target yields one entry,
     * and a vCenter target yields one entry per connected host. A VM not found gets VM_NOT_FOUND,
     * and one above the maximum gets isCompatible false plus an error. Otherwise the entry carries
     * only uuid and name.
     */
    public _VmsHardwareInfoList CheckingVmCompatiblity(ServiceInstance esxihostconnection, ServiceInstance targetesxihostconnection, String xmlInput)
    {
    	vmConfigList = new _VmsHardwareInfoList();
    	
    	try {
        	if (esxihostconnection == null || targetesxihostconnection == null)
        	{
        		String Msg = "EsxiHost Not Connected";
        		vLogger.debug(Msg);
        		vmConfigList.setException(Msg,"",ErrorCodes.VMWARE_SERVER_COMMUNICATION_ERROR);
        		return vmConfigList;
        	}
        	ArrayList<String> virtualMachineList = new ArrayList<String>();
        	
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// external entities are not resolved in the request xml
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setExpandEntityReferences(false);
        	DocumentBuilder db = null;
			
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlInput));
			Document doc = db.parse(is);
			Element ele = doc.getDocumentElement();
			NodeList nl = ele.getElementsByTagName("VirtualMachine");
			
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e1 = (Element) node;
					String virtualMachineUuid = e1.getAttribute("VmUuid");				
					virtualMachineList.add(virtualMachineUuid);
                }
            }  
        	
            if(!SphereUtils.isVcenter(targetesxihostconnection)) {
            	// Standalone Host
                vmConfigList.isvcenter = false;
                // The target's maximum is derived from its API version through SphereUtils and
                // parsed as an integer.
                Integer maxHwVersion = Integer.parseInt(SphereUtils.getMaxSupportedVmHwVersion(targetesxihostconnection.getAboutInfo().apiVersion));
                vmConfigList.VmsHardwareInfo = new ArrayList<_VmsHardwareInfo>();
                 
                _VmsHardwareInfo vmsHardwareInfo = new _VmsHardwareInfo();
                vmsHardwareInfo.HostName = targetesxihostconnection.getAboutInfo().name;
                
                vmsHardwareInfo.VirtualMachine = new ArrayList<_VirtualMachine>();
                
                for(String vm:virtualMachineList){
                	VirtualMachine virtualMachineObj = (VirtualMachine) SphereUtils.getVmByUUID(esxihostconnection, vm);
                	_VirtualMachine virtualMachine = new _VirtualMachine();
                	virtualMachine.uuid = vm;
                	if(virtualMachineObj!=null){
                		virtualMachine.vmName = virtualMachineObj.getName();
                		String vmVersion = virtualMachineObj.getConfig().version;
                		if (vmVersion != null) {
                			// The hardware version is the last two characters of the VM's config
                			// version, so vmx-13 gives 13. A null version skips the comparison.
                			Integer vmHwVersion = Integer.parseInt(vmVersion.substring(vmVersion.length()-2));
                			if (vmHwVersion > maxHwVersion) {
                				virtualMachine.isCompatible = false;
                				virtualMachine.setException(ErrorCodes.VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER.getErrorMsg(), ErrorCodes.VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER);
                			}
                		}
                    }
                	else{
                		virtualMachine.setException(ErrorCodes.VM_NOT_FOUND.getErrorMsg(), ErrorCodes.VM_NOT_FOUND);
                	}
                	vmsHardwareInfo.VirtualMachine.add(virtualMachine);
                }
                vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
            }
            else {
        	// Vcenter
            	vmConfigList.isvcenter = true;
            	vmConfigList.VmsHardwareInfo = new ArrayList<_VmsHardwareInfo>();
            	ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(targetesxihostconnection, "Datacenter");
            	for (ManagedEntity me: dcList) {
            		Datacenter dcObj = null;
            		dcObj = (Datacenter) me;
            		ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(targetesxihostconnection,dcObj,"HostSystem");    
            		for(ManagedEntity host:hostList) {
            			HostSystem host1 =(HostSystem)host;
            			// Disconnected hosts are logged and skipped, and produce no entry.
            			if(host1.getRuntime().connectionState == HostSystemConnectionState.disconnected){
            				vLogger.debug("Host was disconnected from vcenter" + host1.getName());
            				continue;
            			}
            			Integer maxHwVersionPerHost = Integer.parseInt(SphereUtils.getMaxSupportedVmHwVersion(((HostSystem)host).getConfig().getProduct().apiVersion));
                        _VmsHardwareInfo vmsHardwareInfo = new _VmsHardwareInfo();
                        vmsHardwareInfo.HostName = host1.getName();
                        
                        vmsHardwareInfo.VirtualMachine = new ArrayList<_VirtualMachine>();
                        
                        for(String vm:virtualMachineList){
                        	// The VM is looked up on the source connection, not the target, so the
                        	// same VM data is compared against each host's maximum.
                        	VirtualMachine virtualMachineObj = (VirtualMachine) SphereUtils.getVmByUUID(esxihostconnection, vm);
                        	_VirtualMachine virtualMachine = new _VirtualMachine();
                        	virtualMachine.uuid = vm;
                        	if(virtualMachineObj!=null){
                        		virtualMachine.vmName = virtualMachineObj.getName();
                        		String vmVersion = virtualMachineObj.getConfig().version;
                        		if (vmVersion != null) {
                        			Integer vmHwVersion = Integer.parseInt(vmVersion.substring(vmVersion.length()-2));
                        			if (vmHwVersion > maxHwVersionPerHost) {
                        				virtualMachine.isCompatible = false;
                        				virtualMachine.setException(ErrorCodes.VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER.getErrorMsg(), ErrorCodes.VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER);
                        			}
                        		}
                            }
                        	else{
                        		virtualMachine.setException(ErrorCodes.VM_NOT_FOUND.getErrorMsg(), ErrorCodes.VM_NOT_FOUND);
                        	}
                        	vmsHardwareInfo.VirtualMachine.add(virtualMachine);
                        }
                        vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
            		}
            	}    
            }
        } catch (SAXException se) {
        	String Msg = "Exception Occured :"+se.toString();
            vLogger.debug(Msg,se);
            vmConfigList.setException(Msg,"",ErrorCodes.VM_MODULAR_ERROR);
		}  catch (RemoteException re) {
			String Msg = "Exception Occured :"+re.toString();
            vLogger.debug(Msg,re);
            vmConfigList.setException(Msg,"",ErrorCodes.VM_MODULAR_ERROR);
		} catch (Exception e) {
			String Msg = "Exception Occured :"+e.toString();
            vLogger.debug(Msg,e);
            vmConfigList.setException(Msg,"",ErrorCodes.VM_MODULAR_ERROR);
		}        
        return vmConfigList;
    }
    
    /**
     * Collects accessible datastores (name, type, capacity, free space, used space and VMFS major
     * version) and network names. On a vCenter this is done per datacenter and per host, and
     * disconnected hosts are listed with isConnected false and no lists. On a standalone host, a
     * single unnamed _Datacenter holds the data of all hosts. A null connection returns an empty
     * result, and only RemoteException is caught here.
     */
    public _DatastoreNetworkList getDataStoresNetworks(ServiceInstance esxihostconnection)
    {
        datastorenetworkxml = new _DatastoreNetworkList();
        try {
            if(esxihostconnection!= null) 
            {                 
                if(SphereUtils.isVcenter(esxihostconnection)) 
                {
                    System.out.println("Given host is a Vcenter:::");
                    datastorenetworkxml.isvcenter = true;
                    datastorenetworkxml.datacenterInfo = new ArrayList<_Datacenter>();
                    ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(esxihostconnection, "Datacenter");
                    for (ManagedEntity me: dcList) {
                        _Datacenter dcInfo = new _Datacenter();
                        Datacenter dcObj = null;
                        dcObj = (Datacenter) me;
                        dcInfo.name = dcObj.getName();
                        ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(esxihostconnection,dcObj,"HostSystem");                
                        dcInfo.hostSystemInfo = new ArrayList<_HostSystem>();
                        for(ManagedEntity host:hostList) 
                        {
                            _HostSystem hsInfo = new _HostSystem();
                            HostSystem hst = null;
                            hst = (HostSystem)host;
                            hsInfo.hostName =hst.getName(); 
                            
                            if(hst.getRuntime().connectionState == HostSystemConnectionState.disconnected){
                            		hsInfo.isConnected = false;
                            		dcInfo.hostSystemInfo.add(hsInfo);
                            		continue;
                            }
                            hsInfo.datastoreInfo = new ArrayList<_Datastore>();
                            hsInfo.networkInfo = new ArrayList<_Network>();
                            for(Datastore dsarray:hst.getDatastores())
                            {
                                if (dsarray.getSummary().isAccessible())
                                {
                                    _Datastore dsinfo = new _Datastore();
                                    dsinfo.name = dsarray.getName();
                                    dsinfo.type = dsarray.getSummary().type;
                                    dsinfo.freespace = dsarray.getSummary().freeSpace;
                                    dsinfo.capacity = dsarray.getSummary().capacity;
                                    // Used space is capacity minus free space, so capacity 500 and
                                    // free 120 give 380.
                                    dsinfo.diskUsedSpace = (dsinfo.capacity - dsinfo.freespace);
                                    hsInfo.datastoreInfo.add(dsinfo);
                                    DatastoreInfo dator = dsarray.getInfo();                        
                                    // Only VMFS datastores report a major version; others leave
                                    // version unset.
                                    if (dator instanceof VmfsDatastoreInfo) 
                                    {
                                        VmfsDatastoreInfo vmfsdator = (VmfsDatastoreInfo) dator;
                                        dsinfo.version = vmfsdator.getVmfs().majorVersion;
                                    } 
                                }
                            }
                            Network[] networks = hst.getNetworks();
                            for(Network network:networks) 
                            {                                    
                                _Network nwInfo = new _Network();
                                nwInfo.name = network.getName().toString();
                                hsInfo.networkInfo.add(nwInfo);
                            }  
                            dcInfo.hostSystemInfo.add(hsInfo);
                }
                datastorenetworkxml.datacenterInfo.add(dcInfo);          
                    }     
            }
            if(!SphereUtils.isVcenter(esxihostconnection)){
                System.out.println("Given host is a Esxi:::");
                datastorenetworkxml.isvcenter = false;            
                Folder rootFolder = esxihostconnection.getRootFolder();   
                InventoryNavigator invObj = new InventoryNavigator(rootFolder);
                ManagedEntity[] hosts = invObj.searchManagedEntities("HostSystem");                
                datastorenetworkxml.datacenterInfo = new ArrayList<_Datacenter>();
                _Datacenter dcInfo = new _Datacenter();
                dcInfo.name = new String("");
                dcInfo.datastoreInfo = new ArrayList<_Datastore>();
                dcInfo.networkInfo = new ArrayList<_Network>();
                HostSystem hst = null;                
                for(ManagedEntity host:hosts) 
                {                    
                    hst = (HostSystem)host;                    
                    for(Datastore dsarray:hst.getDatastores()) 
                    {
                       if (dsarray.getSummary().isAccessible()) 
                       {
                           _Datastore dsinfo = new _Datastore();
                           dsinfo.name = dsarray.getName();
                           dsinfo.type = dsarray.getSummary().type;
                           dsinfo.freespace = dsarray.getSummary().freeSpace;
                           dsinfo.capacity = dsarray.getSummary().capacity;
                           dsinfo.diskUsedSpace = (dsinfo.capacity - dsinfo.freespace);
                           dcInfo.datastoreInfo.add(dsinfo);
                           DatastoreInfo dator = dsarray.getInfo();                        
                           if (dator instanceof VmfsDatastoreInfo) 
                           {
                               VmfsDatastoreInfo vmfsdator = (VmfsDatastoreInfo) dator;
                               dsinfo.version = vmfsdator.getVmfs().majorVersion;
                           }                              
                       }
                       
                    }
                    Network[] networks = hst.getNetworks();
                    for(Network network:networks) 
                    {                                    
                        _Network nwInfo = new _Network();
                        nwInfo.name = network.getName().toString();
                        dcInfo.networkInfo.add(nwInfo);
                    }                                       
                    // Runs inside the host loop, so with several hosts the same dcInfo object is
                    // added once per host.
                    datastorenetworkxml.datacenterInfo.add(dcInfo);                
                }
            }  
         }
       } catch (RemoteException e) {            
            vLogger.debug("getDataStoresNetworks : Exception - {}", e);
       }              
        return datastorenetworkxml;        
    }
    
    /**
     * On a vCenter, searches every datacenter's hosts for one whose trimmed name equals the
     * trimmed hostName, and writes that datacenter's name into DCName, replacing its contents. It
     * returns false only on a vCenter with no match. A standalone connection, a null connection or
     * a null hostName returns true and leaves DCName unchanged.
     */
    public Boolean getDataCenterNameFortheHost(ServiceInstance esxihostconnection, String hostName, StringBuilder DCName)
    {
        Boolean isDataCenterFound = true;          
        if(esxihostconnection!= null && hostName != null) 
        {
            Datacenter dcObj = null;
            if(SphereUtils.isVcenter(esxihostconnection)) 
            {
                isDataCenterFound = false;
                System.out.println("Getting DC : Given host is a Vcenter..");
                ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(esxihostconnection, "Datacenter");
                for (ManagedEntity me: dcList) {                
                    dcObj = (Datacenter) me;
                    String currDCName = dcObj.getName();
                    ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(esxihostconnection,dcObj,"HostSystem");    
                    for(ManagedEntity host : hostList) 
                    {                    
                        if(host.getName().trim().equals(hostName.trim())) 
                        {
                            vLogger.debug("Datacenter name for Host: " + hostName + " is: "+currDCName);                            
                            DCName.delete(0, DCName.length());
                            DCName.append(currDCName);
                            isDataCenterFound = true;
                            // break leaves only the host loop; later datacenters are still
                            // searched, and a later match would replace DCName.
                            break;
                        }
                    }                    
                }
            } else {
                vLogger.debug("Given Service instance is not an VCenter.. Unable to get current Datacenter for the host : "+hostName);
            }
        } else {
            if(hostName == null)
                vLogger.debug("Unable to get the Vcenter for specified Host name, Host name seems to be empty ");            
        }
        System.out.println("Is DataCenter Found :: "+isDataCenterFound);
        return isDataCenterFound;
    }
    
    /**
     * Returns XML listing VM names. On a vCenter, only the VMs of host esxhostname in datacenter
     * dcname are listed, and orphaned ones are skipped. On a standalone host, every VM in the
     * inventory is listed, orphaned ones included, and the name filters are not applied. The
     * hostName field of the result holds the datastorename argument.
     */
    public String getVmsinSelHost(ServiceInstance esxihostconnection, String datastorename, String dcname, String esxhostname)
    {        
        _DatastoreVMs datastore_Vms = new _DatastoreVMs();
        datastore_Vms.hostName = datastorename;
        datastore_Vms.datacenter = dcname;
        datastore_Vms.esxHostName = esxhostname;        
        datastore_Vms.errorMessage = "";        
        datastore_Vms.isVcenter = false;
        datastore_Vms.vmNames = new ArrayList<_VMName>();
        
        try {
            if(esxihostconnection!= null) 
            {                 
                if(SphereUtils.isVcenter(esxihostconnection)) 
                {
                    datastore_Vms.isVcenter = true;
                    System.out.println("Getting DC : Given host is a Vcenter..");
                    ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(esxihostconnection, "Datacenter");
                    for (ManagedEntity me: dcList) {                
                        Datacenter dcObj = (Datacenter) me;
                        String currDCName = dcObj.getName();
                        if(currDCName != null && dcname != null && currDCName.equals(dcname)){                                              
                            ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(esxihostconnection,dcObj,"HostSystem");   
                            for(ManagedEntity host :hostList) {
                                HostSystem esxihost = (HostSystem) host;
                                if(esxihost.getName() != null && esxhostname != null && esxhostname.equals(esxihost.getName())) {
                                    VirtualMachine[] vmobj = esxihost.getVms();                
                                    for(VirtualMachine vm:vmobj) 
                                    {
                                        if(vm != null && vm.getName() != null)                                          
                                        {
                                            _VMName name = new _VMName();
                                            name.name = vm.getName(); 
                                            String connectionstate = vm.getRuntime().connectionState.name();
                                            if (!connectionstate.equals("orphaned")) {
                                                datastore_Vms.vmNames.add(name);                                                
                                            } else {
                                                vLogger.debug("Found the VM connectionstate as orphaned, skipping listing :: VM Name :: "+ name.name);
                                            }
                                        }
                                    }                                                    
                                }                            
                            }                            
                        }                                          
                    }
                } 
                if(!SphereUtils.isVcenter(esxihostconnection)) 
                {
                    datastore_Vms.isVcenter = false;
                    System.out.println("Getting DC : Given host is not a Vcenter..");
                    InventoryNavigator invObj = new InventoryNavigator(esxihostconnection.getRootFolder());
                    ManagedEntity[] virtualMachines = invObj.searchManagedEntities("VirtualMachine");                    
                    for(ManagedEntity vm1 : virtualMachines) 
                    {
                        if(vm1 != null && vm1.getName() != null)                                          
                        {
                            _VMName name = new _VMName();
                            name.name = vm1.getName();
                            datastore_Vms.vmNames.add(name); 
                        }
                    }                     
                }
               
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getDataStoresNetworks : Exception - {}", e);
        }                    
        return XmlUtils.ObjToXML(datastore_Vms); 
    } 
    
    /**
     * Creates a VMEntity element but does not attach it; the caller appends it. EntityType and
     * HierarchyLevel both receive entitytype, and objname goes into both EntityValue and VmName.
     * For example, a host element gets EntityType 5, EntityName HostSystem and the host name
     * twice.
     */
    public Element ConstructListingXML(int entitytype, String type, String entityname, String objname, boolean isvcenter, String uuid, String version, String buildno) 
    {
        Element root = null;
        try 
        {            
            root = doc.createElement("VMEntity");     
            root.setAttribute("EntityType", new Integer(entitytype).toString());
            root.setAttribute("EntityValue", objname);
            root.setAttribute("EntityName", entityname);
            root.setAttribute("VmName", objname);
            root.setAttribute("Uuid", uuid);
            root.setAttribute("Version", version);
            root.setAttribute("BuildNo.", buildno);
            root.setAttribute("HierarchyLevel", new Integer(entitytype).toString());
            
        } catch (Exception e) {
            System.out.println("e :" + e);
        }
        return root;
    }
    
    /**
     * Always returns a new node. Tag ids are attached only once isVcenter is true, which is why
     * vSphereListingview loads the tags and sets the flag before walking.
     */
    public _children ConstructListingJSON(int type, String name, String refid, String uuid)
    {
        _children child = new _children();
        child.type = type;
        child.name = name;
        child.refid = refid;
        child.uuid = uuid;       
        if (isVcenter) {
            child.tpid = getTagIdsForVcEntity(child.refid);
        }
        return child;
    }

    /**
     * Wraps, in an ExclusionDetails element, the ExcludedVUUIDs fragments for VMs on hosts named
     * hostname in datacenters directly under the root folder. When nothing matches, the result is
     * an empty ExclusionDetails pair. A RemoteException keeps the fragments gathered so far.
     */
    public String ExcludedVMUUIDs(String uuid, String hostname)
    {
        String ExcludedVUUIDs = "<ExclusionDetails>";
        try {            
            Folder root_folder = connection.getRootFolder();        
            for(ManagedEntity me : root_folder.getChildEntity()) 
            {            
                if(me instanceof Datacenter) {            
                    ExcludedVUUIDs += getDatacenter((Datacenter)me, hostname);        
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("vSphereListing : Exception - {}", e);
        }
        return ExcludedVUUIDs+"</ExclusionDetails>";
    }
    
    /**
     * Lowercases the guest id and reports a desktop OS when it contains "win" but neither "server"
     * nor "winnet". For example, windows9_64Guest gives true, winNetStandardGuest gives false and
     * ubuntu64Guest gives false. A null osName throws NullPointerException.
     */
    public Boolean CheckIsDesktopOs(String osName)
    {        
        Boolean isDesktopOS = false; 
        String winvm =  osName.toLowerCase();
        if(winvm.contains("win") && !winvm.contains("server") & !winvm.contains("winnet"))  
            isDesktopOS = true;                 
        return isDesktopOS;
    }   
    
    /**
     * Walks the inventory the same way as getDataStoresNetworks but keeps only the names of
     * accessible datastores and no networks, storing isvcenter as 1 or 0. Disconnected vCenter
     * hosts are listed with isConnected false.
     */
    public _DatastoreHierarchy GetDataStoresHierarchy(ServiceInstance esxihostconnection)
    {
        _DatastoreHierarchy datastoreHierarchy = new _DatastoreHierarchy();
        try {
            if(esxihostconnection!= null) {                
                if(SphereUtils.isVcenter(esxihostconnection)) {
                    datastoreHierarchy.isvcenter = 1;
                    datastoreHierarchy.datacenterInfo = new ArrayList<_Datacenter>();
                    ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(esxihostconnection, "Datacenter");
                    for (ManagedEntity me: dcList) {                        
                        _Datacenter dcInfo = new _Datacenter();
                        Datacenter dcObj = null;
                        dcObj = (Datacenter) me;
                        dcInfo.name = dcObj.getName();
                        ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(esxihostconnection,dcObj,"HostSystem");                
                        dcInfo.hostSystemInfo = new ArrayList<_HostSystem>();
                        for(ManagedEntity host:hostList) 
                        {
                            _HostSystem hsInfo = new _HostSystem();
                            HostSystem hst = null;
                            hst = (HostSystem)host;
                            hsInfo.hostName =hst.getName(); 
                            if(hst.getRuntime().connectionState == HostSystemConnectionState.disconnected){
                                hsInfo.isConnected = false;
                                dcInfo.hostSystemInfo.add(hsInfo);
                                continue;
                            }
                            hsInfo.datastoreInfo = new ArrayList<_Datastore>();
                            for(Datastore dsarray:hst.getDatastores())
                            {
                                if (dsarray.getSummary().isAccessible())
                                {
                                    _Datastore dsinfo = new _Datastore();
                                    dsinfo.name = dsarray.getName();
                                    hsInfo.datastoreInfo.add(dsinfo);
                                }
                            }    
                            dcInfo.hostSystemInfo.add(hsInfo);
                }
                        datastoreHierarchy.datacenterInfo.add(dcInfo);
                    }     
            }
            if(!SphereUtils.isVcenter(esxihostconnection)){
                datastoreHierarchy.isvcenter = 0;            
                Folder rootFolder = esxihostconnection.getRootFolder();   
                InventoryNavigator invObj = new InventoryNavigator(rootFolder);
                ManagedEntity[] hosts = invObj.searchManagedEntities("HostSystem");                
                datastoreHierarchy.datacenterInfo = new ArrayList<_Datacenter>();
                _Datacenter dcInfo = new _Datacenter();
                dcInfo.name = new String("");
                dcInfo.datastoreInfo = new ArrayList<_Datastore>();
                HostSystem hst = null;                
                for(ManagedEntity host:hosts) 
                {                    
                    hst = (HostSystem)host;                    
                    for(Datastore dsarray:hst.getDatastores()) 
                    {
                       if (dsarray.getSummary().isAccessible()) 
                       {
                           _Datastore dsinfo = new _Datastore();
                           dsinfo.name = dsarray.getName();
                           dcInfo.datastoreInfo.add(dsinfo);
                       }                       
                    }                    
                    // Added inside the host loop, so with several hosts the same dcInfo appears
                    // more than once.
                    datastoreHierarchy.datacenterInfo.add(dcInfo);                
                }
            }  
         }
       } catch (RemoteException e) {            
            vLogger.debug("getDataStores : Exception - {}", e);
       }              
        return datastoreHierarchy;        
    }
    
    /**
     * Retrieves the named properties of one object through this instance's property collector.
     * With no traversal spec, only that object is returned. If the call throws RemoteException it
     * returns null, and callers iterate the result without a null check.
     */
    public RetrieveResult getAllProperties(String object, String[] props, ManagedObjectReference vm_MOREF) {
        RetrieveResult retrieveResult = null;
        try {
            RetrieveOptions ro = new RetrieveOptions();
            // Allows up to 10 objects per batch; with a single object spec, the one object fits in
            // the first batch, so no continuation token is followed.
            ro.setMaxObjects(10);
            // Build a special spec for the retrieveProperties call
            PropertySpec propSpec = new PropertySpec();
            propSpec.setAll(false);
            propSpec.setType(object);
            // Only the listed paths are fetched, because setAll is false.
            propSpec.setPathSet(props);
            ObjectSpec objSpec = new ObjectSpec();
            objSpec.setObj(vm_MOREF);
            PropertyFilterSpec fSpec = new PropertyFilterSpec();
            fSpec.setObjectSet(new ObjectSpec[] {objSpec});
            fSpec.setPropSet(new PropertySpec[] {propSpec});          
            //Retrieve result
            retrieveResult = connection.getPropertyCollector().retrievePropertiesEx(new PropertyFilterSpec[] {fSpec}, ro);
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getAllProperties : Exception - {}", e);
        }
        return retrieveResult;
    }    
  
    /**
     * Finds the VM by instance UUID, lists its hard disks through SphereUtils, and returns an XML
     * document with a VM element holding one Disk element per disk. The default transformer output
     * keeps the XML declaration. It returns an empty string if the VM is not found or the document
     * cannot be built or serialized.
     */
    public static String GetVMDiskDetails(ServiceInstance esxihostconnection, String VMuuid){
        String vmano = "";
        ManagedEntity vmObj = SphereUtils.getVmByUUID(esxihostconnection, VMuuid);
        if (vmObj != null) {
            VirtualMachine virtualMachine = (VirtualMachine) vmObj;
            ArrayList<VmDiskListing> hdList = (ArrayList<VmDiskListing>) SphereUtils.getHarddiskListing(virtualMachine.getConfig().hardware.device, esxihostconnection.getServerConnection(), false);
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element vm = doc.createElement("VM");
                vm.setAttribute("Name", virtualMachine.getName());
                vm.setAttribute("Uuid", virtualMachine.getConfig().instanceUuid);
                doc.appendChild(vm);     
                for (VmDiskListing vmDiskListing : hdList){
                    Element disk = doc.createElement("Disk");
                    disk.setAttribute("Name", vmDiskListing.vmDiskName);
                    disk.setAttribute("Path", vmDiskListing.vmDiskPath);
                    disk.setAttribute("DeviceKey", String.valueOf(vmDiskListing.deviceKey));
                    disk.setAttribute("SnapshotDisk", vmDiskListing.vmSnapShotDisk);
                    disk.setAttribute("DataStoreName", vmDiskListing.dataStoreName);
                    disk.setAttribute("DiskUuid", vmDiskListing.vmDiskUUID);
                    disk.setAttribute("CapacityInKB", String.valueOf(vmDiskListing.CapacityInKB));
                    disk.setAttribute("IsThinProvisioned", Boolean.toString(vmDiskListing.isThinProvisioned));
                    vm.appendChild(disk);
                }
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                String output = writer.getBuffer().toString();
                vmano = output;
                System.out.println(output);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
               e.printStackTrace();
            }            
        }
        return vmano;
    }

    /**
     * Returns XML with the name and connection state of VMs, orphaned ones included. On a vCenter,
     * every host in every datacenter contributes, and hostname is only copied into the result. On
     * a standalone host, every VM in the inventory is listed.
     */
    public String getVMsInHost(ServiceInstance esxihostconnection, String hostname)
    {
        _VmsInHost vmsInHost = new _VmsInHost();        
        vmsInHost.hostName = hostname;        
        vmsInHost.isVcenter = false;        
        vmsInHost.vmNames = new ArrayList<_VMName>();        
        try {
            if(esxihostconnection!= null) 
            {                 
                if(SphereUtils.isVcenter(esxihostconnection)) 
                {                    
                    System.out.println("Getting DC : Given host is a Vcenter..");
                    ArrayList<ManagedEntity> dcList = SphereUtils.getEntityList(esxihostconnection, "Datacenter");
                    for (ManagedEntity me: dcList) {                
                        Datacenter dcObj = (Datacenter) me;
                        String currDCName = dcObj.getName();
                        if(currDCName != null ){                                              
                            ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(esxihostconnection,dcObj,"HostSystem");   
                            for(ManagedEntity host :hostList) {
                                HostSystem esxihost = (HostSystem) host;
                                if(esxihost.getName() != null ) {
                                    VirtualMachine[] vmobj = esxihost.getVms();                
                                    for(VirtualMachine vm:vmobj) 
                                    {
                                        if(vm != null && vm.getName() != null)                                          
                                        {
                                            _VMName name = new _VMName();
                                            name.name = vm.getName();
                                            name.vmState = vm.getRuntime().connectionState.name();
                                            vmsInHost.vmNames.add(name);
                                        }
                                    }                                                    
                                }                            
                            }                            
                        }                                          
                    }
                } 
                if(!SphereUtils.isVcenter(esxihostconnection)) 
                {                    
                    System.out.println("Getting DC : Given host is not a Vcenter..");
                    InventoryNavigator invObj = new InventoryNavigator(esxihostconnection.getRootFolder());
                    ManagedEntity[] virtualMachines = invObj.searchManagedEntities("VirtualMachine");                    
                    for(ManagedEntity vmEntity : virtualMachines) 
                    {
                        VirtualMachine vm1 = (VirtualMachine) vmEntity;
                        if(vm1 != null && vm1.getName() != null)                                          
                        {
                            _VMName name = new _VMName();
                            name.name = vm1.getName();
                            name.vmState = vm1.getRuntime().connectionState.name();
                            vmsInHost.vmNames.add(name); 
                        }
                    }                     
                }
               
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getDataStoresNetworks : Exception - {}", e);
        }                    
        return XmlUtils.ObjToXML(vmsInHost); 
    }
    
    /**
     * Performs the same unzip-and-read as getVMXProps but needs only the .vmx file and no disk
     * list. A path without "config" returns null without setting any error field; the other
     * failures set the error fields and return null.
     */
    public Map<String, String> GetVMXFileFromVMBackup(String vmPath, String guestPath)
    {
        String vmxFile = null;
        Map<String, String> vmxProps = null;        
        String configFile = "";
        String vmxPath = "";
        int index = vmPath.lastIndexOf("config");
        if (index != -1) {
            configFile = vmPath.substring(index);
            vmxPath = vmPath.substring(0, index);

            if (!FileUtils.isFilePresent(vmxPath)) {
                String msg = "No config file available in location : " + vmxPath + configFile;
                vLogger.debug(msg);
                errorMsg = msg;
                detailedErrorMsg = msg;
                errorCode = ErrorCodes.CONF_FILES_NOT_FOUND;
                return null;
            }
            Map<String, String> map = null;
            try {
                map = FileUtils.unzipFiles(vmxPath + configFile, guestPath, false);
            } catch (Exception e) {
                if (e.getMessage().contains(("not enough space"))) {
                    detailedErrorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
                            + vmxPath;
                    errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
                            + vmxPath;
                } else {
                    errorMsg = "Uncompress zip file failed :: " + e.getMessage();
                    detailedErrorMsg = "Uncompress zip file failed :: " + e.getMessage();
                }
                vLogger.debug("Uncompress zip file failed", e);
                errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
                return null;
            }
            if (map == null) {
                errorMsg = "Uncompress zip file failed";
                detailedErrorMsg = "Uncompress zip file failed";
                vLogger.debug("Uncompress zip file failed");
                errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
                return null;
            }
            for (Map.Entry<String, String> file : map.entrySet()) {
                if (file.getKey().endsWith(".vmx")) {
                    vmxFile = file.getValue();
                }
            }
            if (vmxFile != null) {
                vmxProps = FileUtils.readPropFileAsMap(vmxFile);
            } else {
                errorMsg = "Vmx file not found in backup zip";
                detailedErrorMsg = "Vmx file not found in backup zip";
                vLogger.debug("Vmx file not found in backup zip");
                errorCode = ErrorCodes.VMX_MISSING_IN_BKP;
                return null;
            }
        }
        return vmxProps;
    }
    
    /**
     * Returns the VMX firmware value without quotes, so firmware = "efi" gives efi, and a missing
     * key gives bios. On failure it returns an empty string and sets a generic message only if
     * none is already set.
     */
    public String GetVMFirmwareInfoFromVMX(String vmPath, String guestPath)
    {
    	String firmwareInfo = "";
    	String bios = "bios";
    	try 
    	{
    		Map<String, String> vmxProps = GetVMXFileFromVMBackup(vmPath, guestPath);
    		if (vmxProps == null) {
    			if (errorMsg == null || errorMsg.isEmpty()) {
    				errorMsg = "getting vmx properties failed";
    				detailedErrorMsg = "getting vmx properties failed";
    				errorCode = ErrorCodes.VM_MODULAR_ERROR;
    			}
    			return firmwareInfo;
    		}    		
    		String vmFirmware = RemoveQuotesFromVMXvalues(vmxProps.get("firmware"));
    		if (vmFirmware == null) {
    			vmFirmware = bios;
    		}    		
    		firmwareInfo = vmFirmware;
    	} catch (NullPointerException npe) {
    		String Msg = "Exception Occurred :" + npe.toString();
    		vLogger.debug(Msg, npe);
    	} catch (Exception e) {
    		vLogger.debug("Exception Occurred ", e);
    	}
    	return firmwareInfo;
    }
}
