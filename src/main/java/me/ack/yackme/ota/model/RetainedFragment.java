/*
 * Keeps an OTAFile in a fragment that has no view and asks in onCreate to be retained, so the same
 * instance, and the file it holds, outlives the activity being recreated on a configuration
 * change.
 */
package me.ack.yackme.ota.model;

import android.app.Fragment;
import android.os.Bundle;

import com.telnetia.telnetia_ble_ota.OTAFile;

/**
 * A fragment without a view that is kept across Activity recreation, holding the OTA file.
 */
public class RetainedFragment extends Fragment {
    private OTAFile file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public OTAFile getFile() {
        return file;
    }

    public void setFile(OTAFile file) {
        this.file = file;
    }
}
