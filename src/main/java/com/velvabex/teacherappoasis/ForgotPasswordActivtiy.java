/*
 * Completes a password reset for the email address passed in by the previous screen. On submit it
 * checks that the verification code and both password fields are filled and that the passwords
 * match, then posts all three values on a worker thread. sendPassword stores the server's
 * responsecode in the response field, and onPostExecute opens the login screen when it is "1" or
 * shows a failure message otherwise.
 */
package com.velvabex.teacherappoasis;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvabex.teacherappoasis.commonclass.CommonClass;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivtiy extends AppCompatActivity {

    CommonClass cc;
    EditText verificationEdit,passwordEdit,reenterpasswordEdit;
    Button submitBtn;
    /**
     * These are copied from the inputs on each submit click, and Email is copied once in onCreate.
     */
    String Email="",VerificationCode="",Password="",RePassword="";
    /**
     * Holds the responsecode from the reset request. sendPassword writes it on a worker thread and
     * onPostExecute reads it.
     */
    String response="";
    ProgressDialog authProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_activtiy);


        cc=new CommonClass(ForgotPasswordActivtiy.this);
        verificationEdit=findViewById(R.id.verificationEdit);
        passwordEdit=findViewById(R.id.passwordEdit);
        reenterpasswordEdit=findViewById(R.id.reenterpasswordEdit);
        submitBtn=findViewById(R.id.submitBtn);


        // The launching intent must carry an "Email" extra. If it carries no extras at all,
        // getExtras() returns null and this line throws.
        Email = getIntent().getExtras().getString("Email");

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VerificationCode=verificationEdit.getText().toString();
                Password=passwordEdit.getText().toString();
                RePassword=reenterpasswordEdit.getText().toString();

                // Checks run in order and only the first failure shows its message. Example: code
                // "1234" with passwords "abc" and "abd" shows the mismatch toast. The passwords
                // are compared exactly, so spaces and case count.
                if (!VerificationCode.equals("")){
                    if (!Password.equals("")){
                        if (!RePassword.equals("")){
                            if (Password.equals(RePassword)){
                                // No request starts while offline; an internet alert is shown
                                // instead.
                                if(cc.isOnline()){
                                    new sendNewPasswordToServer().execute();
                                }else {
                                    cc.showAlertForInternet();
                                }
                            }else {
                                Toast.makeText(ForgotPasswordActivtiy.this,getResources().getString(R.string.password_missmatch),Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(ForgotPasswordActivtiy.this,getResources().getString(R.string.re_enter_password),Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(ForgotPasswordActivtiy.this,getResources().getString(R.string.enter_new_password),Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(ForgotPasswordActivtiy.this,getResources().getString(R.string.enter_otp),Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    /**
     * Runs inside sendNewPasswordToServer.doInBackground and posts to changePasswordTeacher.
     * Exceptions are caught and logged, and a null reply is only logged.
     */
    private void sendPassword(){
        try {

            // Values are form-encoded, so characters such as & + = % reach the server as typed.
            String param="Teacher_Email="+Uri.encode(Email)+"&Auth_Code="+Uri.encode(VerificationCode)+"&New_Password="+Uri.encode(Password);
            String jsonStr = cc.sendPostData("Teacher_app_api/changePasswordTeacher", param);
            Log.e("Forgot_URL",String.valueOf(jsonStr));
            if (jsonStr != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);

                    response=jsonObj.getString("responsecode");




                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Back always returns to a fresh login screen, and this activity is finished.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent=new Intent(ForgotPasswordActivtiy.this,LoginActivity.class);
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        // A turn of the device destroys this screen while a reset may still run; its dialog goes
        // with it, and the reset's later dismiss does nothing.
        super.onDestroy();
        if (authProgressDialog != null) {
            authProgressDialog.dismiss();
        }
    }

    /**
     * Shows a blocking dialog while sendPassword runs, then acts on the response field.
     */
    private class sendNewPasswordToServer extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the form cannot be resubmitted while a reset is
            // running.
            authProgressDialog = ProgressDialog.show(
                    ForgotPasswordActivtiy.this, "", getResources().getString(R.string.resetting_password),
                    true, false);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            sendPassword();
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // Only "1" counts as success. Any other value, including an empty one left by a failed
            // request, shows the generic failure toast and keeps the form open.
            if(response.equals("1")){
                Toast.makeText(ForgotPasswordActivtiy.this,getResources().getString(R.string.password_reset),Toast.LENGTH_SHORT).show();

                Intent intent=new Intent(ForgotPasswordActivtiy.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }else {
                Toast.makeText(ForgotPasswordActivtiy.this,getResources().getString(R.string.failed),Toast.LENGTH_SHORT).show();
            }

        }

    }

}
