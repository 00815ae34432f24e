package receiver.Bean;

/**
 * Only the two top-level keys every frame is dispatched on; the rest of the frame is ignored.
 */
public class ProcessBean {
	private String process;
	/**
	 * "NG" marks an error; any other value, or none, counts as success.
	 */
	private String result;
	
	public String getProcess() {
		return process;
	}
	public void setProcess(String process) {
		this.process = process;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
