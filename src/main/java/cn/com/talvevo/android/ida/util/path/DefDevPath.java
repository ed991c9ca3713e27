/*
 * Reads the device ID from dev.properties under the directory given by PKIConstant.getDevidPath().
 */
package cn.com.talvevo.android.ida.util.path;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import java.io.File;

public class DefDevPath extends AbsDevPath {

	@Override
	public String getDevIDPath() {

		return PKIConstant.getDevidPath()+File.separator+devfile;
	}

}
