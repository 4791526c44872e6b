/*
 * Declares the two callbacks an activity uses to pass on results from started activities and from
 * permission requests.
 */
package me.ack.yackme.ota.common;

import android.content.Intent;

public interface GenericActivityResultMethods {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
