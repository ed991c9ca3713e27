/*
 * Runs the mobile certificate application against the CA back end using HTTP POST, with endpoint
 * paths prefixed by MYBConfig.caPath once in the constructor. fetchWaitApplyCerts lists the
 * certificates the user may apply for. applyCert then builds a p10 request, posts it for a new
 * certificate, imports the returned p7b material, confirms with a callback and records the
 * certificate locally. The steps pass their results through instance fields (p10, certSn, p7b and
 * the double-certificate values) and errorMessage, so each step relies on the one before it having
 * run. fetchWaitApplyCerts and applyCert report through a Result whose code is "0" for success and
 * "1" for failure.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 证书申请控制器
 */
public class CertApplyController {
	private String logTag = "ApplyWaitCert";
	/**
	 * Last failure text. requestMobileCert and confirmCertApply report failure only by returning
	 * false, so applyCert reads the reason from here.
	 */
	private String errorMessage;
	
	//从后台获取的属性
	String p7b;				// p7b
	/**
	 * Filled from the getMobileCert response and handed unchanged to importCertWithP7b, together
	 * with p7b and the other encrypted-key fields.
	 */
	String doubleP7b;		// 双证书 p7b
	String doubleEncryptedPrivateKey;		// 加密私钥
	String doubleEncryptedSessionKey;		// 加密会话密钥
	String sessionKeyAlg;	// 会话密钥算法
	/**
	 * Serial of the newly issued certificate, set by requestMobileCert. It is used for the
	 * callback and the local database entry, and for deletion when the callback fails.
	 */
	String certSn;			// 证书sn
	/**
	 * Set by requestP10 and null after a failed generation, which applyCert checks before asking
	 * the server for a certificate.
	 */
	String p10;				// p10

	//RPC接口名称
	String waitApplyCertsUrl = "getWaitApplyCerts"; 	//获取待申请证书清单rpc接口
	/**
	 * These are endpoint names only until the constructor runs initUrls, which prefixes each with
	 * MYBConfig.caPath.
	 */
	String mobileCertUrl = "getMobileCert";	//获取证书rpc接口
	String certCallBackUrl = "getCertCallBack";		//证书申请回调rpc接口
	/**
	 * Result of the last importCertWithP7b call, read only within applyCert.
	 */
	boolean certImported = false;
	
	/**
	 * The URL fields are built here, so MYBConfig.caPath must be set before construction, and a
	 * later change to caPath is not seen by this instance.
	 */
	public CertApplyController() {
		initUrls();
	}
	
	/**
	 * 从CA后台获取待申请的证书列表
	 * @param projectId 工程id
	 * @param userIdentifyNum 用户身份标识
	 * @param userPhoneNum 用户手机号
	 */
	public Result fetchWaitApplyCerts(String projectId, String userIdentifyNum, String userPhoneNum) {
		// Stays empty when certList is an empty array, which still gives a "0" result.
		List<CertInfo> certInfoList = new ArrayList<CertInfo>();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("projectId", projectId);
			params.put("cardNum", userIdentifyNum);
			params.put("phoneNum", userPhoneNum);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(waitApplyCertsUrl, params);

			// A null or empty body counts as failure before any JSON parsing.
			if (rpcResult == null || "".equals(rpcResult)) {
				errorMessage = ErrorMessages.pendingCertFetchFailed;
				Log.i(logTag, errorMessage);
				return new Result("1", errorMessage);
			}

			JSONObject response = new JSONObject(rpcResult);
			// A missing flag key throws JSONException and is handled below like a malformed body.
			// Any flag other than "0" returns the server's message.
			if (response.getString("flag").equals("0")) {
				Log.i(logTag, "获取待申请证书成功");
			} else {
				errorMessage = new JSONObject(rpcResult).getString("message");
				Log.i(logTag, errorMessage);
				return new Result("1", errorMessage);
			}

			String data = response.getString("certList");
			JSONArray dataArr = new JSONArray(data);
			for (int i = 0; i < dataArr.length(); i++) {
				JSONObject certObj = (JSONObject) dataArr.get(i);
				CertInfo certInfo = new CertInfo();
				// whiteListId, certType and secretType are required: a missing one throws
				// JSONException, and the whole call fails, discarding entries already read.
				// subject is optional and becomes an empty string when absent.
				certInfo.setWhiteListId(certObj.getString("whiteListId"));
				certInfo.setCertType(certObj.getString("certType"));
				certInfo.setSecretType(certObj.getString("secretType"));
				certInfo.setCertSubject(certObj.optString("subject"));

				certInfoList.add(certInfo);
			}
		} catch (HttpException e) {
			// Each failure message is prefixed with logTag, carries the exception text and is
			// logged with its stack trace.
			errorMessage = logTag + ErrorMessages.httpErrorMessage + e.getMessage();
			Log.e(logTag, errorMessage, e);
			return new Result("1", errorMessage);
		} catch (IOException e) {
			errorMessage = logTag + ErrorMessages.ioErrorMessage + e.getMessage();
			Log.e(logTag, errorMessage, e);
			return new Result("1", errorMessage);
		} catch (JSONException e) {
			errorMessage = logTag + ErrorMessages.jsonErrorMessage + e.getMessage();
			Log.e(logTag, errorMessage, e);
			return new Result("1", errorMessage);
		}
		return new Result("0", "", certInfoList, "");
	}
	
	/**
	 * 开始证书申请
	 * @param projectId 工程id
	 * @param userName 用户名
	 * @param certType 证书类型
	 * @param certSubject 证书主题
	 * @param keyAlg 证书密钥类型
	 * @param whiteListId 白名单表主键id
	 */
	public Result applyCert(String projectId, String userName, String certType, String certSubject, String keyAlg, String whiteListId) {
		// Replaced by the stored entry only when every step succeeds, so failure results carry no
		// list.
		List<CertInfo> certInfoList = new ArrayList<CertInfo>();
		// Cleared so that the final check sees only messages written during this call.
		errorMessage = "";
		try {
			int keyLength = 0;
			String keyType = "SM2";
			// keyAlg must be non-null. A value containing RSA is expected as "RSA--" plus the
			// length: "RSA--2048" gives keyType RSA and keyLength 2048. Anything without RSA keeps
			// SM2 with keyLength 0. A value such as "RSA2048" makes parseInt throw
			// NumberFormatException, which is not caught here.
			if (keyAlg.indexOf("RSA") != -1) {
				keyLength = Integer.parseInt(keyAlg.replace("RSA--", ""));
				keyType = "RSA";
			}

			//根据用户名和PIN码信息,生成证书申请请求(p10)
			this.requestP10(certSubject, MYBConfig.certPwd, keyLength, keyType);

			// requestP10 swallows its exception, so a null or empty p10 is the only sign that
			// generation failed.
			if (p10 == null || "".equals(p10)) {
				return new Result("1", ErrorMessages.certRequestFailed);
			}
			
			//获取最新证书
			boolean result = requestMobileCert(projectId, certType, whiteListId, userName);
			// requestMobileCert has already put the reason in errorMessage.
			if (!result) {
				return new Result("1", errorMessage);
			}

			//更新密钥库,导入最新证书
			certImported = MYBConfig.certSupport.importCertWithP7b(MYBConfig.certPwd, keyType, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, doubleEncryptedSessionKey);

			// The import consumes the fields requestMobileCert just filled, so it must follow a
			// successful requestMobileCert.
			if (!certImported) {
				errorMessage = ErrorMessages.certImportFailed;
				return new Result("1", errorMessage);
			}

			//证书申请回调
			result = confirmCertApply(projectId, certSn, whiteListId);

			// The certificate is already imported at this point, so it is deleted again by serial
			// when the server does not confirm, and no database entry is written.
			if (!result) {
				MYBConfig.deleteCert(certSn);
				return new Result("1", errorMessage);
			}
			
			//证书申请成功后,将待申请证书信息加入本地数据库
			MYBConfig.addDBCertInfo(projectId, certSn, userName, certSubject, certType);
			// The returned list is read back through MYBConfig.getCertInfo for the new serial,
			// after the entry was stored.
			certInfoList = MYBConfig.getCertInfo(certSn).getCertInfoList();
		} catch (PNXCertException e) {
			// The message is appended to errorMessage, which is still empty unless a step wrote to
			// it first.
			errorMessage += e.getMessage();
			return new Result("1", errorMessage);
		}
		// On normal completion errorMessage is still the empty string set at the start, so this
		// gives the success result with the stored list and the subject.
		if (errorMessage != null && !"".equals(errorMessage)) {
			return new Result("1", errorMessage);
		} else {
			return new Result("0", "证书申请成功", certInfoList, certSubject);
		}
	}
	
	/**
	 * 设置RPC接口访问地址
	 */
	public void initUrls() {
		// Prefixes rather than assigns, so each call adds caPath again: a second call after the
		// constructor puts caPath in front of each name twice.
		waitApplyCertsUrl = MYBConfig.caPath + waitApplyCertsUrl;
		mobileCertUrl = MYBConfig.caPath + mobileCertUrl;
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
		// Subject, PIN, key length and key type go straight to certSupport. The generated request
		// is left in p10 for requestMobileCert.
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
	 * 获取新证书p7b及其它信息
	 * @param projectId
	 * @param certType
	 * @param whiteListId
	 * @param userName
	 */
	public boolean requestMobileCert(String projectId, String certType, String whiteListId, String userName) {
		// Sends the p10 built earlier, the device number and the user name as cardNum. On flag "0"
		// it stores the serial and five pieces of certificate material in fields and returns true.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("projectId", projectId);
			params.put("p10", p10);
			params.put("certType", certType);
			params.put("whiteListId", whiteListId);
			params.put("deviceNum", MYBConfig.deviceNum);
			params.put("cardNum", userName);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(mobileCertUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				errorMessage = ErrorMessages.p7bFetchFailed;
				return false;
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			if (resultJson.getString("flag").equals("0")) {
				// All six keys are required. If a later one is missing, JSONException ends the
				// call with false, while fields set before it keep their new values.
				certSn = resultJson.getString("certSn");
				p7b = resultJson.getString("p7b");
				doubleP7b = resultJson.getString("doubleP7b");
				doubleEncryptedSessionKey = resultJson.getString("doubleEncryptedSessionKey");
				doubleEncryptedPrivateKey = resultJson.getString("doubleEncryptedPrivateKey");
				sessionKeyAlg = resultJson.getString("sessionKeyAlg");

				return true;
			} else {
				errorMessage = resultJson.getString("message");
				return false;
			}
		} catch (HttpException e) {
			// These handlers only set errorMessage, and control then reaches the return false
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
	 * 证书申请回调
	 * @param projectId
	 * @param certSn
	 * @param whiteListId
	 */
	public boolean confirmCertApply(String projectId, String certSn, String whiteListId) {
		// Reports the new serial to the server as an OPTTYPE_ADD apply with an empty oldCertSn.
		// The certSn parameter shadows the field of the same name.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("projectId", projectId);
			params.put("certSn", certSn);
			params.put("oldCertSn", "");
			params.put("applyType", MYBConfig.OPTTYPE_ADD);
			params.put("whiteListId", whiteListId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(certCallBackUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				errorMessage = ErrorMessages.certApplyCallbackFailed;
				return false;
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			// Only flag "0" counts as confirmed. Any other value leaves the server message in
			// errorMessage.
			if (resultJson.getString("flag").equals("0")) {
				Log.i(logTag, "证书申请回调成功");
				return true;
			} else {
				errorMessage = resultJson.getString("message");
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
