/*
 * Queries the CA back end for certificate status: a batch cancellation list, plus
 * single-certificate checks for whether a certificate is cancelled or held. Each call posts form
 * parameters to MYBConfig.caPath plus a static endpoint name, with caPath read at call time. An
 * empty body or an HTTP, I/O or JSON error becomes a Result with code "1".
 */
package com.mivevio.mybsdkzl.control;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 证书状态查询控制器
 */
public class CertStatusController {
	/**
	 * Public static and not final, so changing one affects every instance. caPath is added per
	 * request rather than stored here.
	 */
	public static String certIsCancelUrl = "getCertIsCancel";
	public static String certsCancelListUrl = "getCertsCancelList";
	public static String certIsHoldUrl = "getCertIsHold";
	/**
	 * Used only as scratch space while building the failure text of the current call.
	 */
	private String errorMessage;

	/**
	 * 证书注销列表查询
	 * @param certSnList
	 */
	public Result fetchCancelList(String certSnList) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The whole certSnList string is sent as a single value under the key certSns.
			params.put("certSns", certSnList);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(MYBConfig.caPath + certsCancelListUrl, params);

			// An empty response is a failure, as in the single-certificate checks.
			if (rpcResult == null || "".equals(rpcResult)) {
				return new Result("1", "证书注销列表查询返回信息为空");
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			if (resultJson.getString("flag").equals("0")) {
				// On success the server message itself becomes the result value, with code "0".
				return new Result("0", resultJson.getString("message"));
			} else {
				return new Result("1", resultJson.getString("message"));
			}
		} catch (HttpException e) {
			// These handlers fall through to the single failure return after the try.
			errorMessage = ErrorMessages.httpErrorMessage + e.getMessage();
		} catch (IOException e) {
			errorMessage = ErrorMessages.ioErrorMessage + e.getMessage();
		} catch (JSONException e) {
			errorMessage = ErrorMessages.jsonErrorMessage + e.getMessage();
		}
		return new Result("1", errorMessage);
	}
	
	/**
	 * 判断证书是否注销
	 * @param certSn
	 * @param projectId
	 */
	public Result isCertCancelled(String certSn, String projectId) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", certSn);
			params.put("projectId", projectId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(MYBConfig.caPath + certIsCancelUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				return new Result("1", "判断证书是否注销返回信息为空");
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			// The server flag becomes the result code unchanged, so callers see whatever codes the
			// server sends, not only "0" and "1". A missing flag or message throws JSONException
			// and gives "1".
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
	 * 判断证书是否冻结
	 * @param certSn
	 * @param projectId
	 */
	public Result isCertHeld(String certSn, String projectId) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", certSn);
			params.put("projectId", projectId);

			HttpUtil httpUtil = new HttpUtil();
			String rpcResult = httpUtil.post(MYBConfig.caPath + certIsHoldUrl, params);

			if (rpcResult == null || "".equals(rpcResult)) {
				return new Result("1", "判断证书是否冻结返回信息为空");
			}

			JSONObject resultJson = new JSONObject(rpcResult);
			// Same pass-through of flag and message as the cancellation check, including the
			// JSONException case.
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
}
