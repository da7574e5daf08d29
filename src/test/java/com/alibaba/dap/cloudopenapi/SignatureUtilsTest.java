/*
 * Tests three SignatureUtils helpers. The first canonicalizes a query string: it sorts,
 * form-encodes and joins the pairs, drops Signature, and encodes the result once more. The second
 * produces HMAC-SHA1 and MD5 digests as strings checked against fixed vectors. The third replaces
 * a request's query in place while keeping scheme, host, port and path.
 */
package com.alibaba.dap.cloudopenapi;

import static org.junit.Assert.assertEquals;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class SignatureUtilsTest {

	@Test
	public void canonicalizesQuerySortedEncodedWithoutSignature() throws Exception {
		// "x y" becomes "x+y" under form encoding, and its '+' becomes %2B after the second
		// encoding.
		assertEquals("a%3Dx%2By%26b%3D1", SignatureUtils.genCanonicalizedQueryString("b=1&a=x y&Signature=abc"));
		// An item with no '=' gets an empty value; a repeated name keeps the last value.
		assertEquals("a%3D2%26c%3D", SignatureUtils.genCanonicalizedQueryString("c&a=2&a=1"));
	}

	@Test
	public void digestsMatchPublishedTestVectors() {
		// RFC 2202, HMAC-SHA1 test case 2.
		assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", SignatureUtils.hmacsha1Signature("what do ya want for nothing?".getBytes(), "Jefe".getBytes()));
		// RFC 1321, MD5("abc").
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", SignatureUtils.md5Digest("abc".getBytes()));
	}

	@Test
	public void refreshesUriWithOrWithoutLeadingQuestionMark() throws Exception {
		// The old query and the "#top" fragment must both be gone after the refresh.
		HttpGet request = new HttpGet("https://api.example.com:8443/v1/list?old=1#top");
		SignatureUtils.refreshHttpRequestURI(request, "?a=1");
		assertEquals("https://api.example.com:8443/v1/list?a=1", request.getURI().toString());
		SignatureUtils.refreshHttpRequestURI(request, "a=2");
		assertEquals("https://api.example.com:8443/v1/list?a=2", request.getURI().toString());

		// A URI with an empty path gets "/" as its path when rebuilt.
		HttpGet noPath = new HttpGet("http://api.example.com?b=1");
		SignatureUtils.refreshHttpRequestURI(noPath, "b=1");
		assertEquals("http://api.example.com/?b=1", noPath.getURI().toString());
	}
}
