package com.cocos.sdk.b2_erolabs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the activity and plays the engine's part, calling the static do* methods by
 * name from the file given with -Dcalls=FILE, one "method json" a line.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        B2ErolabsMainActivity activity = Robolectric.buildActivity(B2ErolabsMainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            String[] call = line.trim().split(" ", 2);
            Object ret = call.length > 1
                    ? B2ErolabsMainActivity.class.getMethod(call[0], String.class).invoke(null, call[1])
                    : B2ErolabsMainActivity.class.getMethod(call[0]).invoke(null);
            if (ret != null) {
                System.out.println(ret);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("activity finishing: " + activity.isFinishing());
    }
}
