/*
 * Base for readers that look up a stored device ID in a properties file whose path each subclass
 * supplies. getDevIDPath(chain) returns the ID found there. When the file is missing, fails to
 * load or lacks the key, it passes control to the chain's next reader.
 */
package cn.com.talvevo.android.ida.util.path;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevPropertiesUtil;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public abstract class AbsDevPath implements IDevPath {
	protected  String devfile = "dev.properties";
	@Override
	public String getDevIDPath(IDevPathChain chain) {
		String defID = getDevID(getDevIDPath());
		if(!TextUtils.isEmpty(defID)){
			return defID;
		}else{
			return chain.getDevIDPath();
		}
	}


	/**
	 * Returns "" when the file is absent or loading throws. Otherwise it returns the value under
	 * DevPropertiesUtil.KEY, which is null when the key is absent; both cases count as empty for
	 * the caller.
	 */
	private String getDevID(final String path){
		BufferedInputStream bis = null;
		String returnDevID = "";
		try {
			File f = new File(path);
			if(!f.exists()){
				return returnDevID ;
			}
			bis = new BufferedInputStream(new FileInputStream(path));
			Properties properties = new Properties();
			properties.load(bis);
			MLog.e("mctklog_Dev", Hex.encodeToString(path.getBytes()));
			return properties.getProperty(DevPropertiesUtil.KEY);

		} catch (Throwable e) {
			MLog.e("mctklog", "getDevID", e);
		}finally{
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnDevID ;
	}


}
