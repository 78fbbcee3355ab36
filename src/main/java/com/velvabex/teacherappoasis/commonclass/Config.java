package com.velvabex.teacherappoasis.commonclass;

/**
 * Where the school's server lives. Both are assignable, so a run can point the app at another port.
 */
public class Config {
    /** Base URL of the server's API, ending in "/". */
    public static String ip = "http://127.0.0.1:8080/";
    /** Base URL of the student photos, followed by school id + "/student" + student id + ".png". */
    public static String student_image_ip = ip + "student_image/";
}
