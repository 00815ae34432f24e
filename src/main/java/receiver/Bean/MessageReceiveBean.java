package receiver.Bean;

import java.util.List;

/**
 * Body of getMessageResult and sendMessageResult, and of the push payloads. messages reads as
 * null when the key is missing.
 */
public class MessageReceiveBean {
	private List<MessageBean> messages;
	private String errCode;
	
	public List<MessageBean> getMessages() {
		return messages;
	}
	public void setMessages(List<MessageBean> messages) {
		this.messages = messages;
	}
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
}
