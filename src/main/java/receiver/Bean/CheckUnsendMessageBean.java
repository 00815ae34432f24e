/*
 * Mutable holder for one chat message record: integer user, chat, album and movie identifiers plus
 * message text and send time as strings, read and written through plain getters and setters that
 * store values unchanged with no validation.
 */
package receiver.Bean;

public class CheckUnsendMessageBean {
	/**
	 * Int fields stay 0 and string fields null until their setters run, so a zero ID cannot be
	 * told apart from one never set.
	 */
	private int TargetUserID;
	private int ServerChatID;
	private int DeviceChatID;
	private String Msg;
	private int AlbumID;
	private int MovieID;
	private String SendTime;
	public int getTargetUserID() {
		return TargetUserID;
	}
	public void setTargetUserID(int targetUserID) {
		TargetUserID = targetUserID;
	}
	public int getServerChatID() {
		return ServerChatID;
	}
	public void setServerChatID(int serverChatID) {
		ServerChatID = serverChatID;
	}
	public int getDeviceChatID() {
		return DeviceChatID;
	}
	public void setDeviceChatID(int deviceChatID) {
		DeviceChatID = deviceChatID;
	}
	public String getMsg() {
		return Msg;
	}
	public void setMsg(String msg) {
		Msg = msg;
	}
	public int getAlbumID() {
		return AlbumID;
	}
	public void setAlbumID(int albumID) {
		AlbumID = albumID;
	}
	public int getMovieID() {
		return MovieID;
	}
	public void setMovieID(int movieID) {
		MovieID = movieID;
	}
	public String getSendTime() {
		return SendTime;
	}
	public void setSendTime(String sendTime) {
		SendTime = sendTime;
	}
}
