/*
 * Signs in by posting the typed e-mail and password. On a "1" reply it replaces the user table's
 * row with the reply's ids and opens MainActivity. The reset button posts the e-mail alone and
 * opens ForgotPasswordActivtiy on success. Each button checks its fields and the network first, so
 * a post starts only with non-empty input and a connection. PostToServer keeps the path it was
 * made with, and onPostExecute chooses the follow-up by that path. The dialog sits in an activity
 * field so both the task and onDestroy can close it.
 */
package com.velvabex.teacherappoasis;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvabex.teacherappoasis.DB.DatabaseAdapter;
import com.velvabex.teacherappoasis.commonclass.CommonClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the teacher in and keeps the teacher, school and branch ids as the one row of "user". It
 * also asks the server to e-mail a reset code, then hands the e-mail on to ForgotPasswordActivtiy.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Relative to Config.ip. onPostExecute compares the task's path with this constant, so any
     * path other than this one is handled as a reset request.
     */
    static final String LOGIN_PATH = "Teacher_app_api/loginTeacher";
    static final String FORGOT_PATH = "Teacher_app_api/forgotPasswordTeacher";

    CommonClass cc;
    EditText emailEdit, passwordEdit;
    Button loginBtn, forgotPasswordBtn;
    /**
     * Set at each click and read again when the reset reply lands, so the e-mail passed on is the
     * one from the last click that set it.
     */
    String Email = "", Password = "";
    ProgressDialog authProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        cc = new CommonClass(LoginActivity.this);
        emailEdit = findViewById(R.id.emailEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        loginBtn = findViewById(R.id.loginBtn);
        forgotPasswordBtn = findViewById(R.id.forgotPasswordBtn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Email = emailEdit.getText().toString();
                Password = passwordEdit.getText().toString();
                if (Email.equals("")) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
                } else if (Password.equals("")) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.enter_password), Toast.LENGTH_SHORT).show();
                } else if (cc.isOnline()) {
                    // Uri.encode keeps form characters in the values from splitting the body: a
                    // password "a&b=c" is sent as "a%26b%3Dc", so the server still sees two
                    // fields.
                    new PostToServer(LOGIN_PATH, "Teacher_Email=" + Uri.encode(Email) + "&Password=" + Uri.encode(Password)).execute();
                } else {
                    cc.showAlertForInternet();
                }
            }
        });

        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Email = emailEdit.getText().toString();
                if (Email.equals("")) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
                } else if (cc.isOnline()) {
                    new PostToServer(FORGOT_PATH, "Teacher_Email=" + Uri.encode(Email)).execute();
                } else {
                    cc.showAlertForInternet();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialog of a post still running goes with the screen; the post's later dismiss does
        // nothing.
        super.onDestroy();
        // Null until the first post shows a dialog.
        if (authProgressDialog != null) {
            authProgressDialog.dismiss();
        }
    }

    /**
     * Posts one form behind a progress dialog. Only a reply whose responsecode is "1" counts as
     * success; a failed request or an unreadable reply counts as a refusal.
     */
    private class PostToServer extends AsyncTask {
        String path, param;
        JSONObject reply;

        PostToServer(String path, String param) {
            this.path = path;
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so back cannot close it while the request runs.
            // Each new post overwrites the field.
            authProgressDialog = ProgressDialog.show(
                    LoginActivity.this, "", getResources().getString(R.string.please_wait),
                    true, false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread. sendPostData gives null on a failed request, which leaves
            // reply null.
            String jsonStr = cc.sendPostData(path, param);
            if (jsonStr != null) {
                try {
                    reply = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // optString gives "" for a missing key, so a reply without responsecode fails too. A
            // null reply, from a failed request or bad JSON, fails before any key is read.
            boolean success = reply != null && reply.optString("responsecode").equals("1");
            if (path.equals(LOGIN_PATH)) {
                if (success) {
                    saveUser();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing removes the sign-in screen, so back from home does not return to
                    // it.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                }
            } else if (success) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivtiy.class);
                // The reset screen reads the address under the key "Email".
                intent.putExtra("Email", Email);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }

        /** Makes the reply's ids the one row of the user table. */
        private void saveUser() {
            SQLiteDatabase db = new DatabaseAdapter(LoginActivity.this).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("teacher_id", reply.optString("teacher_id"));
            cv.put("school_id", reply.optString("school_id"));
            cv.put("branch_id", reply.optString("branch_id"));
            // Clearing before inserting keeps at most one row, so a second sign-in replaces the
            // first teacher instead of adding a second row.
            db.delete("user", null, null);
            db.insert("user", null, cv);
            db.close();
        }
    }
}
