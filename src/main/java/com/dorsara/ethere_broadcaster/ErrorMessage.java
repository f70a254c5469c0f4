package com.dorsara.ethere_broadcaster;

import android.content.Context;

import com.dorsara.libstream.Streamer;

import org.json.JSONObject;

public final class ErrorMessage {
    private ErrorMessage() {
    }

    /**
     * "name: reason" for a failed connection, with exactly one colon (callers split on it), or
     * an empty string when the status reports no failure. The engine's "message" param, when
     * present, is added to the reason.
     */
    public static String connectionErrorMsg(Context ctx, Connection connection, Streamer.STATUS status, JSONObject params) {
        final int resId;
        switch (status) {
            case CONN_FAIL:
                resId = R.string.connection_error_conn_fail;
                break;
            case AUTH_FAIL:
                resId = R.string.connection_error_auth_fail;
                break;
            case UNKNOWN_FAIL:
                resId = R.string.connection_error_unknown_fail;
                break;
            default:
                return "";
        }
        String reason = ctx.getString(resId);
        final String message = (params != null) ? params.optString("message") : "";
        if (!message.isEmpty()) {
            reason = ctx.getString(R.string.connection_error_with_message, reason, message);
        }
        final String name = (connection.name != null) ? connection.name : "";
        return noColon(name) + ": " + noColon(reason);
    }

    private static String noColon(String text) {
        return text.replaceAll("\\s*:\\s*", " ");
    }
}
