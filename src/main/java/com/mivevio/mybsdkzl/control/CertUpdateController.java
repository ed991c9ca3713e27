/*
 * Renews an existing certificate on the CA back end. updateCert first fetches the key algorithm
 * and builds a p10 request for the subject, then posts it with the old serial to obtain new
 * certificate material. It imports that material and calls back so the server confirms, after
 * which the old certificate is deleted and the local record is updated with both serials. Steps
 * share state through instance fields (oldCertSn, secretType, p10, the new certSn and the
 * encrypted-key values), so they must run in this order on one instance. checkUpdateAllowed is a
 * separate query whose result code comes straight from the server.
 */
package com.mivevio.mybsdkzl.control;

import android.util.Log;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 证书更新控制器
 */
public class CertUpdateController {
	private String logTag = "ApplyUpdateCert";
	/**
	 * Last failure text. fetchUpdatedCert and callbackCertUpdate report failure only through a
	 * false return and this field.
	 */
	private String errorMessage;
	
	//从后台获取的属性
	String secretType;		// 密钥算法
	/**
	 * secretType, declared above, is set by fetchSecretType and read by updateCert. p7b and the
	 * following encrypted-key fields come from the updateMobileCert response and go unchanged to
	 * importCertWithP7b.
	 */
	String p7b;				// p7b
	String doubleP7b;		// 双证书 p7b
	String doubleEncryptedPrivateKey;		// 加密私钥
	String doubleEncryptedSessionKey;		// 加密会话密钥
	String sessionKeyAlg;	// 会话密钥算法
	/**
	 * Serial of the certificate being replaced, set at the start of updateCert. It is sent with
	 * both the update and the callback request, and is deleted once the callback succeeds.
	 */
	String oldCertSn;		// 旧证书sn
	/**
	 * Serial of the new certificate, taken from the update response.
	 */
	String certSn;			// 证书sn
	String p10;				// p10
	
	//RPC接口名称
	String allowUpdateUrl = "getAllowUpdate";		//判断是否允许更新rpc接口
	/**
	 * Endpoint names only until initUrls prefixes them with MYBConfig.caPath in the constructor.
	 */
	String updateMobileCertUrl = "updateMobileCert";		//更新证书rpc接口
	String certAlgUrl = "getCertAlg";		//获取证书密钥类型rpc接口
	String certCallBackUrl = "getCertCallBack";		//更新回调证书rpc接口
	boolean certImported = false;
	
	/**
	 * URLs are fixed at construction from the caPath current at that moment.
	 */
	public CertUpdateController() {
		initUrls();
	}
	
	/**
	 * 从CA服务后台获取证书密钥算法
	 * @param projectId
	 */
	public Result fetchSecretType(String projectId) {
		// On success the algorithm string is both stored in secretType and returned as the result
		// value with code "0". updateCert depends on the stored copy.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("projectId", projectId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(certAlgUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				return new Result("1", ErrorMessages.keyTypeFetchFailed);
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			if (resultJson.getString("flag").equals("0")) {
				secretType = resultJson.getString("secretType");
				// A present but empty secretType is rejected with the same message as an empty
				// body.
				if (secretType == null || "".equals(secretType)) {
					return new Result("1", ErrorMessages.keyTypeFetchFailed);
				}
				Log.i(logTag, "获取证书密钥类型成功");
			} else {
				Log.i(logTag, resultJson.getString("message"));
				return new Result("1", resultJson.getString("message"));
			}
		} catch (HttpException e) {
			errorMessage = logTag + "getCertAlg" + ErrorMessages.httpErrorMessage + e.getMessage();
			return new Result("1", errorMessage);
		} catch (IOException e) {
			errorMessage = logTag + "getCertAlg " + ErrorMessages.ioErrorMessage + e.getMessage();
			return new Result("1", errorMessage);
		} catch (JSONException e) {
			errorMessage = logTag + "getCertAlg" + ErrorMessages.jsonErrorMessage + e.getMessage();
			Log.e(logTag, errorMessage, e);
			return new Result("1", errorMessage);
		}
		return new Result("0", secretType);
	}
	
	/**
	 * 判断是否允许更新
	 * @param certSn
	 * @param projectId
	 */
	public Result checkUpdateAllowed(String certSn, String projectId) {
		try {

			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", certSn);
			params.put("projectId", projectId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(allowUpdateUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				return new Result("1", "判断是否更新返回信息为空");
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			// The server flag becomes the result code unchanged. A missing flag or message throws
			// JSONException and yields "1".
			return new Result(resultJson.getString("flag"), resultJson.getString("message"));
		} catch (HttpException e) {
			errorMessage = ErrorMessages.httpErrorMessage + e.getMessage();
			return new Result("1", errorMessage);
		} catch (IOException e) {
			errorMessage = ErrorMessages.ioErrorMessage + e.getMessage();
			return new Result("1", errorMessage);
		} catch (JSONException e) {
			errorMessage = ErrorMessages.jsonErrorMessage + e.getMessage();
			return new Result("1", errorMessage);
		}
	}
	
	/**
	 * 证书更新
	 * @param certSn
	 * @param certSubject
	 * @param projectId
	 */
	public Result updateCert(String certSn, String certSubject, String projectId) {
		// Must be set first, because fetchUpdatedCert and callbackCertUpdate read the old serial
		// from this field, not from a parameter.
		this.oldCertSn = certSn;
		List<CertInfo> certInfoList = new ArrayList<CertInfo>();
		errorMessage = "";
		try {
			// Fills the secretType field read just below. On failure the fetch's own message is
			// passed on.
			Result certAlg = fetchSecretType(projectId);
			if ("1".equals(certAlg.getResultCode())) {
				return new Result("1", certAlg.getResultValue());
			}

			int keyLength = 0;
			String keyType = "SM2";
			// Same parsing as in the apply flow: "RSA--2048" gives RSA with length 2048, and
			// anything without RSA gives SM2 with length 0. An RSA value in another form throws
			// NumberFormatException, which is not caught here.
			if (secretType.indexOf("RSA") != -1) {
				keyLength = Integer.parseInt(secretType.replace("RSA--", ""));
				keyType = "RSA";
			}

			//根据用户名和PIN码信息,生成证书申请请求(p10)
			this.requestP10(certSubject, MYBConfig.certPwd, keyLength, keyType);

			// requestP10 logs and swallows its exception, leaving only a null or empty p10 to show
			// the failure.
			if (p10 == null || "".equals(p10)) {
				errorMessage = ErrorMessages.certRequestFailed;
				return new Result("1", errorMessage);
			}
			
			//获取最新证书
			boolean result = fetchUpdatedCert(projectId, certSubject);
			if (!result) {
				return new Result("1", errorMessage);
			}

			//更新密钥库,导入最新证书
			certImported = MYBConfig.certSupport.importCertWithP7b(MYBConfig.certPwd, keyType, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, doubleEncryptedSessionKey);

			// The import uses the fields fetchUpdatedCert just filled, so it must follow a
			// successful fetch.
			if (!certImported) {
				errorMessage = ErrorMessages.certImportFailed;
				return new Result("1", errorMessage);
			}

			//证书申请回调
			result = callbackCertUpdate(this.certSn, projectId);

			// On a failed callback the newly imported certificate is deleted by its new serial.
			// The old one is kept, because callbackCertUpdate deletes it only on success.
			if (!result) {
				MYBConfig.deleteCert(this.certSn);
				return new Result("1", errorMessage);
			}

			//证书申请成功后,更新本地证书信息列表
			MYBConfig.updateDBCertInfo(this.certSn, oldCertSn);
			// After updateDBCertInfo is given the new and old serials, the list is read back under
			// the new serial.
			certInfoList = MYBConfig.getCertInfo(this.certSn).getCertInfoList();
		} catch (PNXCertException e) {
			// Unlike applyCert, this handler does not return. The description is appended to
			// errorMessage, and the check below returns failure as long as that description is not
			// empty.
			Log.i(logTag, e.getErrorDesc());
			errorMessage += e.getErrorDesc();
		}
		if (errorMessage != null && !"".equals(errorMessage)) {
			return new Result("1", errorMessage);
		} else {
			return new Result("0", "证书更新成功", certInfoList, certSubject);
		}
	}
	
	/**
	 * 设置RPC接口访问地址
	 */
	public void initUrls() {
		// Each call prefixes again, so a second call after the constructor would put caPath in
		// front twice.
		allowUpdateUrl = MYBConfig.caPath + allowUpdateUrl;
		updateMobileCertUrl = MYBConfig.caPath + updateMobileCertUrl;
		certAlgUrl = MYBConfig.caPath + certAlgUrl;
		certCallBackUrl = MYBConfig.caPath + certCallBackUrl;
	}
	
	/**
	 * 生成证书申请请求(p10)
	 * @param certSubject
	 * @param pin
	 * @param keyLen
	 * @param keyType
	 */
	public void requestP10(String certSubject, String pin, int keyLen, String keyType) {
		// The generated request is left in p10 for fetchUpdatedCert.
		try {
			// A PNXCertException is logged but not rethrown. p10 is then cleared, so the caller
			// does not send an earlier request.
			p10 = MYBConfig.certSupport.requestP10WitchCredential(certSubject, pin, keyLen, keyType);
		} catch (PNXCertException e) {
			Log.i(logTag, "证书申请失败");
			p10 = null;
		}
	}
	
	/**
	 * 根据旧证书sn获取新证书,p7b
	 * @param projectId
	 * @param certSubject
	 */
	public boolean fetchUpdatedCert(String projectId, String certSubject) {
		// Sends the old serial, the subject, the new p10 and the device number. On flag "0" it
		// stores the new serial and five pieces of certificate material in fields and returns
		// true.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", this.oldCertSn);
			params.put("certSubject", certSubject);
			params.put("p10", p10);
			params.put("deviceNum", MYBConfig.deviceNum);
			params.put("projectId", projectId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(updateMobileCertUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				errorMessage = ErrorMessages.p7bFetchFailed;
				Log.i(logTag, errorMessage);
				return false;
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			if (resultJson.getString("flag").equals("0")) {
				// All six keys are required. A missing later one ends the call with false, while
				// earlier fields keep the values just set.
				certSn = resultJson.getString("certSn");
				p7b = resultJson.getString("p7b");
				doubleP7b = resultJson.getString("doubleP7b");
				doubleEncryptedSessionKey = resultJson.getString("doubleEncryptedSessionKey");
				doubleEncryptedPrivateKey = resultJson.getString("doubleEncryptedPrivateKey");
				sessionKeyAlg = resultJson.getString("sessionKeyAlg");

				return true;
			} else {
				errorMessage = resultJson.getString("message");
				Log.i(logTag, errorMessage);
				return false;
			}
		} catch (HttpException e) {
			// These handlers only record the message, and control then reaches the return false
			// after the try.
			errorMessage = logTag + "getCert" + ErrorMessages.httpErrorMessage + e;
		} catch (IOException e) {
			errorMessage = logTag + "getCert" + ErrorMessages.ioErrorMessage + e;
		} catch (JSONException e) {
			errorMessage = logTag + "getCert" + ErrorMessages.jsonErrorMessage + e.getMessage();
		}
		return false;
	}
	
	/**
	 * 证书更新回调
	 * @param certSn
	 * @param projectId
	 */
	public boolean callbackCertUpdate(String certSn, String projectId) {
		// Reports both serials with applyType OPTTYPE_OTHER_UPDATE. The certSn parameter is the
		// new serial, while the old one comes from the field.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", certSn);
			params.put("oldCertSn", oldCertSn);
			params.put("applyType", MYBConfig.OPTTYPE_OTHER_UPDATE);
			params.put("projectId", projectId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(certCallBackUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				errorMessage = ErrorMessages.certApplyCallbackFailed;
				Log.i(logTag, errorMessage);
				return false;
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			if (resultJson.getString("flag").equals("0")) {
				// The old certificate is deleted only once the server confirms, so every failure
				// path in this method keeps it.
				MYBConfig.deleteCert(oldCertSn);
				Log.i(logTag, "证书申请回调成功");
				return true;
			} else {
				errorMessage = resultJson.getString("message");
				Log.i(logTag, errorMessage);
				return false;
			}
		} catch (HttpException e) {
			errorMessage = logTag + "checkCert" + ErrorMessages.httpErrorMessage + e.getMessage();
			return false;
		} catch (IOException e) {
			errorMessage = logTag + "checkCert" + ErrorMessages.ioErrorMessage + e.getMessage();
			return false;
		} catch (JSONException e) {
			errorMessage = logTag + "checkCert" + ErrorMessages.jsonErrorMessage + e.getMessage();
			Log.e(logTag, errorMessage, e);
			return false;
		}
	}
}
