package com.velvabex.teacherappoasis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home screen: shows the student list, and the announcements at the tap of a button. With no
 * signed-in teacher, the fragments open the login screen themselves.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.studentsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new StudentListFragment());
            }
        });
        findViewById(R.id.announcementsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new AnnouncementFragment());
            }
        });
        if (savedInstanceState == null) {
            show(new StudentListFragment());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
