// Stand-in for the sign-in service's credential of a verified phone number; not the real library.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    private final String phoneNumber;

    PhoneAuthCredential(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "PhoneAuthCredential " + phoneNumber;
    }
}
