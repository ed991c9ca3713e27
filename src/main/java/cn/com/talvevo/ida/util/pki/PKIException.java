package cn.com.talvevo.ida.util.pki;

/**
 * Error of the PKI library: an error code (see PKI23ExceptionMessage) and a description.
 */
public class PKIException extends Exception {
	private static final long serialVersionUID = 1L;

	private String errCode = null;
	private String errDesc = null;

	/**
	 * The code stands for the description too, so getErrDesc answers it.
	 */
	public PKIException(String code) {
		super(code);
		this.errCode = code;
		this.errDesc = code;
	}

	public PKIException(String code, String desc) {
		super(code + ": " + desc);
		this.errCode = code;
		this.errDesc = desc;
	}

	/**
	 * The description is the cause's message.
	 */
	public PKIException(String code, Throwable cause) {
		super(code + ": " + cause, cause);
		this.errCode = code;
		this.errDesc = String.valueOf(cause.getMessage());
	}

	public String getErrDesc() {
		return this.errDesc;
	}
}
