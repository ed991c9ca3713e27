/*
 * Reads the device ID from dev.properties under the directory given by
 * PKIConstant.getJitModelAppPath().
 */
package cn.com.talvevo.android.ida.util.path;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import java.io.File;

public class PkiDevPath extends AbsDevPath {

	@Override
	public String getDevIDPath() {

		return PKIConstant.getJitModelAppPath()+File.separator+devfile;
	}

}
