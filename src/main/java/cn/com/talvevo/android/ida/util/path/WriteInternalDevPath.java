/*
 * Writes the device ID to dev.properties under PKIConstant.getDevidPath(), the file that
 * InternalDevPath and DefDevPath read back.
 */
package cn.com.talvevo.android.ida.util.path;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import java.io.File;

public class WriteInternalDevPath extends WriteAbsDevPath {

	public WriteInternalDevPath(String deviceID) {
		this.deviceID = deviceID;
	}

	@Override
	public boolean write() {

		return write(PKIConstant.getDevidPath()+File.separator+devfile);
	}

}
