/*
 * Carries a plain four-property request. Each getter returns exactly what its setter stored, with
 * no checks or copies, and any property left unset reads as null.
 */
package receiver.Bean;

import java.util.List;

/**
 * The checkUnsend request: the local rows still waiting for a server result.
 */
public class CheckUnsendBean {
	private String process;
	private String userId;
	private String userQ;
	/**
	 * The list is kept by reference, so later changes the caller makes to it show in this bean.
	 */
	private List<CheckUnsendMessageBean> dataList;
	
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
	public List<CheckUnsendMessageBean> getDataList() {
		return dataList;
	}
	public void setDataList(List<CheckUnsendMessageBean> dataList) {
		this.dataList = dataList;
	}
}
