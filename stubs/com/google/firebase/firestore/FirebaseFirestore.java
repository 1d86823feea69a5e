// Stand-in for Cloud Firestore's entry point: collections are read from a local JSON file named
// by the system property "firestore.json"; nothing is fetched over the network.
package com.google.firebase.firestore;

public final class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            // Needs no initialized FirebaseApp here, unlike the real getInstance, which throws
            // without one.
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
