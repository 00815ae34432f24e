package receiver.Bean;

/**
 * The auth request; it carries the user id only.
 */
public class ConnectReceiverBean {
	private String process;
	private String userId;
	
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
}
