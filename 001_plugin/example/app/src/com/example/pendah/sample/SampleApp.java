package com.example.pendah.sample;

import android.app.Application;

/**
 * The manifest's application class. It has no onCreate: the transform adds one that calls
 * PendahSDK.init.
 */
public class SampleApp extends Application {
}
