/*
 * Holds one virtual machine's details for XStream to write as a VirtualMachine element. Scalar
 * values go out as attributes, and the hardware and disk lists become repeated child elements with
 * no wrapper; setException attaches an Error element when something fails.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("VirtualMachine")
class _VirtualMachine {
	@XStreamAsAttribute
	public String uuid;// uuId Of VM
	@XStreamAsAttribute
	public String version;// Version Of VM
	@XStreamAsAttribute
	public String ram;// Memory Of VM
	@XStreamAsAttribute
	public String network;// Networks Of VM
	@XStreamAsAttribute
	public String noOfCpus;// No.Of Cpus of VM
	@XStreamAsAttribute
	public String coresPerSocket;
	@XStreamAsAttribute
	public String vmName = "";// VMname 
	@XStreamAsAttribute
	public String powerState;
	@XStreamAsAttribute
	public boolean isCompatible = true;
	@XStreamAsAttribute
	public boolean isVMPresent;
	@XStreamImplicit
	public ArrayList<_Hardware> hwInfo;// Hardware Info List
	@XStreamImplicit
	public ArrayList<_HardDisk> hdInfo;// Hard disk Info List
	@XStreamAlias("Error")
	protected _Vexception vException;

	/**
	 * vmName keeps its empty default and isCompatible stays true, and powerState starts empty
	 * rather than null, so it is still written as an attribute even if never set.
	 */
	public _VirtualMachine() {
		// initialise
		uuid = null;
		version = null;
		ram = null;
		network = null;
		noOfCpus = null;
		coresPerSocket = null;
		hwInfo = null;
		hdInfo = null;
		vException = null;
		powerState = "";
		isVMPresent = false;
	}

	/**
	 * Each call replaces any earlier error, storing only the message and the numeric code from
	 * errorCodes, with no detail text.
	 */
	public void setException(String message, ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.statusCode = errorCodes.getErrorCode();
	}
}
