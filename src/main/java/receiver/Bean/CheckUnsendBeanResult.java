package receiver.Bean;

import java.util.List;

/**
 * The checkUnSendResult reply. inComplatedID lists device chat ids the server has not received;
 * complatedList the rows it has, with their server ids. Either reads as null when missing.
 */
public class CheckUnsendBeanResult {
	private int[] inComplatedID;
	private List<CheckUnsendMessageBean> complatedList;
	
	public int[] getInComplatedID() {
		return inComplatedID;
	}
	public void setInComplatedID(int[] inComplatedID) {
		this.inComplatedID = inComplatedID;
	}
	public List<CheckUnsendMessageBean> getComplatedList() {
		return complatedList;
	}
	public void setComplatedList(List<CheckUnsendMessageBean> complatedList) {
		this.complatedList = complatedList;
	}
}
