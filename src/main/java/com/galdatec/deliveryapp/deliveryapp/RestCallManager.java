package com.galdatec.deliveryapp.deliveryapp;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONObject;

/**
 * All calls share one Volley queue. Responses and errors are delivered on the main thread.
 */
public class RestCallManager
{
 private static RequestQueue sharedQueue;

 /** The queue that every request of the app goes through, built on the first call. */
 static RequestQueue queue( Context con )
 {
  if (sharedQueue == null) {
   sharedQueue = Volley.newRequestQueue(con);
  }
  return sharedQueue;
 }

 public static void GetRequest( Context con , final String url , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
 {
  RequestQueue volleyQueue = queue(con);
  CustomRestCallRequest jsonObjReq = new
   CustomRestCallRequest(Request.Method.GET,
   url, null, listener,
   errorListener);

  volleyQueue.add(jsonObjReq);
 }

 public static void PostRequest( Context con , final String url, Map<String,String> postMap, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
 {
  RequestQueue volleyQueue = queue(con);

  // The map is passed to CustomRestCallRequest, which builds the POST body from it; GetRequest
  // passes null.
  CustomRestCallRequest jsonObjReq = new
   CustomRestCallRequest(Request.Method.POST,
   url, postMap, listener,
   errorListener);

  volleyQueue.add(jsonObjReq);
 }
}
