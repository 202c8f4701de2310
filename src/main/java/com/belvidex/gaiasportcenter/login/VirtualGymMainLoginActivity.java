/*
 * Signs a member in by posting the typed member number and password as JSON to the API's
 * loginMobile method. A reply whose successLoginMobile is 1 stores the member number and the
 * access token, then opens MainActivity. onCreate checks for the stored pair first, so a member
 * signed in earlier never sees the form. Empty fields, a refusal, an unreadable reply and a
 * network failure each end in a CustomDialog shown through showAlertDialogMessage.
 */
package com.belvidex.gaiasportcenter.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.library.Constants;
import com.belvidex.gaiasportcenter.library.LayoutUtilities;
import com.belvidex.gaiasportcenter.library.RestClient;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs the member in and keeps numSocio and accessToken in the preferences
 * "com.virtualgym". A member already signed in goes straight to the main screen.
 */
public class VirtualGymMainLoginActivity extends Activity {

    private static final Locale MY_LOCALE = new Locale("pt", "PT");

    private EditText editTextNumSocio, editTextPassword;
    private SharedPreferences prefs;

    public static Locale getMyLocale() {
        return MY_LOCALE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Both keys are needed. Returning here skips setContentView, so the form is never built
        // when a session is stored.
        if (prefs.contains("numSocio") && prefs.contains("accessToken")) {
            openMainActivity();
            return;
        }
        setContentView(R.layout.login);
        editTextNumSocio = findViewById(R.id.editTextNumSocio);
        editTextPassword = findViewById(R.id.editTextPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the member number is trimmed, so " 1001 " is sent and stored as "1001". The
        // password goes exactly as typed, spaces included.
        final String numSocio = editTextNumSocio.getText().toString().trim();
        String password = editTextPassword.getText().toString();
        if (numSocio.isEmpty() || password.isEmpty()) {
            showAlertDialogMessage(getString(R.string.login_title), getString(R.string.login_empty_fields));
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("numSocio", numSocio);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is encoded as UTF-8, so non-ASCII characters in either field reach the server
        // as UTF-8 bytes.
        RestClient.postJson(this, Constants.BASE_URL, "api.php?method=loginMobile", new StringEntity(json.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jsonObj = new JSONObject(new String(response, StandardCharsets.UTF_8));
                    // If getInt or getString throws on a missing or mistyped field, control goes
                    // to the catch below, and the member sees the no-communication message rather
                    // than a refusal.
                    if (jsonObj.getInt("successLoginMobile") == 1) {
                        // apply writes in the background. The stored numSocio is the trimmed value
                        // captured before the request was sent.
                        prefs.edit().putString("numSocio", numSocio).putString("accessToken", jsonObj.getString("accessToken")).apply();
                        openMainActivity();
                    } else {
                        showAlertDialogMessage(getString(R.string.login_title), getString(R.string.login_refused));
                    }
                } catch (JSONException e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The library calls this for network errors and for unsuccessful HTTP statuses
                // alike, so a server rejecting by status code looks the same as no connection.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void openMainActivity() {
        // finish removes the launcher, so Back from the main screen does not return to the form.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(this, title, message).setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }
}
