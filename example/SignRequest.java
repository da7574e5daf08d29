import org.apache.http.client.methods.HttpGet;

import com.alibaba.dap.cloudopenapi.CloudOpenAPIRequestSignature;

/**
 * Example: signs a GET request for the URL given and prints the signed URI.
 * Arguments: URL, access id, access key.
 */
public class SignRequest {

	public static void main(String[] args) throws Exception {
		HttpGet request = new HttpGet(args[0]);
		CloudOpenAPIRequestSignature.genAndConfigSignature(request, args[1], args[2]);
		// Signing rewrites the request's URI in place, so printing it shows the signed query.
		System.out.println(request.getURI());
	}
}
