/*
 * Reads the device ID from jit/dev.properties on external storage. getSDCardPath ends with a
 * separator, so the folder name can be appended directly.
 */
package cn.com.talvevo.android.ida.util.path;

import android.os.Environment;

import java.io.File;

public class JITDevPath extends AbsDevPath {

	@Override
	public String getDevIDPath() {
		return getSDCardPath()+"jit" + File.separator+devfile;
	}

	public String getSDCardPath(){
		return Environment.getExternalStorageDirectory() + File.separator;
	}
}
