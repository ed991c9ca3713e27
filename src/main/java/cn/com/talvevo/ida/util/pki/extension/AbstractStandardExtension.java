package cn.com.talvevo.ida.util.pki.extension;

/**
 * Base of the standard X.509 extensions: the extension's OID and its critical flag.
 */
public abstract class AbstractStandardExtension {
	protected String OID = null;
	protected boolean critical = false;
}
