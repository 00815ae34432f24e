package receiver.Bean;

/**
 * A deletion pushed by the server. The id stays a String, as it is used as a query argument.
 */
public class DeleteMessageBean {
	private String serverChatId;
	
	public String getServerChatId() {
		return serverChatId;
	}
	public void setServerChatId(String serverChatId) {
		this.serverChatId = serverChatId;
	}
}
