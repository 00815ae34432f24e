package receiver.Bean;

/**
 * Reply to viewChatImage and viewChatMovie, and also the deleteThumbnail request sent back.
 */
public class ViewChatImageResultBean {
	private String process;
	private String userId;
	private String userQ;
	private String errCode;
	private String deviceChatId;
	private String messageId;
	private String reviewAlertID;
	private String filePath;
	private String serverFilePath;
	private boolean isThumbnailExisted;
	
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
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public String getDeviceChatId() {
		return deviceChatId;
	}
	public void setDeviceChatId(String deviceChatId) {
		this.deviceChatId = deviceChatId;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getReviewAlertID() {
		return reviewAlertID;
	}
	public void setReviewAlertID(String reviewAlertID) {
		this.reviewAlertID = reviewAlertID;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getServerFilePath() {
		return serverFilePath;
	}
	public void setServerFilePath(String serverFilePath) {
		this.serverFilePath = serverFilePath;
	}
	/**
	 * The getter name is not a JSON property, so this value is only read from the
	 * "isThumbnailExisted" key through setIsThumbnailExisted, and is never written out.
	 */
	public boolean getisThumbnailExisted() {
		return isThumbnailExisted;
	}
	public void setIsThumbnailExisted(boolean isThumbnailExisted) {
		this.isThumbnailExisted = isThumbnailExisted;
	}
}
