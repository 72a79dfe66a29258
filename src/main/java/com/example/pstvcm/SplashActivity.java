/*
 * Reads the device's ANDROID_ID, starts MainActivity with it as the DEVICE_ID extra, and finishes,
 * so going back from MainActivity does not return here.
 */
package com.example.pstvcm;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: starts MainActivity with this device's ANDROID_ID as DEVICE_ID. */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        startActivity(new Intent(this, MainActivity.class).putExtra("DEVICE_ID", deviceId));
        finish();
    }
}
