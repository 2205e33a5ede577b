// Stand-in for Capacitor's Android library (com.getcapacitor): the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
