package com.bytedance.pendah.sdk.screenshot;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The capture and preview tests: ShotTestApp, a data folder for the API stand-in, stopped after. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShotTestApp.class)
public abstract class ShotTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        ShotTestApp.server.stop();
    }
}
