package me.ack.yackme.ota.common;

import android.os.Bundle;

// Mirrors the lifecycle methods that Activities (or Fragments) can implement
public interface GenericActivityLifecycleMethods {
    /**
     * Signatures match the Activity callbacks, so an Activity can pass each call on unchanged.
     */
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
}
