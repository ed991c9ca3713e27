/*
 * Writes the device ID to dev.properties under PKIConstant.getJitModelAppPath(), the file that
 * PkiDevPath reads back.
 */
package cn.com.talvevo.android.ida.util.path;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import java.io.File;

public class WritePkiDevPath extends WriteAbsDevPath {

	public WritePkiDevPath(String deviceID) {
		this.deviceID = deviceID;
	}

	@Override
	public boolean write() {

		return write(PKIConstant.getJitModelAppPath()+File.separator+devfile);
	}

}
