/*
 * Mutable holder of seven string request values, among them user, target, album and movie
 * identifiers and a mode, each read and written through getters and setters that store values
 * unchanged with no checks.
 */
package receiver.Bean;

public class GetOperatorThumbnailBean {
	/**
	 * Every field stays null until set, and identifiers are strings here, unlike the int IDs of
	 * CheckUnsendMessageBean, so this class does no numeric checking or conversion.
	 */
	private String process;
	private String userId;
	private String userQ;
	private String toId;
	private String albumID;
	private String movieID;
	private String mode;
	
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
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
}
