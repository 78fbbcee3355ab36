/*
 * Shows the signed-in teacher's announcement list and keeps it current while the screen is in
 * front. onCreateView reads the teacher, school and branch ids from the local user table. onResume
 * then starts a five second loop; each round fetches the list from the server on a worker thread,
 * replaces the local announcement table with it and rebuilds one card per row. A card's button
 * posts a status change for its announce_id and fetches the list again on success. Worker results
 * reach the UI thread only through the res and respons fields, which each task's onPostExecute
 * reads.
 */
package com.velvabex.teacherappoasis;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.velvabex.teacherappoasis.DB.DatabaseAdapter;
import com.velvabex.teacherappoasis.commonclass.CommonClass;
import com.velvabex.teacherappoasis.commonclass.Config;
import com.velvabex.teacherappoasis.libs.Jsonfunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementFragment extends Fragment {

    CommonClass cc;
    LinearLayout announcement_layer;
    /**
     * Holds the responsecode of the most recent list fetch. getAnnouncement sets it on a worker
     * thread and GetAnouncementFromServer.onPostExecute reads it; it stays empty until a reply
     * parses.
     */
    String res = "";
    TextView nothingtv;
    /**
     * These three ids come from the first user row and stay empty when that table has none. They
     * form path segments of the list URL, and SchoolId is also part of each student image URL.
     */
    String TeacherId = "";
    String SchoolId = "";
    String BranchId = "";
    /**
     * Holds the responsecode of the last status change, which sendAnnouncementUpdate reads after
     * sendAnnouncement sets it.
     */
    String respons = "";
    /**
     * Both are created in onResume and removed in onPause, so a pending round never fires while
     * the fragment is paused.
     */
    Handler handler;
    Runnable timedTask;
    /**
     * The database is opened once in onCreateView and shared by the view code and both background
     * tasks.
     */
    DatabaseAdapter AnDbh;
    SQLiteDatabase Andb;
    ProgressDialog authProgressDialog;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.announcement_fragment , container ,false);

        announcement_layer= rootView.findViewById(R.id.announcement_layer);
        nothingtv= rootView.findViewById(R.id.nothingtv);

        AnDbh=new DatabaseAdapter(getActivity());
        Andb=AnDbh.getWritableDatabase();


        cc=new CommonClass(getActivity());

        // An empty user table means nobody is signed in, so the login screen opens and the host
        // activity finishes. The view is still returned.
        String  selectQuery = "SELECT * FROM user";
        Cursor cursor = Andb.rawQuery(selectQuery, null);
        if (cursor.getCount()==0){
            startActivity(new Intent(getActivity(),LoginActivity.class));
            getActivity().finish();
        }else {
            // Only the first user row is read, even when the table holds more.
            cursor.moveToFirst();
            TeacherId=cursor.getString(cursor.getColumnIndex("teacher_id"));
            SchoolId=cursor.getString(cursor.getColumnIndex("school_id"));
            BranchId=cursor.getString(cursor.getColumnIndex("branch_id"));
        }
        cursor.close();


        return rootView;
    }


    /**
     * Rebuilds every card from the announcement table on each call. The isAdded guard matters
     * because getLayoutInflater and getResources need an attached fragment, and a fetch may finish
     * after it has detached.
     */
    private void inflateIntoLayer(){
        if (isAdded()) {


            String  selectQuery = "SELECT * FROM announcement";
            Cursor cursor = Andb.rawQuery(selectQuery, null);
            if (cursor.getCount()!=0){
                // Old cards are removed first; otherwise each five second round would add a second
                // copy of the whole list.
                announcement_layer.removeAllViews();

                cursor.moveToFirst();

                do {


                    // With a null parent, the card's root layout_ attributes are not applied, and
                    // addView below gives it default layout params.
                    View announcement_card = getLayoutInflater().inflate(R.layout.announcement_card, null);

                    // These are final because the click listener captures them, so each card's
                    // button keeps its own announce_id.
                    final String name, status_code, announce_id;
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    status_code = cursor.getString(cursor.getColumnIndex("ann_status"));
                    announce_id = cursor.getString(cursor.getColumnIndex("announce_id"));

                    ImageView StudentImage = announcement_card.findViewById(R.id.studentImage);
                    TextView StudentName = announcement_card.findViewById(R.id.studentNameTv);
                    TextView status = announcement_card.findViewById(R.id.StatusTv);
                    Button onMyWaybtn = announcement_card.findViewById(R.id.onMyWayBtn);

                    // Example: Config.student_image_ip followed by school "3" and student "17"
                    // gives ...3/student17.png. The launcher icon shows while the image loads.
                    Picasso.get().load(Config.student_image_ip + SchoolId + "/student" + cursor.getString(cursor.getColumnIndex("student_id")) + ".png")
                            .placeholder(R.mipmap.ic_launcher)
                            .into(StudentImage);

                    StudentName.setText(name);
                    // Codes "1", "2", "4" and "5" each show a status text. Any other value, "3"
                    // included, hides the status line.
                    switch (status_code) {
                        case "1":
                            status.setVisibility(View.VISIBLE);
                            status.setText(getResources().getString(R.string.parent_arrived));
                            break;
                        case "2":
                            status.setVisibility(View.VISIBLE);
                            status.setText(getResources().getString(R.string.on_way));
                            break;
                        case "4":
                            status.setVisibility(View.VISIBLE);
                            status.setText(getResources().getString(R.string.parent_waiting));
                            break;
                        case "5":
                            status.setVisibility(View.VISIBLE);
                            status.setText(getResources().getString(R.string.nearBy));
                            break;
                        default:
                            status.setVisibility(View.GONE);
                            break;
                    }

                    onMyWaybtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a connection no request starts and an internet alert is
                            // shown.
                            if(cc.isOnline()){
                                new sendAnnouncementUpdate(announce_id).execute();
                            }else {
                                cc.showAlertForInternet();
                            }
                        }
                    });

                    announcement_layer.addView(announcement_card);


                } while (cursor.moveToNext());
            }
            // The cursor is closed on both paths, including when the table is empty.
            cursor.close();
        }
    }


    /**
     * Runs inside GetAnouncementFromServer.doInBackground. Example URL: Config.ip +
     * "Teacher_app_api/announcementListTeacher/teacher_id/8/school_id/3/branch_id/1". A reply that
     * parses as JSON replaces the local table with one row per entry in result_arr.
     */
    private void getAnnouncement(){
        try {
            String url = Config.ip + "Teacher_app_api/announcementListTeacher/teacher_id/" + TeacherId+"/school_id/"+SchoolId+"/branch_id/"+BranchId;
            Jsonfunctions jParser = new Jsonfunctions();
            String jsonStr = jParser.makeServiceCall(url, Jsonfunctions.GET);
            if (jsonStr != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The table is cleared as soon as the reply parses, before responsecode is
                    // checked. A reply with any other code therefore leaves it empty.
                    Andb.delete("announcement",null,null);
                    res=jsonObj.getString("responsecode");
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray result_arr = jsonObj.getJSONArray("result_arr");
                        int len = result_arr.length();
                        for (int j = 0; j < len; j++) {
                            JSONObject announcementObj = result_arr.getJSONObject(j);

                            ContentValues cv  = new ContentValues();
                            // Every field is stored as the string getString returns. A missing key
                            // throws JSONException, which the catch below handles, so rows
                            // inserted before that entry stay in the table.
                            if (announcementObj.getString("student_id") != null || !announcementObj.getString("student_id").equalsIgnoreCase("null")) {
                                cv.put("student_id", announcementObj.getString("student_id"));
                            }
                            if (announcementObj.getString("name") != null || !announcementObj.getString("name").equalsIgnoreCase("null")) {
                                cv.put("name", announcementObj.getString("name"));
                            }
                            if (announcementObj.getString("class_name") != null || !announcementObj.getString("class_name").equalsIgnoreCase("null")) {
                                cv.put("class_name", announcementObj.getString("class_name"));
                            }
                            if (announcementObj.getString("class_id") != null || !announcementObj.getString("class_id").equalsIgnoreCase("null")) {
                                cv.put("class_id", announcementObj.getString("class_id"));
                            }
                            if (announcementObj.getString("section_name") != null || !announcementObj.getString("section_name").equalsIgnoreCase("null")) {
                                cv.put("section_name", announcementObj.getString("section_name"));
                            }
                            if (announcementObj.getString("section_id") != null || !announcementObj.getString("section_id").equalsIgnoreCase("null")) {
                                cv.put("section_id", announcementObj.getString("section_id"));
                            }
                            if (announcementObj.getString("student_photo") != null || !announcementObj.getString("student_photo").equalsIgnoreCase("null")) {
                                cv.put("student_photo", announcementObj.getString("student_photo"));
                            }
                            if (announcementObj.getString("ann_status") != null || !announcementObj.getString("ann_status").equalsIgnoreCase("null")) {
                                cv.put("ann_status", announcementObj.getString("ann_status"));
                            }
                            if (announcementObj.getString("announce_id") != null || !announcementObj.getString("announce_id").equalsIgnoreCase("null")) {
                                cv.put("announce_id", announcementObj.getString("announce_id"));
                            }
                            Andb.insert("announcement",null,cv);
                            Log.e("Announcement","DataInserted");

                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                cc.showAlertWithTitle(getResources().getString(R.string.slowinternettitle),getResources().getString(R.string.plesetryagain));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and posts the announce_id. If the request or parsing fails, respons
     * stays empty.
     */
    private void sendAnnouncement(String id){
        respons="";
        try {
            String param="announce_id="+id;
            String jsonStr = cc.sendPostData("Teacher_app_api/announcementStatusChangeTeacher", param);
            Log.e("Login_URL",String.valueOf(jsonStr));
            if (jsonStr != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);
                    respons=jsonObj.getString("responsecode");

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
     * Each resume builds a new Handler and runnable. It runs the first round at once, then every
     * 5000 ms after that.
     */
    @Override
    public void onResume() {
        super.onResume();

        handler = new Handler();
        timedTask = new Runnable() {
            public void run() {

                // Each round starts a new task whether or not the previous one has finished.
                if(cc.isOnline()){
                    new GetAnouncementFromServer().execute();
                }else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.slowinternettitle),Toast.LENGTH_SHORT).show();
                }

                Log.e("handler","running");
                // The next round is scheduled even when offline, so polling resumes once the
                // connection returns.
                handler.postDelayed(timedTask, 5000);

            }
        };
        timedTask.run();


    }

    @Override
    public void onPause() {
        super.onPause();
        //remove callbacks to runnable if it is running
        handler.removeCallbacks(timedTask);
    }

    @Override
    public void onDestroy() {
        // A turn of the device destroys the fragment while an update may still run; its dialog
        // goes with it, and the update's later dismiss does nothing.
        super.onDestroy();
        if (authProgressDialog != null) {
            authProgressDialog.dismiss();
        }
    }




    /**
     * Sends one card's status change. Id is the announce_id captured when that card was built.
     */
    private class sendAnnouncementUpdate extends AsyncTask {
        String Id="";
        public sendAnnouncementUpdate(String Id){
            this.Id=Id;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
            // onPostExecute or onDestroy dismisses it.
            authProgressDialog = ProgressDialog.show(
                    getActivity(), "", getResources().getString(R.string.update_anouncement),
                    true, false);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // The outcome travels through the respons field, not through this return value.
            sendAnnouncement(Id);
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // Only "1" counts as success. Any other value shows no message and does not refresh
            // the list, nor does a fragment that is no longer attached.
            if (isAdded() && respons.equals("1")){
                Toast.makeText(getActivity(),getResources().getString(R.string.updated),Toast.LENGTH_SHORT).show();

                if(cc.isOnline()){
                    // Success fetches the list again at once, so the changed status appears before
                    // the next timed round.
                    new GetAnouncementFromServer().execute();
                }else {
                    cc.showAlertForInternet();
                }
            }

        }
    }




    /**
     * One polling round. The fetch and database writes happen in doInBackground, and the view
     * updates happen on the UI thread afterwards.
     */
    private class GetAnouncementFromServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Object doInBackground(Object[] params) {
            getAnnouncement();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (isAdded()) {

                // Only code "1" can show cards. Any other value, an empty one included, shows the
                // empty-list text instead.
                if (res.equals("1")) {

                    String selectQuery = "SELECT * FROM announcement";
                    // The row count only decides visibility. This cursor is closed before
                    // inflateIntoLayer opens its own.
                    Cursor cursor = Andb.rawQuery(selectQuery, null);
                    int count = cursor.getCount();
                    cursor.close();
                    if (count != 0) {
                        nothingtv.setVisibility(View.GONE);
                        announcement_layer.setVisibility(View.VISIBLE);

                        inflateIntoLayer();
                    } else {
                        nothingtv.setVisibility(View.VISIBLE);
                        announcement_layer.setVisibility(View.GONE);
                    }
                } else {
                    nothingtv.setVisibility(View.VISIBLE);
                    announcement_layer.setVisibility(View.GONE);
                }

            }
        }


    }






}
