/*
 * Base for writers that store deviceID under DevPropertiesUtil.KEY in a properties file whose path
 * each subclass supplies through write(). write(chain) hands control to the next writer only when
 * this one fails, so the first location that succeeds ends the chain. After the properties are
 * stored, a masked hex form of the ID is also written to jitmodel.md in the SDK external directory
 * when that path is set.
 */
package cn.com.talvevo.android.ida.util.path;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.util.DevPropertiesUtil;
import cn.com.talvevo.android.ida.util.pki.util.MaskUtil;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public abstract class WriteAbsDevPath implements IDevWritePath {
	protected  String devfile = "dev.properties";
	/**
	 * Starts empty; each subclass constructor sets it before any write.
	 */
	protected String deviceID = "";

	@Override
	public void write(IDevPathChain filterChain) {
		if(!write()){
			// fall through to the next writer in the chain
			filterChain.writeIDPATH();
		}

	}


	/**
	 * Creates missing parent directories and the file, then overwrites it with a single key. Any
	 * exception here yields false. Errors inside the mask-file write are caught there and leave
	 * the result true.
	 */
	protected boolean write(final String path){
		FileOutputStream fos = null;
		try {
			MLog.e("mctk_log_setDevID", Hex.encodeToString(path.getBytes()));
			File f = new File(path);
			File pfile = f.getParentFile();
			if (!pfile.exists()) {
				pfile.mkdirs();
			}
			if (!f.exists()) {
				f.createNewFile();
				MLog.e("mctklog", "touch suc.");
			}
			Properties properties = new Properties();
			fos = new FileOutputStream(f);
			properties.setProperty(DevPropertiesUtil.KEY, deviceID);
			properties.store(fos, null);
			MLog.e("mctklog", deviceID+",imp success.");
			writeExternalMaskFile(MaskUtil.hexMask(deviceID.getBytes()));
		} catch (Throwable e) {
			MLog.e("mctklog", "setDevID", e);
			return false;
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Only logs when the external path is empty. Otherwise it replaces jitmodel.md with the bytes
	 * of the given string, logging and swallowing any error.
	 */
	private void writeExternalMaskFile(String secureID){
		if(!TextUtils.isEmpty(PKIConstant.getSdkexternalPath())){
			FileOutputStream fos = null;
			try {
				String path = PKIConstant.getSdkexternalPath()+File.separator+"jitmodel.md";
				File f= new File(path);
				fos = new FileOutputStream(f);
				fos.write(secureID.getBytes());
				fos.flush();
			} catch (Throwable e) {
				MLog.e("mctklog", "setProperty", e);
			} finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			MLog.e("mctklog", "MaskFile is null");
		}
	}

}
