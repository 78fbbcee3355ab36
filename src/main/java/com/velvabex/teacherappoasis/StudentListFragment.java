/*
 * Shows the teacher's student list as cards, kept in step with the server while the screen is
 * visible. onCreateView reads the teacher, school and branch ids from the local user table, starts
 * the first download and wires the search box. GetStudentListFromServer runs getStudentList on a
 * worker thread, which replaces the local studentList table with the server's rows, then redraws
 * from that table on the main thread. inflateIntoLayer turns a studentList cursor into cards, and
 * onResume/onPause start and stop a five-second refresh loop that repeats the same download and
 * redraw.
 */
package com.velvabex.teacherappoasis;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * The local studentList table is the only source for drawing: both the network path and the search
 * path query it and hand the cursor to inflateIntoLayer, so the screen always reflects the last
 * completed download.
 */
public class StudentListFragment extends Fragment {
    /**
     * Opened once in onCreateView and used by the main thread and the AsyncTask worker alike, so
     * it must exist before any refresh starts.
     */
    DatabaseAdapter SlDbh;
    SQLiteDatabase Sldb;
    CommonClass cc;
    LinearLayout  llStudentList;
    EditText searchEdit;
    TextView nothingtv;
    /**
     * The three ids are filled from the user table and spliced into the request URL; res holds the
     * last responsecode written by getStudentList and read later in onPostExecute, and it keeps
     * its previous value when no response is parsed.
     */
    String TeacherId="",SchoolId="",BranchId="",res="";
    /**
     * Created in onResume, not here, so each resume gets a fresh handler and runnable pair that
     * onPause can cancel.
     */
    Handler handler;
    Runnable timedTask;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.student_list_fragment,container,false);
        SlDbh=new DatabaseAdapter(getActivity());
        Sldb=SlDbh.getWritableDatabase();
        cc=new CommonClass(getActivity());

        nothingtv=view.findViewById(R.id.nothingtv);
        llStudentList=view.findViewById(R.id.llStudentList);
        searchEdit=view.findViewById(R.id.searchEdit);
        // Only the first row of the user table is read, so a single logged-in teacher is assumed;
        // with no rows the user is sent to LoginActivity and this activity is finished.
        Cursor cursor=Sldb.rawQuery("SELECT * FROM user",null);
        if(cursor.getCount()==0){
            startActivity(new Intent(getActivity(),LoginActivity.class));
            getActivity().finish();
        }
        else{
            cursor.moveToFirst();
            TeacherId=cursor.getString(cursor.getColumnIndex("teacher_id"));
            SchoolId=cursor.getString(cursor.getColumnIndex("school_id"));
            BranchId=cursor.getString(cursor.getColumnIndex("branch_id"));
        }
        cursor.close();

        // This first download plus the immediate run in onResume means two requests start when the
        // fragment first appears.
        if (cc.isOnline()) {
            new GetStudentListFromServer().execute();
        } else {
            cc.showAlertForInternet();
        }


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // This runs on every keystroke and rebuilds the cards from the local table only;
                // the server is not queried here. The 5-second refresh keeps the same filter.
                try {

                    // The typed text is wrapped in % on both sides, so "an" matches "Anita" and
                    // "Brian"; SQLite LIKE ignores ASCII case, and a typed % or _ still acts as a
                    // wildcard.
                    Cursor cursor = Sldb.rawQuery("SELECT * FROM studentList WHERE name LIKE ?", new String[]{"%" + s.toString() + "%"});
                    if (cursor.getCount() != 0) {
                        nothingtv.setVisibility(View.GONE);
                        llStudentList.setVisibility(View.VISIBLE);
                        inflateIntoLayer(cursor);
                    } else {
                        nothingtv.setVisibility(View.VISIBLE);
                        llStudentList.setVisibility(View.GONE);
                    }
                    cursor.close();
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });


        return view;
    }


    /**
     * The raw AsyncTask type keeps the work as a side effect: the result travels through the res
     * field and the studentList table, not through the return value.
     */
    private class GetStudentListFromServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread; everything it produces is written to the database and res
         * before onPostExecute reads them.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            getStudentList();
            return null;
        }

        /**
         * Runs on the main thread after the download, so it may touch views; the isAdded check
         * skips drawing when the fragment has been detached meanwhile, since getResources and
         * getLayoutInflater need an attached fragment.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if(isAdded()) {
                // Only responsecode "1" counts as success; any other code, or a request that never
                // parsed, shows the empty-state text instead of the list.
                if (res.equals("1")) {
                    nothingtv.setVisibility(View.GONE);
                    llStudentList.setVisibility(View.VISIBLE);
                    // Typed search text filters the list as the search itself does. This cursor
                    // is closed inside inflateIntoLayer when it has rows, and here when it has none.
                    String search = searchEdit.getText().toString();
                    Cursor  cursor = search.equals("") ? Sldb.rawQuery("SELECT * FROM studentList", null)
                            : Sldb.rawQuery("SELECT * FROM studentList WHERE name LIKE ?", new String[]{"%" + search + "%"});
                    if (cursor.getCount() != 0) {
                        nothingtv.setVisibility(View.GONE);
                        llStudentList.setVisibility(View.VISIBLE);
                        inflateIntoLayer(cursor);
                    } else {
                        nothingtv.setVisibility(View.VISIBLE);
                        llStudentList.setVisibility(View.GONE);
                        cursor.close();
                    }
                } else {
                    nothingtv.setVisibility(View.VISIBLE);
                    llStudentList.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Fetches the student list for the current teacher, school and branch and mirrors it into
     * studentList, deleting old rows first and inserting one row per array element; it is called
     * only from doInBackground.
     */
    private void getStudentList() {
        try {
            Jsonfunctions jf = new Jsonfunctions();
            // For ids 5, 2 and 1 the path becomes
            // Teacher_app_api/studentListTeacher/teacher_id/5/school_id/2/branch_id/1 appended to
            // Config.ip, sent as GET.
            String jsonData = jf.makeServiceCall(Config.ip+"Teacher_app_api/studentListTeacher" + "/teacher_id/" + TeacherId + "/school_id/" + SchoolId + "/branch_id/" + BranchId, Jsonfunctions.GET);

                // A null body means the call produced no response, and the local table is left
                // untouched so the last list still shows.
                if (jsonData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);

                            // The table is cleared before the responsecode is checked, so any
                            // parseable reply empties it; a reply other than "1" leaves
                            // studentList with no rows.
                            Sldb.delete("studentList",null,null);
                            // Written before the success check so onPostExecute sees the server's
                            // code even when it is not "1".
                            res = jsonObject.getString("responsecode");
                            if (jsonObject.getString("responsecode").equals("1")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                                // Each array element becomes exactly one studentList row;
                                // duplicate student ids from the server are inserted as separate
                                // rows.
                                for(int i=0;i<jsonArray.length();i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    ContentValues contentValues = new ContentValues();
                                        // JSONObject.getString throws JSONException when a key is
                                        // absent, which jumps to the catch below and stops the
                                        // loop, so elements after a malformed one are not stored.
                                        if (jsonObject1.getString("student_id") != null || !jsonObject1.getString("student_id").equalsIgnoreCase("null")) {
                                            contentValues.put("student_id", jsonObject1.getString("student_id"));
                                        }
                                    if (jsonObject1.getString("name") != null || !jsonObject1.getString("name").equalsIgnoreCase("null")) {
                                        contentValues.put("name", jsonObject1.getString("name"));
                                    }
                                    if (jsonObject1.getString("class_name") != null || !jsonObject1.getString("class_name").equalsIgnoreCase("null")) {
                                        contentValues.put("class_name", jsonObject1.getString("class_name"));
                                    }
                                    if (jsonObject1.getString("class_id") != null || !jsonObject1.getString("class_id").equalsIgnoreCase("null")) {
                                        contentValues.put("class_id", jsonObject1.getString("class_id"));
                                    }
                                    if (jsonObject1.getString("section_name") != null || !jsonObject1.getString("section_name").equalsIgnoreCase("null")) {
                                        contentValues.put("section_name", jsonObject1.getString("section_name"));
                                    }
                                    if (jsonObject1.getString("section_id") != null || !jsonObject1.getString("section_id").equalsIgnoreCase("null")) {
                                        contentValues.put("section_id", jsonObject1.getString("section_id"));
                                    }
                                    if (jsonObject1.getString("student_photo") != null || !jsonObject1.getString("student_photo").equalsIgnoreCase("null")) {
                                        contentValues.put("student_photo", jsonObject1.getString("student_photo"));
                                    }
                                    if (jsonObject1.getString("driver_id") != null || !jsonObject1.getString("driver_id").equalsIgnoreCase("null")) {
                                        contentValues.put("driver_id", jsonObject1.getString("driver_id"));
                                    }
                                    if (jsonObject1.getString("pickup_by") != null || !jsonObject1.getString("pickup_by").equalsIgnoreCase("null")) {
                                        contentValues.put("pickup_by", jsonObject1.getString("pickup_by"));
                                    }
                                    if (jsonObject1.getString("father_name") != null || !jsonObject1.getString("father_name").equalsIgnoreCase("null")) {
                                        contentValues.put("father_name", jsonObject1.getString("father_name"));
                                    }
                                    if (jsonObject1.getString("mother_name") != null || !jsonObject1.getString("mother_name").equalsIgnoreCase("null")) {
                                        contentValues.put("mother_name", jsonObject1.getString("mother_name"));
                                    }
                                    if (jsonObject1.getString("guardian_name") != null || !jsonObject1.getString("guardian_name").equalsIgnoreCase("null")) {
                                        contentValues.put("guardian_name", jsonObject1.getString("guardian_name"));
                                    }
                                    if(jsonObject1.getString("mobile") != null || !jsonObject1.getString("mobile").equalsIgnoreCase("null"))
                                        contentValues.put("mobile", jsonObject1.getString("mobile"));
                                    if (jsonObject1.getString("mother_mobile") != null || !jsonObject1.getString("mother_mobile").equalsIgnoreCase("null")) {
                                        contentValues.put("mother_mobile", jsonObject1.getString("mother_mobile"));
                                    }
                                    if (jsonObject1.getString("guardian_mobile") != null || !jsonObject1.getString("guardian_mobile").equalsIgnoreCase("null")) {
                                        contentValues.put("guardian_mobile", jsonObject1.getString("guardian_mobile"));
                                    }
                                    if (jsonObject1.getString("parent_photo") != null || !jsonObject1.getString("parent_photo").equalsIgnoreCase("null")) {
                                        contentValues.put("parent_photo", jsonObject1.getString("parent_photo"));
                                    }
                                    if (jsonObject1.getString("parent_name") != null || !jsonObject1.getString("parent_name").equalsIgnoreCase("null")) {
                                        contentValues.put("parent_name", jsonObject1.getString("parent_name"));
                                    }
                                    if (jsonObject1.getString("parent_mobile") != null || !jsonObject1.getString("parent_mobile").equalsIgnoreCase("null")) {
                                        contentValues.put("parent_mobile", jsonObject1.getString("parent_mobile"));
                                    }
                                    if (jsonObject1.getString("student_status") != null || !jsonObject1.getString("student_status").equalsIgnoreCase("null")) {
                                        contentValues.put("student_status", jsonObject1.getString("student_status"));
                                    }
                                    if (jsonObject1.getString("parent_status") != null || !jsonObject1.getString("parent_status").equalsIgnoreCase("null")) {
                                        contentValues.put("parent_status", jsonObject1.getString("parent_status"));
                                    }

                                    // Columns left out of contentValues are inserted with their
                                    // table defaults.
                                    Sldb.insert("studentList", null, contentValues);
                                }
                            }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Both strings come from resources, so this needs the fragment to still be
                    // attached when the call returns.
                    cc.showAlertWithTitle(getResources().getString(R.string.slowinternettitle), getResources().getString(R.string.plesetryagain));
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the list container from the cursor, one student_list_card per row, and closes the
     * cursor when the fragment is attached; with zero rows it shows the empty-state text instead.
     */
    private void inflateIntoLayer(Cursor cursor) {
        if (isAdded()) {
            if (cursor.getCount() != 0) {

                // Old cards are removed first so repeated refreshes and searches replace the list
                // rather than appending to it.
                llStudentList.removeAllViews();
                cursor.moveToFirst();
                // A do-while is used because moveToFirst already positioned on the first row; the
                // non-empty check above guarantees that row exists.
                do {
                    View studentCard = getLayoutInflater().inflate(R.layout.student_list_card, null);
                    ImageView studentImage = studentCard.findViewById(R.id.studentImage);
                    TextView statusValue=studentCard.findViewById(R.id.statusvalueTv);
                    TextView parentStatusValue=studentCard.findViewById(R.id.parentstatusvalueTv);
                    TextView studentNameTv=studentCard.findViewById(R.id.studentNameTv);
                    TextView classValue=studentCard.findViewById(R.id.classvalueTv);
                    TextView sectionValue=studentCard.findViewById(R.id.sectionvalueTv);
                    TextView nameTv=studentCard.findViewById(R.id.nameTv);
                    TextView phoneTv=studentCard.findViewById(R.id.phoneTV);
                    TextView parentTv=studentCard.findViewById(R.id.parentTv);

                    String studentName=cursor.getString(cursor.getColumnIndex("name"));
                    String className=cursor.getString(cursor.getColumnIndex("class_name"));
                    String sectionName=cursor.getString(cursor.getColumnIndex("section_name"));
                    String parentName=cursor.getString(cursor.getColumnIndex("parent_name"));
                    String phoneNo=cursor.getString(cursor.getColumnIndex("parent_mobile"));
                    String pickupBy=cursor.getString(cursor.getColumnIndex("pickup_by"));
                    String student_status=cursor.getString(cursor.getColumnIndex("student_status"));
                    String parent_status=cursor.getString(cursor.getColumnIndex("parent_status"));
                    // The photo URL is built from the school and student ids, for example school 2
                    // and student 42 give Config.student_image_ip followed by 2/student42.png; the
                    // launcher icon shows until it loads or if it fails.
                    Picasso.get()
                            .load(Config.student_image_ip+SchoolId + "/student" + cursor.getString(cursor.getColumnIndex("student_id")) + ".png")
                            .placeholder(R.mipmap.ic_launcher)
                            .into(studentImage);

                    studentNameTv.setText(studentName);
                    classValue.setText(className);
                    sectionValue.setText(sectionName);
                    nameTv.setText(parentName);
                    phoneTv.setText(phoneNo);


                    // student_status "1" shows waiting and "2" on the way; "3" depends on
                    // pickupBy, so status "3" with pickupBy "2" reads as left with mother; any
                    // other value falls back to on the way. A null column would throw
                    // NullPointerException, as a switch on a null String does.
                    switch (student_status) {
                        case "1":
                            statusValue.setText(getResources().getString(R.string.student_waiting));
                            break;
                        case "2":
                            statusValue.setText(getResources().getString(R.string.on_way));
                            break;
                        case "3":
                            // An unknown pickupBy under status "3" leaves the label as the card
                            // layout defines it.
                            switch (pickupBy) {
                                case "1":
                                    statusValue.setText(getResources().getString(R.string.student_left_father));
                                    break;
                                case "2":
                                    statusValue.setText(getResources().getString(R.string.student_left_mother));
                                    break;
                                case "3":
                                    statusValue.setText(getResources().getString(R.string.student_left_guardian));
                                    break;
                                case "4":
                                    statusValue.setText(getResources().getString(R.string.student_left_driver));
                                    break;
                                default:
                                    break;
                            }

                            break;
                        default:
                            statusValue.setText(getResources().getString(R.string.on_way));
                            break;
                    }


                    // parent_status "1" to "5" maps to stat 0 to 4 and anything else leaves it at
                    // -1, which reaches the default branch below.
                    int stat=-1;
                    switch (parent_status) {
                        case "1":
                            stat=0;
                            break;
                        case "2":
                            stat=1;
                            break;
                        case "3":
                            stat=2;
                            break;
                        case "4":
                            stat=3;
                            break;
                        case "5":
                            stat = 4;
                            break;
                    }
                    // Arrived, left and nearby use the normal status color, while waiting and
                    // did-not-come use the red color; for example parent_status "3" gives stat 2,
                    // shown as waiting in red.
                    switch (stat) {
                        case 0:
                            parentStatusValue.setText(getResources().getString(R.string.parent_arrived));
                            parentStatusValue.setTextColor(getResources().getColor(R.color.child_status_color));
                            break;
                        case 1:
                            parentStatusValue.setText(getResources().getString(R.string.parent_left));
                            parentStatusValue.setTextColor(getResources().getColor(R.color.child_status_color));
                            break;
                        case 2:

                            parentStatusValue.setText(getResources().getString(R.string.parent_waiting));
                            parentStatusValue.setTextColor(getResources().getColor(R.color.perent_red_status_color));

                            break;
                        case 3:
                            parentStatusValue.setText(getResources().getString(R.string.parent_dint_come));
                            parentStatusValue.setTextColor(getResources().getColor(R.color.perent_red_status_color));

                            break;
                        case 4:
                            parentStatusValue.setText(getResources().getString(R.string.nearBy));
                            parentStatusValue.setTextColor(getResources().getColor(R.color.child_status_color));

                            break;
                        // Unknown parent_status values, stat -1, display the same text and red
                        // color as stat 3.
                        default:
                            parentStatusValue.setText(getResources().getString(R.string.parent_dint_come));
                            parentStatusValue.setTextColor(getResources().getColor(R.color.perent_red_status_color));

                            break;
                    }

                    // Shows who is collecting the student, using the same 1 to 4 codes as the
                    // status switch above; other codes leave the layout's default text.
                    switch (pickupBy) {
                        case "1":
                            parentTv.setText(getResources().getString(R.string.father));
                            break;
                        case "2":
                            parentTv.setText(getResources().getString(R.string.mother));
                            break;
                        case "3":
                            parentTv.setText(getResources().getString(R.string.guardian));
                            break;
                        case "4":
                            parentTv.setText(getResources().getString(R.string.driver));
                            break;
                        default:
                            break;
                    }


                    // The card is added only after all its fields are set, so partially filled
                    // cards never appear.
                    llStudentList.addView(studentCard);


                } while (cursor.moveToNext());
            }else {
                nothingtv.setVisibility(View.VISIBLE);
                llStudentList.setVisibility(View.GONE);
            }
            cursor.close();
        }
    }

    /**
     * Starts a self-repeating refresh: the runnable downloads if online, otherwise shows a short
     * toast, and always schedules itself again five seconds later.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new handler and runnable are built on every resume, and onPause removes only the
        // runnable held in timedTask at that moment.
        handler = new Handler();
        timedTask = new Runnable() {
            @Override
            public void run() {
                if (cc.isOnline()) {
                    new GetStudentListFromServer().execute();
                } else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.slowinternettitle),Toast.LENGTH_SHORT).show();
                }
                Log.e("handler","running");
                // Rescheduling happens whether or not a download started, so the loop keeps going
                // while offline until onPause cancels it.
                handler.postDelayed(timedTask, 5000);
            }
        };
        /* call the runnable task for the first time */
        timedTask.run();
    }

    /**
     * Removing the pending callback stops the loop; a download already running still completes,
     * and its onPostExecute relies on isAdded before drawing.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(timedTask);
    }
}
