/*
 * Builds the device and app description sent with requests, keeps a one-time device id in the
 * SharedPreferences given to the constructor, and posts payment JSON to the server. generateData
 * reads package info and Build fields and calls generateDeviceHash for the id. It then copies the
 * longToken and wantURL preferences and removes wantURL, so that value is sent at most once. Both
 * of these methods read and write the same SharedPreferences object, while sendPayment and
 * jsonToMap work without it.
 */
package bg.e8888.punkt.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServices extends MainActivity{
    private static final String TAG = "TT";
    SharedPreferences spr;

    public ApiServices(SharedPreferences spr){
        this.spr = spr;
    }

    public JSONObject generateData(Context context){
        JSONObject content = new JSONObject();
        // Time since epoch in seconds
        Long tsLong = System.currentTimeMillis()/1000;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            content.put("appVersion", packageInfo.versionCode);
            content.put("app_build_version",packageInfo.versionCode);
            content.put("app_version", packageInfo.versionName);
            content.put("os", "Android");
            content.put("os_version", Build.VERSION.RELEASE);
            content.put("device_vendor", Build.BRAND);
            content.put("device_name", Build.MODEL);
            // The timestamp is in whole seconds and feeds only this hash input. After the first
            // call the stored id is returned, so this is always the id from first use, not this
            // call's hash.
            content.put("unique_device_id", generateDeviceHash(
                        Build.SERIAL + Build.MODEL + Build.FINGERPRINT + tsLong.toString(),
                        "DEVICE_HASH_SALT")
            );

            if(spr.contains("longToken")) {
                content.put("longToken", spr.getString("longToken", ""));
            }
            // wantURL is removed right after being copied, so it goes out once, while longToken
            // stays for later calls.
            if(spr.contains("wantURL")){
                content.put("wantURL", spr.getString("wantURL", ""));
            }

            content.put("extra_info", "");

            SharedPreferences.Editor editor = spr.edit();
            editor.remove("wantURL");
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If either exception is thrown, the keys put so far are kept and this partly filled
        // object is still returned. In that case the wantURL removal is skipped.
        return content;
    }

    /**
     * Hashes the salt and then the data with SHA-512, because update and digest feed the same
     * running hash. It hex-encodes the result, stores it once under unique_device_id with the
     * isGen flag, and returns whatever is stored.
     */
    private String generateDeviceHash(String data, String salt){
        String genHash = null;
        try{
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-512");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] hashedBytes = md.digest(data.getBytes(StandardCharsets.UTF_8));

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < hashedBytes.length; i++){
                // Adding 256 puts each byte in 0x100 to 0x1ff, so the hex text always has three
                // digits and substring(1) leaves two zero-padded ones. For example, byte 0x0a
                // gives 10 + 256 = 266, which is "10a" and then "0a". The 64 digest bytes give 128
                // characters.
                stringBuilder.append(Integer.toString((hashedBytes[i] & 0xff) + 256, 16).substring(1));
            }

            genHash = stringBuilder.toString();

        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        // The id is generated once and then reused from preferences
        if(!spr.getBoolean("isGen",false)){
            SharedPreferences.Editor editor = spr.edit();
            editor.putString("unique_device_id", genHash);
            editor.putBoolean("isGen", true);
            editor.apply();
        }

        // apply() updates the in-memory preferences at once, so this read sees a value written
        // just above even before it reaches disk. Once isGen is set, every later hash is
        // discarded.
        return spr.getString("unique_device_id", "");
    }

    /**
     * Flattens only the top level of a JSON object into strings, because getString turns numbers,
     * booleans and nested values into their text. It throws JSONException if the input isn't a
     * JSON object.
     */
    public static HashMap<String, String> jsonToMap(String json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jObject = new JSONObject(json);
        Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            String value = jObject.getString(key);
            map.put(key, value);
        }
        System.out.println("json : "+jObject);
        System.out.println("map : "+map);
        return map;
    }

        /**
         * Posts params as the raw JSON body. A new RequestQueue is built per call and stopped in
         * both listeners, so each queue serves this one request.
         */
        public void sendPayment(final JSONObject params , Context context) throws UnsupportedEncodingException {
            Log.d("LLLOOOGGGG",params.toString());
            final RequestQueue queue = Volley.newRequestQueue(context);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, 
                    "https://app-server.example/api/user/finance/deposit/icard/wallet/", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);
                    queue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("TTAA", error.toString());
                    queue.stop();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // The body is serialized when Volley asks for it; if UTF-8 encoding fails,
                        // a null body is sent.
                        return params.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }
            };
            // Each attempt gets 15 s, with at most one retry. The backoff multiplier of 1 raises
            // the retry's timeout to 15 + 15 = 30 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    (int) TimeUnit.SECONDS.toMillis(15),
                    1,
                    1f));
            queue.add(stringRequest);
        }
}
