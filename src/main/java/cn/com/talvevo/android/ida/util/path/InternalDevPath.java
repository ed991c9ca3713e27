/*
 * Reads the device ID from dev.properties under PKIConstant.getDevidPath(), the same file
 * DefDevPath reads.
 */
package cn.com.talvevo.android.ida.util.path;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import java.io.File;

public class InternalDevPath extends AbsDevPath {
	@Override
	public String getDevIDPath() {
		return PKIConstant.getDevidPath()+File.separator+devfile;
	}

}
