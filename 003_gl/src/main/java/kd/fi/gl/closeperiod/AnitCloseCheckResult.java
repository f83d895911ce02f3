package kd.fi.gl.closeperiod;

/**
 * 总账账簿反结账检查结果: whether the anti-close check passed, with the message shown when it did not.
 */
public class AnitCloseCheckResult {
	private boolean success;
	private String resultMessage;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
}
