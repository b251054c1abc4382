/*
 * XStream-mapped response returned by FileRestoreToSource.Run. Each annotated scalar field becomes
 * an attribute of a FlrToSourceRestore element, and vException becomes a nested Exception element.
 * The constructor presets a Failed status and a bytesWritten of -1.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Map;

@XStreamAlias("FlrToSourceRestore")
class FlrToSourceRestore{
	@XStreamAsAttribute
	protected String status;
	@XStreamAsAttribute
	protected String errorMessage;
	@XStreamAsAttribute
	protected String vmTempFolder = null;
	@XStreamAsAttribute
	protected String restoreFilePath;
	@XStreamAsAttribute
	protected String guestMachineIp;
	@XStreamAsAttribute
	protected String timeStampForTempFile;
	@XStreamAsAttribute
	protected int bytesWritten;
	@XStreamAsAttribute
	protected int errorCode;
	@XStreamAsAttribute
	protected int processType;
	@XStreamAsAttribute
	protected Map<String,String> volumeSerialDetails;
	@XStreamAlias("Exception")
	protected _Vexception vException;
	
	
	public FlrToSourceRestore()
	{
		this.status = "Failed";
		errorMessage = null;
		volumeSerialDetails = null;
		restoreFilePath = "";
		// -1 marks that no helper result has arrived yet, and RestoreDataToSource retries while it
		// holds.
		bytesWritten = -1;
		guestMachineIp = null;
		timeStampForTempFile = null;
	}
	
	/**
	 * Records the error only; status is left as it was.
	 */
	public void SetException(String errorMessage,String detailedErrorMsg,ErrorCodes errorCode)
	{
		this.vException = new _Vexception();
		this.vException.message = errorMessage;
		this.vException.detailedmsg = detailedErrorMsg;
		this.vException.statusCode = errorCode.getErrorCode();
	}
}
