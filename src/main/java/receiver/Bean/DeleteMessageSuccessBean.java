/*
 * Holds the four String values of the acknowledgement exactly as set, with no checks. Any value
 * left unset reads as null.
 */
package receiver.Bean;

/**
 * Acknowledgement of deleted messages. serverChatId is one id, or several joined with commas.
 */
public class DeleteMessageSuccessBean {
	private String process;
	private String userId;
	private String userQ;
	/**
	 * One String rather than a list, so a caller sending several ids must join them itself. For
	 * example, 12, 15 and 20 become "12,15,20".
	 */
	private String serverChatId;
	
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
	public String getServerChatId() {
		return serverChatId;
	}
	public void setServerChatId(String serverChatId) {
		this.serverChatId = serverChatId;
	}
}
