package receiver.Bean;

/**
 * Keep-alive frame. Nobody sets a value, so the bean carries its own process name.
 */
public class HeartbeatBean {
	private String process = "heartbeat";
	
	public String getProcess() {
		return process;
	}
}
