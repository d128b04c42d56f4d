package com.quarolio.machine;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** The saved login session: the JSON that the login page hands to CosdApp.loginDone. */
public final class Sess {
    private static final String PREF="sess";
    private static final String K_JSON="json";
    private Sess(){}

    private static SharedPreferences sp(Context c){ return c.getSharedPreferences(PREF,Context.MODE_PRIVATE); }

    /** The saved session JSON, or "" when nobody is logged in. */
    public static String json(Context c){ return sp(c).getString(K_JSON,""); }
    public static void save(Context c,String json){ sp(c).edit().putString(K_JSON,json).apply(); }
    public static void clear(Context c){ sp(c).edit().remove(K_JSON).apply(); }
    /** The session's token field, or "". */
    public static String token(Context c){
        try { return new JSONObject(json(c)).optString("token",""); } catch (Exception e) { return ""; }
    }
}
