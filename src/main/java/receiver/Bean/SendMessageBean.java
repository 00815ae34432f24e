/*
 * Mutable holder for the values of a send-message request, extending Bean; identifiers and message
 * text are kept as strings, while flags, sex and mode are ints. Setters store each value unchanged
 * with no checks, so any validation or conversion has to happen wherever the bean is filled or
 * read.
 */
package receiver.Bean;

public class SendMessageBean extends Bean {
	private String process;
	private String userId;
	private String userQ;
	private String toId;
	private String message;
	private String deviceChatId;
	private String serverChatId;
	private String albumID;
	private String movieID;
	private String reviewAlertID;
	/**
	 * This string field is separate from the int mode field below, so getGetMode and getMode
	 * return different values.
	 */
	private String getMode;
	/**
	 * These int fields read 0 when never set, so an unset flag looks the same as an explicit 0.
	 */
	private int isServiceExecute;
	private int forced;
	private int targetSex;
	private int mode;
	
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
	public String getToId() {
		return toId;
	}
	public void setToId(String toId) {
		this.toId = toId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Accessors spell ID while the fields spell Id, so JavaBeans introspection sees the properties
	 * deviceChatID and serverChatID.
	 */
	public String getDeviceChatID() {
		return deviceChatId;
	}
	public void setDeviceChatID(String deviceChatId) {
		this.deviceChatId = deviceChatId;
	}
	public String getServerChatID() {
		return serverChatId;
	}
	public void setServerChatID(String serverChatId) {
		this.serverChatId = serverChatId;
	}
	public int getForced() {
		return forced;
	}
	public void setForced(int forced) {
		this.forced = forced;
	}
	public String getGetMode() {
		return getMode;
	}
	public void setGetMode(String getMode) {
		this.getMode = getMode;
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
	public int getIsServiceExecute() {
		return isServiceExecute;
	}
	public void setIsServiceExecute(int isServiceExecute) {
		this.isServiceExecute = isServiceExecute;
	}
	public String getReviewAlertID() {
		return reviewAlertID;
	}
	public void setReviewAlertID(String reviewAlertID) {
		this.reviewAlertID = reviewAlertID;
	}
	public int getTargetSex() {
		return targetSex;
	}
	public void setTargetSex(int targetSex) {
		this.targetSex = targetSex;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
}
