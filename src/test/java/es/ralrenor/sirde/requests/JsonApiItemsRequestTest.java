/*
 * Feeds raw bodies straight into JsonApiItemsRequest.parseNetworkResponse through the parse
 * helper, so no queue, network or listener takes part. Each call returns a Volley Response whose
 * result or error is checked. Three bodies are tried: a full acknowledgement with mixed id types,
 * a bare one with only okItems, and a top-level array.
 */
package es.ralrenor.sirde.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The upload acknowledgement: okItems / errorItems become plain string ids (as callers compare them
 * with String.valueOf(localId)), missing parts take their defaults, and a body that is no JSON object
 * is a ParseError.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonApiItemsRequestTest {

    private static Response<ApiItemsResponse> parse(String body) {
        // The trailing nulls never matter here, because the test only calls parseNetworkResponse
        // and never delivers a result.
        JsonApiItemsRequest request = new JsonApiItemsRequest(Request.Method.POST, "http://127.0.0.1/x", null,
                null, null);
        // The single-argument NetworkResponse carries the body bytes with Volley's default status
        // and headers; the body is encoded as UTF-8.
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void acknowledgementIdsAreReadAsPlainStrings() {
        Response<ApiItemsResponse> response = parse(
                "{\"statusCode\":207,\"statusMessage\":\"Parcial\",\"okItems\":[17,2.0,\"A-3\",12345678901],"
                        + "\"errorItems\":[18.5]}");
        assertTrue(response.isSuccess());
        assertEquals(207, response.result.statusCode);
        assertEquals("Parcial", response.result.statusMessage);
        // Numbers lose any trailing ".0" and are never written in exponent form: 17 gives "17",
        // 2.0 gives "2", and 12345678901, which is past the int range, stays "12345678901".
        // Strings such as "A-3" pass through unchanged.
        assertEquals(Arrays.asList("17", "2", "A-3", "12345678901"), response.result.okItems);
        // A real fraction keeps its digits: 18.5 becomes "18.5", not "18".
        assertEquals(Arrays.asList("18.5"), response.result.errorItems);

        Response<ApiItemsResponse> bare = parse("{\"okItems\":[\"4\"]}");
        // With no statusCode or statusMessage in the body, the parsed result holds 200 and "OK". A
        // missing errorItems array becomes an empty list, not null.
        assertEquals(200, bare.result.statusCode);
        assertEquals("OK", bare.result.statusMessage);
        assertEquals(Arrays.asList("4"), bare.result.okItems);
        assertTrue(bare.result.errorItems.isEmpty());

        Response<ApiItemsResponse> broken = parse("[17]");
        // A JSON array at the top level is reported through response.error rather than thrown out
        // of parse.
        assertTrue(broken.error instanceof ParseError);
    }
}
