/*
 * Tests that genAndConfigSignature adds AliyunAccessId and TimeStamp to the query and rewrites the
 * request URI with the parameters sorted and re-encoded. It also checks that any old Signature is
 * dropped and a new one, an HMAC-SHA1 of the canonicalized query under the key, is appended last.
 * signAndGetTimeStamp captures the generated timestamp so each test can build its exact expected
 * URI and signature input.
 */
package com.alibaba.dap.cloudopenapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.NullArgumentException;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class CloudOpenAPIRequestSignatureTest {

	/** Signs the request and returns the TimeStamp that was added to its URI. */
	private static String signAndGetTimeStamp(HttpGet request) throws Exception {
		long before = System.currentTimeMillis();
		CloudOpenAPIRequestSignature.genAndConfigSignature(request, "myId", "myKey");
		// The trailing '&' in the pattern only matches when another parameter follows TimeStamp;
		// in these tests that is at least Signature.
		Matcher matcher = Pattern.compile("&TimeStamp=(\\d+)&").matcher(request.getURI().toString());
		assertTrue(request.getURI().toString(), matcher.find());
		long timeStamp = Long.parseLong(matcher.group(1));
		// The timestamp must be epoch milliseconds taken during the call, between the two clock
		// readings.
		assertTrue(timeStamp >= before && timeStamp <= System.currentTimeMillis());
		return matcher.group(1);
	}

	private static String encodedSignature(String canonicalizedQueryString) throws Exception {
		return URLEncoder.encode(SignatureUtils.hmacsha1Signature(canonicalizedQueryString.getBytes(), "myKey".getBytes()), "UTF-8");
	}

	@Test
	public void signsQuerySortedAndEncodedWithValuesContainingEqualsOrAmpersand() throws Exception {
		HttpGet request = new HttpGet("http://api.example.com/v1/list?b=1&a=x%20y&c=x%26y&token=abc%3D%3D&Signature=old");
		String timeStamp = signAndGetTimeStamp(request);

		// Each pair is decoded, sorted by name (uppercase names sort before lowercase) and
		// form-encoded, then the whole string is encoded again. For example, c=x%26y decodes to
		// "x&y" and re-encodes as "x%26y", then its '%' becomes "%25", giving x%2526y.
		String canonicalized = "AliyunAccessId%3DmyId%26TimeStamp%3D" + timeStamp + "%26a%3Dx%2By%26b%3D1%26c%3Dx%2526y%26token%3Dabc%253D%253D";
		// The URI carries the single-encoded query; the URL-encoded signature is appended after
		// the sorted pairs.
		assertEquals("http://api.example.com/v1/list?AliyunAccessId=myId&TimeStamp=" + timeStamp
				+ "&a=x+y&b=1&c=x%26y&token=abc%3D%3D&Signature=" + encodedSignature(canonicalized), request.getURI().toString());
	}

	@Test
	public void signsRequestWithoutQuery() throws Exception {
		HttpGet request = new HttpGet("http://api.example.com/v1/list");
		String timeStamp = signAndGetTimeStamp(request);

		// With no original query, only the two added parameters are signed.
		String canonicalized = "AliyunAccessId%3DmyId%26TimeStamp%3D" + timeStamp;
		assertEquals("http://api.example.com/v1/list?AliyunAccessId=myId&TimeStamp=" + timeStamp
				+ "&Signature=" + encodedSignature(canonicalized), request.getURI().toString());
	}

	@Test
	public void refusesNullRequestAndBlankIdOrKey() throws Exception {
		assertRefused(null, "myId", "myKey", "httpRequest");
		// A whitespace-only id counts as missing, as does the empty key below.
		assertRefused(new HttpGet("http://api.example.com/v1/list"), " ", "myKey", "aliyunAccessId");
		assertRefused(new HttpGet("http://api.example.com/v1/list"), "myId", "", "aliyunAccessKey");
	}

	private static void assertRefused(HttpGet request, String accessId, String accessKey, String argument) throws Exception {
		try {
			CloudOpenAPIRequestSignature.genAndConfigSignature(request, accessId, accessKey);
			fail("expected NullArgumentException for " + argument);
		} catch (NullArgumentException e) {
			// The message must begin with the offending parameter's name followed by a space.
			assertTrue(e.getMessage(), e.getMessage().startsWith(argument + " "));
		}
	}
}
