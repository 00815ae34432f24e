/*
 * Stores the acknowledgement values as given. Each setter keeps the reference it is handed, and
 * each getter returns that same reference. The four id lists are therefore shared with the caller,
 * and later edits to them change what this bean holds.
 */
package receiver.Bean;

import java.util.List;

/**
 * Acknowledgement of one getMessageResult. Unset values, viewTargetId included, are sent as null.
 */
public class MessageSuccessBean {
	private String process;
	private String userId;
	private String userQ;
	/**
	 * The four lists are independent of one another. An empty list and a null one are different
	 * values, and this bean never turns one into the other.
	 */
	private List<String> messageIds;
	private List<String> senderMessageIds;
	private List<String> campaignMessageIds;
	private List<String> supportIds;
	/**
	 * A single value rather than a list, unlike the four id lists above.
	 */
	private String deviceChatId;
	private String viewTargetId;
	
	public String getProcess() {
		return process;
	}
	public void setProcess(String process) {
		this.process = process;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserQ() {
		return userQ;
	}
	public void setUserQ(String userQ) {
		this.userQ = userQ;
	}
	public List<String> getMessageIds() {
		return messageIds;
	}
	public void setMessageIds(List<String> messageIds) {
		this.messageIds = messageIds;
	}
	public List<String> getSenderMessageIds() {
		return senderMessageIds;
	}
	public void setSenderMessageIds(List<String> senderMessageIds) {
		this.senderMessageIds = senderMessageIds;
	}
	public List<String> getCampaignMessageIds() {
		return campaignMessageIds;
	}
	public void setCampaignMessageIds(List<String> campaignMessageIds) {
		this.campaignMessageIds = campaignMessageIds;
	}
	public List<String> getSupportIds() {
		return supportIds;
	}
	public void setSupportIds(List<String> supportIds) {
		this.supportIds = supportIds;
	}
	public String getDeviceChatId() {
		return deviceChatId;
	}
	public void setDeviceChatId(String deviceChatId) {
		this.deviceChatId = deviceChatId;
	}
	public String getViewTargetId() {
		return viewTargetId;
	}
	public void setViewTargetId(String viewTargetId) {
		this.viewTargetId = viewTargetId;
	}
}
