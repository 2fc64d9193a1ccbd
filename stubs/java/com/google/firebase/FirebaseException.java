// Stand-in for the sign-in service's exception (phone verification); not the real library.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
