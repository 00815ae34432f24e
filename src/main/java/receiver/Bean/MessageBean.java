/*
 * Holds the eighteen String properties of one message. Each has a plain getter and setter that
 * store and return the value unchanged. Nothing here parses, trims or checks a value, so a caller
 * comparing or converting IDs must handle null and non-numeric text itself. For example, a missing
 * albumID reads as null, not "0".
 */
package receiver.Bean;

/**
 * One message of a MessageReceiveBean. Every field, IDs included, is a String kept as given;
 * numbers in the JSON arrive as their text, and missing keys read as null.
 */
public class MessageBean {
	private String sendUserId;
	private String sendUserName;
	private String messageId;
	private String messageBody;
	/**
	 * Kept as the sender's text with no date parsing, so any format check belongs to the caller.
	 */
	private String sendTime;
	private String toID;
	private String albumID;
	/**
	 * albumID and movieID are two separate values here; neither is derived from the other or from
	 * filePath.
	 */
	private String movieID;
	private String filePath;
	private String videoCall;
	private String douhouID;
	private String supportID;
	private String supportNo;
	private String token;
	/**
	 * A String here, while CheckUnsendBeanResult reports device chat ids as int, so matching the
	 * two needs a conversion by the caller.
	 */
	private String deviceChatId;
	/**
	 * mode stays text, as it does in GetOperatorThumbnailResultBean, where parsing is likewise
	 * left to the caller.
	 */
	private String mode;
	private String targetUserId;
	/**
	 * ViewChatImageResultBean also carries reviewAlertID, alongside the same messageId and
	 * deviceChatId pair.
	 */
	private String reviewAlertID;
	
	public String getSendUserId() {
		return sendUserId;
	}
	public void setSendUserId(String sendUserId) {
		this.sendUserId = sendUserId;
	}
	public String getSendUserName() {
		return sendUserName;
	}
	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public String getToID() {
		return toID;
	}
	public void setToID(String toID) {
		this.toID = toID;
	}
	public String getAlbumID() {
		return albumID;
	}
	public void setAlbumID(String albumID) {
		this.albumID = albumID;
	}
	public String getMovieID() {
		return movieID;
	}
	public void setMovieID(String movieID) {
		this.movieID = movieID;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	/**
	 * "true" marks a call notice, which is not stored as a chat row.
	 */
	public String getVideoCall() {
		return videoCall;
	}
	public void setVideoCall(String videoCall) {
		this.videoCall = videoCall;
	}
	public String getDouhouID() {
		return douhouID;
	}
	public void setDouhouID(String douhouID) {
		this.douhouID = douhouID;
	}
	public String getSupportID() {
		return supportID;
	}
	public void setSupportID(String supportID) {
		this.supportID = supportID;
	}
	public String getSupportNo() {
		return supportNo;
	}
	public void setSupportNo(String supportNo) {
		this.supportNo = supportNo;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getDeviceChatId() {
		return deviceChatId;
	}
	public void setDeviceChatId(String deviceChatId) {
		// The setter takes any text, empty included. Nothing ties this value to messageId, so the
		// two can disagree.
		this.deviceChatId = deviceChatId;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getTargetUserId() {
		return targetUserId;
	}
	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}
	public String getReviewAlertID() {
		return reviewAlertID;
	}
	public void setReviewAlertID(String reviewAlertID) {
		this.reviewAlertID = reviewAlertID;
	}
}
