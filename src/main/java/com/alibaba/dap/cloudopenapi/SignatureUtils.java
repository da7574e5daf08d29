/*
 * Helpers for the request signer: building the AliyunAccessId/TimeStamp suffix, turning a query
 * into a sorted canonical string, HMAC-SHA1 and MD5 digests in Base64, UTF-8 URL encoding, and
 * rebuilding a request URI around a new query. The signer calls them in the order suffix,
 * canonical string, HMAC, URI rebuild. No state is kept between calls.
 */
package com.alibaba.dap.cloudopenapi;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;

public class SignatureUtils {

	/**
	 * Uses '&' when the query has content and '?' when it is blank, so the caller can concatenate
	 * directly. For query "a=1", id "abc" and stamp "123" it returns
	 * "&AliyunAccessId=abc&TimeStamp=123". The id is appended unencoded.
	 */
	public static String appendAccessIdAndTimeStamp(String query, String timeStamp, String aliyunAccessId) throws UnsupportedEncodingException {
		StringBuffer appendExtQuery = new StringBuffer();
		if (StringUtils.isNotBlank(query)) {
			appendExtQuery.append("&AliyunAccessId=").append(aliyunAccessId);
		} else {
			appendExtQuery.append("?AliyunAccessId=").append(aliyunAccessId);
		}
	
		appendExtQuery.append("&TimeStamp=").append(timeStamp);
		return appendExtQuery.toString();
	}

	/**
	 * Sorts parameters by name, skips Signature, decodes and percent-encodes each name and value, then
	 * percent-encodes the whole joined string again, e.g. "b=1&a=x y" becomes "a%3Dx%2By%26b%3D1".
	 */
	public static String genCanonicalizedQueryString(String query) throws UnsupportedEncodingException {
		// Empty input still yields one item: "" maps to an empty name and value, which gives "="
		// and then "%3D".
		query = StringUtils.trimToEmpty(query);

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
					// URLDecoder turns '+' into a space and throws IllegalArgumentException on a
					// malformed '%' escape, which reaches the caller.
					para.put(URLDecoder.decode(queryPara[0], "UTF-8"), URLDecoder.decode(queryPara[1], "UTF-8"));
				}
			}
		}

		StringBuilder canonicalizedQueryString = new StringBuilder();
		for(Object key : para.keySet()){
			canonicalizedQueryString.append("&").append(percentEncode((String) key)).append("=").append(percentEncode((String) para.get(key)));
		}

		String enCodeQueryStr = percentEncode(canonicalizedQueryString.toString().substring(1));

		return enCodeQueryStr;
	}

	public static String hmacsha1Signature(byte[] data, byte[] key) {
		// A 20-byte HMAC becomes 28 Base64 characters ending in '='. Any failure, including an
		// empty key rejected by SecretKeySpec, is rethrown as a RuntimeException.
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			byte[] crypto = mac.doFinal(data);
			String signature = Base64.encodeBase64String(crypto).trim();
			return signature;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
     * MD5 hash function, Base64 encoded.
     */
    public static String md5Digest(byte[] data) {
        try {
        	MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        	messageDigest.update(data);
        	byte[] resultByteArray = messageDigest.digest();
        	
        	// A 16-byte digest becomes 24 Base64 characters, and lookup failures are rethrown
        	// unchecked.
        	String md5Digest = Base64.encodeBase64String(resultByteArray).trim();
        	return md5Digest;
        }
		catch (Exception e) {
		   throw new RuntimeException(e.getMessage(), e);
		}
    }

	/**
	 * Rebuilds the URI from the scheme, authority and raw path of the original URI, so its
	 * fragment is not kept.
	 */
	public static void refreshHttpRequestURI(HttpRequestBase httpRequestBase, String query) throws URISyntaxException {
		StringBuffer buf = new StringBuffer();
		
		buf.append(httpRequestBase.getURI().getScheme()).append("://");
		buf.append(httpRequestBase.getURI().getRawAuthority());
		// A URI with no path still gets a single '/' before the query.
		if (!StringUtils.startsWith(httpRequestBase.getURI().getRawPath(), "/"))
			buf.append("/");
		buf.append(httpRequestBase.getURI().getRawPath());
		
		// Accepts a query with or without its leading '?'. If the assembled string is not a valid
		// URI, new URI throws URISyntaxException and the request keeps its old URI.
		if(query.startsWith("?"))
			buf.append(query);
		else
			buf.append("?").append(query);
		
		httpRequestBase.setURI(new URI(buf.toString()));
		
	}

	public static String percentEncode(String value) throws UnsupportedEncodingException {
		// A null value gives null rather than throwing, and spaces become '+'.
		return value != null ? URLEncoder.encode(value, "UTF-8") : null;
	}

}
