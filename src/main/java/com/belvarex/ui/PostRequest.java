/*
 * Volley POST request that sends a string map as form parameters and hands the response body,
 * parsed as a JSONObject, to a listener. parseNetworkResponse decodes and parses the body on
 * Volley's network side. deliverResponse then passes the parsed object to the listener; by default
 * Volley calls it on the main thread.
 */
package com.belvarex.ui;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> mListener;
    /**
     * Stored by reference, so later changes to the caller's map before the request is sent are
     * included in the body.
     */
    private Map<String, String> mMap;

    public PostRequest(String url, Map<String, String> mMap, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.mListener = listener;
        this.mMap = mMap;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes the pairs returned here as the POST body.
        return mMap;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
            // the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Passing the cache headers lets Volley cache the response as the server's headers
            // allow.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset and a body that is not a JSON object both become a ParseError,
            // which goes to the error listener.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener is allowed; the parsed response is then dropped.
        if(mListener!=null) {
            mListener.onResponse(response);
        }
    }
}
