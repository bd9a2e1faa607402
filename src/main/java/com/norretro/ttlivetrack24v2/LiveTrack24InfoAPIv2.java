/*
 * Calls the LiveTrack24 v2 API over HTTP GET and returns its JSON reply, or null on failure. Every
 * URL carries the app key and a 16-character answer to the server's current question, an
 * HMAC-SHA256 of it under the app secret. Replies may bring a new question (qwe) and a user token
 * (ut), which the instance keeps for its later calls. A top-level call, with authFromPreferences
 * false, also handles the server's requests to retry with a new question or to log in again by
 * calling itself with authFromPreferences true, which keeps the recursion one level deep.
 */
package com.norretro.ttlivetrack24v2;

import android.net.Uri;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// API helper class
final class LiveTrack24InfoAPIv2 {
    final String TAG = "INFOAPI";
    private final String appSecret = "APP_SECRET_PLACEHOLDER";
    private final String appKey="APP_KEY_PLACEHOLDER";
    /**
     * The system property livetrack24.api.url overrides this base; commands are appended directly,
     * so the base must end with a slash.
     */
    private  final String g_api_url = System.getProperty("livetrack24.api.url", "https://api.livetrack24.com/api/v2/op/");
    /**
     * Replaced by the qwe value of each reply that has one.
     */
    private String g_otpQuestion = "98d89cafa872ccdc";
    /**
     * Sent as the ut segment on authenticated calls and replaced by the ut value of each reply
     * that has one.
     */
    private String g_ut = "g_ut";

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, high nibble first; the & 0xFF turns a signed byte such as
     * -91 into 165, giving "A5" rather than a negative index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    // call api in v2 - handles all OPT dialog and authentication
    public JSONObject callLiveTrack24 (String cmd, boolean authFromPreferences)
    {
        JSONObject reply = null;
        String api_url;

        try {
            api_url = g_api_url + cmd;
            // The URL is base, command, /ak/ with the key, /vc/ with the answer, and on
            // authenticated calls /di/Android/ut/ with the token.
            api_url += "/ak/" + appKey + "/vc/" + otpReply(g_otpQuestion);
            if (authFromPreferences)
               api_url += "/di/Android/ut/" + g_ut;

            String result = HTTPGet (api_url);

            // HTTPGet returns its initial "" after any network failure, and the call then ends
            // with null.
            if (result== "") {
                Log.d(TAG, "Empty response from server");
                return reply;  // returning null
            }
            // A body that is not a JSON object throws JSONException and the call returns null.
            reply = new JSONObject(result);
            // Token and question are saved before any retry so the nested call already uses them.
            if (reply.has("ut"))
                g_ut = reply.getString("ut");
            if (reply.has("qwe")) {
                g_otpQuestion = reply.getString("qwe");
            }
            // finished - try to read json
            if (!authFromPreferences) {

                // newqwe 1 means repeat the same command with the new answer and the token; the
                // retry's reply replaces this one.
                if (reply.has("newqwe")) {
                    if (reply.getInt("newqwe") == 1) {
                        reply = callLiveTrack24(cmd, true);
                        if (reply == null)
                            return (reply); // finish - return error
                    }
                }

                boolean makeReLogin = false;

                // When both flags apply, reLogin is read from the retry's reply.
                if (reply.has("reLogin")) {
                    makeReLogin = (reply.getInt("reLogin") == 1);
                    if (makeReLogin) {

                        // each one a path segment: characters that a URL reserves are encoded
                        String cmdLogin = "login/username/" + Uri.encode(AppSettings.getuser()) + "/pass/" + Uri.encode(AppSettings.getpassword());
                        reply = callLiveTrack24 (cmdLogin, true);
                        if (reply==null)
                            return(reply); //finish - return null
                        // If the login reply has no ut, that login reply is what the caller gets,
                        // not the command's reply.
                        if (reply.has("ut")){
                            //update "ut" for this call
                            g_ut = reply.getString("ut");
                            reply = callLiveTrack24 (cmd, true);
                            if (reply==null)
                                return(reply); // finish with error
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return reply;
    }

    // make API call
    String HTTPGet(String url) {
        String result = "";
        // The pass segment is masked before the URL is logged.
        Log.d ("INFOAPI", "HTTPGet" + url.replaceAll("/pass/[^/]*", "/pass/***"));
        DefaultHttpClient client = null;
        try {

            HttpGet httpGet = new HttpGet(url);
            HttpParams httpParams = new BasicHttpParams();

            client = new DefaultHttpClient(httpParams);
            // Five seconds each for connecting and for waiting on data.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpParams, 5000); //Timeout Limit
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            result = EntityUtils.toString(httpEntity);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // one client a call: its connection closes with it
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        return result;
    }

    // answer the OTP question with HMAC-SHA256
    String otpReply (String value) {

        try {
            // The answer is the first 16 hex digits, lowercased, of HMAC-SHA256 over the question
            // with the app secret as key, both turned into bytes in the platform's default
            // charset; on failure it is "", which leaves the vc segment empty.
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(appSecret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            String hash = bytesToHex(sha256_HMAC.doFinal(value.getBytes()));
            return (hash.substring(0, 16).toLowerCase());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return("");
    }
}
