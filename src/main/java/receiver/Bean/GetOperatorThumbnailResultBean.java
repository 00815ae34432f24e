package receiver.Bean;

/**
 * Reply to getOperatorThumbnail. Every field is a String kept as given; the IDs and mode are
 * parsed by the caller.
 */
public class GetOperatorThumbnailResultBean {
	private String errCode;
	private String filePath;
	private String targetUserID;
	private String albumID;
	private String movieID;
	private String mode;
	
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getTargetUserID() {
		return targetUserID;
	}
	public void setTargetUserID(String targetUserID) {
		this.targetUserID = targetUserID;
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
