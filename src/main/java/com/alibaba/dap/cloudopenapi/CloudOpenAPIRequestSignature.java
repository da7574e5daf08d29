/*
 * Signs an HttpRequestBase in place. It appends AliyunAccessId and a millisecond TimeStamp to the
 * request's raw query, builds a sorted, doubly encoded canonical string through SignatureUtils,
 * and takes its Base64 HMAC-SHA1 under the access key. It then rewrites the request URI with the
 * sorted, re-encoded query followed by Signature. encodeUrl repeats the canonical split-and-decode
 * steps but encodes only once, giving the form that is sent.
 */
package com.alibaba.dap.cloudopenapi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;

public class CloudOpenAPIRequestSignature {

	private static final Log LOGGER = LogFactory.getLog(CloudOpenAPIRequestSignature.class);

	/**
	 * Fails fast on a null request or a blank id or key, before the URI is read. A parameter
	 * already named Signature is dropped from both the signed string and the rewritten query.
	 */
	public static void genAndConfigSignature(HttpRequestBase httpRequest, String accessId, String accessKey) throws Exception {
		
		if (httpRequest == null) {
            throw new NullArgumentException("httpRequest");
        }
		if (StringUtils.isBlank(accessId)) {
            throw new NullArgumentException("aliyunAccessId");
        }
        if (StringUtils.isBlank(accessKey) ) {
            throw new NullArgumentException("aliyunAccessKey");
        }
		
		String query = httpRequest.getURI().getRawQuery();
		
		query = StringUtils.trimToEmpty(query);
		LOGGER.debug("query : " + query);

		// Milliseconds since the epoch as a decimal string, so two calls in the same millisecond
		// carry the same TimeStamp.
		String timeStamp = String.valueOf(Calendar.getInstance().getTime().getTime());
		LOGGER.debug("TimeStamp : " + timeStamp);

		String appendExtQuery = SignatureUtils.appendAccessIdAndTimeStamp(query, timeStamp, accessId);
		LOGGER.debug("appendExtQuery : " + appendExtQuery);

		// signature计算过程需要decode。
		// Each name and value is decoded after the query is split, so an encoded '&' or '=' stays
		// inside its value.

		query = query + appendExtQuery;
		LOGGER.debug("query and appendExtQuery : " + query);

		// signature计算过程不能带前导的'?'。
		if (StringUtils.startsWith(query, "?")) {
			query = StringUtils.substring(query, 1);
		}

		LOGGER.debug("to canonicalize Query String : " + query);
		String canonicalizedQueryString = SignatureUtils.genCanonicalizedQueryString(query);
		LOGGER.debug("canonicalizedQueryString : " + canonicalizedQueryString);

		// The signed text is the canonical string, but the query that is sent comes from
		// encodeUrl. Both sort and decode the same items. The Base64 result may hold '+', '/' and
		// '=', so it goes through URLEncoder before Signature is appended.
		String signatureStr = SignatureUtils.hmacsha1Signature(canonicalizedQueryString.getBytes(), accessKey.getBytes());
		LOGGER.debug("signatureStr : " + signatureStr);

		// 重新encode查询参数，再拼接encode后的Signature。
		query = encodeUrl(query) + "&Signature=" + URLEncoder.encode(signatureStr, "UTF-8");
		LOGGER.debug("query and encode-SignatureStr : " + query);
		
		SignatureUtils.refreshHttpRequestURI(httpRequest, query);
		LOGGER.debug("httpRequest URI : " + httpRequest.getURI().toString());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static String encodeUrl(String query) throws UnsupportedEncodingException {
		// Splits each item at its first '=', so a value may contain '=', and decodes each name and
		// value; a repeated name keeps the last value after sorting.
		String[] queryArray = query.split("&");
		Arrays.sort(queryArray);
		Map para = new TreeMap();
		for (String queryItem : queryArray) {
			String [] queryPara = queryItem.split("=", 2);
			//跳过Signature参数
			if (!"Signature".equals(queryPara[0])) {
				if (queryPara.length < 2) {
					para.put(URLDecoder.decode(queryPara[0], "UTF-8"), "");
				} else {
					para.put(URLDecoder.decode(queryPara[0], "UTF-8"), URLDecoder.decode(queryPara[1], "UTF-8"));
				}
			}
		}
		StringBuilder queryTmp = new StringBuilder();
		for(Object key : para.keySet()){
			queryTmp.append("&").append(URLEncoder.encode((String) key, "UTF-8")).append("=").append(URLEncoder.encode((String) para.get(key), "UTF-8"));
		}
		// The map always holds AliyunAccessId and TimeStamp here, so the builder starts with '&'
		// and substring(1) removes just that separator.
		return queryTmp.toString().substring(1);
	}
}
