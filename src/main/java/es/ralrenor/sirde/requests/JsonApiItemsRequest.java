package es.ralrenor.sirde.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON body and reads the per-item answer
 * {"statusCode":200,"statusMessage":"OK","okItems":["17"],"errorItems":[]} into an
 * ApiItemsResponse. A missing list counts as empty; a missing status keeps 200 / "OK".
 */
public class JsonApiItemsRequest extends JsonRequest<ApiItemsResponse> {

    public JsonApiItemsRequest(int method, String url, JSONObject body,
                               Response.Listener<ApiItemsResponse> listener,
                               Response.ErrorListener errorListener) {
        // A null body sends the request with no content.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    /**
     * A body that is not a JSON object gives a ParseError.
     */
    @Override
    protected Response<ApiItemsResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            JSONObject jsonResponse = new JSONObject(json);

            ApiItemsResponse items = new ApiItemsResponse(
                    jsonResponse.optInt("statusCode", 200),
                    jsonResponse.optString("statusMessage", "OK"));
            addItems(jsonResponse.optJSONArray("okItems"), items.okItems);
            addItems(jsonResponse.optJSONArray("errorItems"), items.errorItems);

            return Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Callers compare the ids with String.valueOf(localId), so a whole number, 17 or 17.0, gives
     * "17". Strings are kept as they come.
     */
    private static void addItems(JSONArray array, ArrayList<String> items) throws JSONException {
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (item instanceof Number && ((Number) item).doubleValue() == ((Number) item).longValue()) {
                items.add(String.valueOf(((Number) item).longValue()));
            } else {
                items.add(String.valueOf(item));
            }
        }
    }
}
