package receiver.Bean;

import java.util.ArrayList;

/**
 * Used both ways: the checkDeleteMessage and deleteMessageSend requests, and their results.
 * dataList holds server chat ids and reads as null until set.
 */
public class DeleteMessageSendBean {
	private String process;
	private String userId;
	private String userQ;
	private ArrayList<Integer> dataList;
	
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
	public ArrayList<Integer> getDataList() {
		return dataList;
	}
	public void setDataList(ArrayList<Integer> dataList) {
		this.dataList = dataList;
	}
}
