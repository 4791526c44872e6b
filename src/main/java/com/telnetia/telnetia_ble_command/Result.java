/*
 * Only the response code can change, and it stays 0 until setResponseCode is called. The group and
 * the response body are fixed when the Result is made.
 */
package com.telnetia.telnetia_ble_command;

/**
 * A response to a command: its group, its body and its response code (0 unless set).
 */
final class Result {
    final int group;
    final String response;
    int responseCode = 0;

    Result(int group, String response) {
        this.group = group;
        this.response = response;
    }

    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
