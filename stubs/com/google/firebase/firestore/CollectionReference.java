// Stand-in for Cloud Firestore's CollectionReference: get() reads the collection from the JSON
// file named by the system property "firestore.json" (an object mapping collection names to
// arrays of document objects).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CollectionReference {

    static final String FILE_PROPERTY = "firestore.json";

    private final String name;

    CollectionReference(String name) {
        this.name = name;
    }

    /**
     * With no property, no file or no such collection, the task succeeds with no documents. An
     * unreadable file or malformed JSON fails the task.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            // The task is already complete when returned, whereas the real get() completes later.
            return Tasks.forResult(new QuerySnapshot(documents));
        }
        try {
            JSONArray array = new JSONObject(readFile(path)).optJSONArray(name);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    documents.add(new QueryDocumentSnapshot(array.getJSONObject(i)));
                }
            }
        } catch (IOException | JSONException e) {
            // Fails with the raw IOException or JSONException, not a FirebaseFirestoreException as
            // the real get() does.
            return Tasks.forException(e);
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    private static String readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
