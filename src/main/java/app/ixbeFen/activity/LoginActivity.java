/*
 * Collects an email and password, checks them locally, then posts them to the API's login path. On
 * success the returned token and a logged-in flag go to SessionManager, and the email and password
 * go to Constant's preferences under PropertiesService's keys. MainActivity then replaces this
 * screen. On failure the API's own message, or a generic one, appears as a toast and the screen
 * stays open.
 */
package app.ixbeFen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.ixbeFen.Constant;
import app.ixbeFen.R;
import app.ixbeFen.database.SessionManager;
import app.ixbeFen.util.PropertiesService;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Signs the user in with email and password: the API's token goes into the session, the email and
 * password into the store that PropertiesService reads, and MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity {
    public static final String TAG = "LoginActivity";
    private EditText inputEmail, inputPassword;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new SessionManager(getApplicationContext());
        inputEmail = findViewById(R.id.email);
        inputPassword = findViewById(R.id.password);
        findViewById(R.id.btnLogin).setOnClickListener(view -> {
            String email = inputEmail.getText().toString().trim();
            // Only the email is trimmed; the password is sent exactly as typed, spaces included.
            String password = inputPassword.getText().toString();
            // Local checks run first and stop at the first problem, so no request goes out for a
            // malformed email or an empty password.
            if (!Constant.isValidEmail(email)) {
                Toast.makeText(LoginActivity.this, "Please enter a valid email", Toast.LENGTH_SHORT).show();
            } else if (password.isEmpty()) {
                Toast.makeText(LoginActivity.this, "Please enter your password", Toast.LENGTH_SHORT).show();
            } else {
                actionLogin(email, password);
            }
        });
    }

    private void actionLogin(String email, String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        // The handler's callbacks run on the main thread after the request ends, not during this
        // call; email and password are captured for onSuccess.
        client.post(Constant.API_ENDPOINT + "login", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                String message = "Something wrong please try again";
                try {
                    // The API may explain a refusal in a JSON "message" field, such as "Invalid
                    // email or password" in LoginTest. A body that is missing, not JSON or without
                    // that field throws, and the default text stays.
                    message = new JSONObject(s).getString("message");
                } catch (Exception e) {
                    Log.i(TAG, "onFailure: " + e.getMessage());
                }
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                try {
                    // A response without a token throws here, before anything is saved, so the
                    // user stays signed out and sees the generic toast.
                    session.setToken(new JSONObject(s).getString("token"));
                    session.setLogin(true);
                    // Constant.setPreference takes the value before the key; these two entries are
                    // what PropertiesService.getEMAIL and getPASSWORD return later.
                    Constant.setPreference(getApplicationContext(), email, PropertiesService.EMAIL);
                    Constant.setPreference(getApplicationContext(), password, PropertiesService.PASSWORD);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing removes the login screen, so Back from MainActivity does not
                    // return to it.
                    finish();
                } catch (Exception e) {
                    Toast.makeText(LoginActivity.this, "Something wrong please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
