/*
 * Stand-in for the school's server behind Config.ip, which can't be had here. It answers the
 * Teacher_app_api calls that the app makes and serves the student photos, from the plain files
 * beside it (teachers.csv, students.csv, announcements.csv, student_image/), read at start.
 * Changes are kept in memory while it runs. JDK only.
 *
 * Start it from the project's root: java stubs/TeacherApiServer.java [port]  (8080 unless given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TeacherApiServer {
    /** The fields of a student that the student list answers with. */
    static final String[] STUDENT_FIELDS = {"student_id", "name", "class_name", "class_id", "section_name",
            "section_id", "student_photo", "driver_id", "pickup_by", "father_name", "mother_name", "guardian_name",
            "mobile", "mother_mobile", "guardian_mobile", "parent_photo", "parent_name", "parent_mobile",
            "student_status", "parent_status"};
    /** The fields of a student that an announcement carries beside its own. */
    static final String[] ANNOUNCED_STUDENT_FIELDS = {"student_id", "name", "class_name", "class_id",
            "section_name", "section_id", "student_photo"};
    static final String ON_THE_WAY = "2";

    final Path dir;
    final List<Map<String, String>> teachers, students, announcements;
    /** The last reset code issued for each e-mail, until it is spent. */
    final Map<String, String> resetCodes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer server;

    TeacherApiServer(Path dir) throws IOException {
        this.dir = dir;
        teachers = readCsv(dir.resolve("teachers.csv"));
        students = readCsv(dir.resolve("students.csv"));
        announcements = readCsv(dir.resolve("announcements.csv"));
    }

    public static void main(String[] args) throws IOException {
        TeacherApiServer s = start(Paths.get("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Teacher API stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    /** Serves the data in dir on the loopback address; port 0 takes a free port. */
    public static TeacherApiServer start(Path dir, int port) throws IOException {
        TeacherApiServer s = new TeacherApiServer(dir);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = null;
        String type = "application/json";
        if (path.length == 3 && path[0].equals("student_image")) {
            Path file = dir.resolve("student_image").resolve(path[1]).resolve(path[2]);
            body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            type = "image/png";
        } else {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            synchronized (this) {
                reply = answer(path, form);
            }
            if (reply != null) {
                body = reply.getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    /** The JSON reply to an API call, or null for a path that the API does not have. */
    String answer(String[] path, Map<String, String> form) {
        if (path.length < 2 || !path[0].equals("Teacher_app_api")) {
            return null;
        }
        switch (path[1]) {
            case "studentListTeacher":
                return studentList(pathParams(path));
            case "announcementListTeacher":
                return announcementList(pathParams(path));
            case "announcementStatusChangeTeacher":
                return changeAnnouncementStatus(form.get("announce_id"));
            case "loginTeacher":
                return login(form.get("Teacher_Email"), form.get("Password"));
            case "forgotPasswordTeacher":
                return issueResetCode(form.get("Teacher_Email"));
            case "changePasswordTeacher":
                return changePassword(form.get("Teacher_Email"), form.get("Auth_Code"), form.get("New_Password"));
            default:
                return null;
        }
    }

    String studentList(Map<String, String> ids) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> student : studentsOf(ids)) {
            rows.add(pick(student, STUDENT_FIELDS));
        }
        return list(rows);
    }

    String announcementList(Map<String, String> ids) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Map<String, String>> mine = studentsOf(ids);
        for (Map<String, String> announcement : announcements) {
            Map<String, String> student = find(mine, "student_id", announcement.get("student_id"));
            if (student != null) {
                Map<String, String> row = pick(student, ANNOUNCED_STUDENT_FIELDS);
                row.put("ann_status", announcement.get("ann_status"));
                row.put("announce_id", announcement.get("announce_id"));
                rows.add(row);
            }
        }
        return list(rows);
    }

    /** The teacher is on the way: so is the student of the announcement. */
    String changeAnnouncementStatus(String announceId) {
        Map<String, String> announcement = find(announcements, "announce_id", announceId);
        if (announcement == null) {
            return responseCode("0");
        }
        announcement.put("ann_status", ON_THE_WAY);
        Map<String, String> student = find(students, "student_id", announcement.get("student_id"));
        if (student != null) {
            student.put("student_status", ON_THE_WAY);
        }
        return responseCode("1");
    }

    String login(String email, String password) {
        Map<String, String> teacher = find(teachers, "email", email);
        if (teacher == null || !teacher.get("password").equals(password)) {
            return responseCode("0");
        }
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("responsecode", "1");
        reply.putAll(pick(teacher, new String[]{"teacher_id", "school_id", "branch_id"}));
        return json(reply);
    }

    /** Printing the new code stands in for the e-mail that would carry it. */
    String issueResetCode(String email) {
        if (find(teachers, "email", email) == null) {
            return responseCode("0");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(email, code);
        System.out.println("Reset code for " + email + ": " + code);
        return responseCode("1");
    }

    String changePassword(String email, String code, String newPassword) {
        Map<String, String> teacher = find(teachers, "email", email);
        if (teacher == null || code == null || !code.equals(resetCodes.get(email))
                || newPassword == null || newPassword.isEmpty()) {
            return responseCode("0");
        }
        teacher.put("password", newPassword);
        resetCodes.remove(email);
        return responseCode("1");
    }

    /** The students of the teacher, school and branch named in the request. */
    List<Map<String, String>> studentsOf(Map<String, String> ids) {
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> student : students) {
            if (student.get("teacher_id").equals(ids.get("teacher_id"))
                    && student.get("school_id").equals(ids.get("school_id"))
                    && student.get("branch_id").equals(ids.get("branch_id"))) {
                mine.add(student);
            }
        }
        return mine;
    }

    static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows) {
            if (row.get(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static Map<String, String> pick(Map<String, String> row, String[] keys) {
        Map<String, String> picked = new LinkedHashMap<>();
        for (String key : keys) {
            picked.put(key, row.get(key));
        }
        return picked;
    }

    /** ".../name/value/name/value" after the call's name, as a map. */
    static Map<String, String> pathParams(String[] path) {
        Map<String, String> params = new HashMap<>();
        for (int i = 2; i + 1 < path.length; i += 2) {
            params.put(path[i], path[i + 1]);
        }
        return params;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String list(List<Map<String, String>> rows) {
        if (rows.isEmpty()) {
            return responseCode("0");
        }
        StringBuilder reply = new StringBuilder("{\"responsecode\":\"1\",\"result_arr\":[");
        for (int i = 0; i < rows.size(); i++) {
            reply.append(i == 0 ? "" : ",").append(json(rows.get(i)));
        }
        return reply.append("]}").toString();
    }

    static String responseCode(String code) {
        return "{\"responsecode\":\"" + code + "\"}";
    }

    static String json(Map<String, String> object) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : object.entrySet()) {
            json.append(json.length() == 1 ? "" : ",").append(quote(field.getKey())).append(':')
                    .append(quote(field.getValue()));
        }
        return json.append('}').toString();
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** A header line of names, then a row a line; no value holds a comma. */
    static List<Map<String, String>> readCsv(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] names = lines.get(0).split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                String[] values = line.split(",", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], values[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
