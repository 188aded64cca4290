package com.ansca.corona;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs a Lua file as the app's main.lua in a CoronaActivity, with Robolectric as the Android host, lets
 * the queued events run until a quiet time passes, turns the device to the given angles and destroys the activity.
 * Settings: -Dlua=file (example/main.lua when none), -DtargetedAppStore=samsung, -Dangles=90,270.
 * The tests start their Lua through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaApp {
    @Test
    public void run() throws Exception {
        String angles = System.getProperty("angles", "");
        if (!angles.isEmpty()) {
            addAccelerometer();
        }
        ActivityController<CoronaActivity> app = start(new String(Files.readAllBytes(Paths.get(System.getProperty("lua", "example/main.lua"))), UTF_8));
        settle();
        for (String angle : angles.split(",")) {
            if (!angle.isEmpty()) {
                turn(Integer.parseInt(angle.trim()));
                System.out.println("turned to " + angle.trim() + ": requested orientation " + app.get().getRequestedOrientation());
            }
        }
        app.destroy();
        settle();
    }

    public static ActivityController<CoronaActivity> start(String mainLua) {
        return Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main.lua", mainLua)).setup();
    }

    // Runs more Lua in the running app.
    public static void lua(String chunk) {
        CoronaEnvironment.activity.runtime.run(chunk, "lua");
    }

    // The plugin that the running app loaded, as the runtime holds it.
    public static <T> T loaded(Class<T> type) {
        return CoronaEnvironment.activity.listeners.stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    // Runs the main thread's queued events until none came for a quiet time: the plugins send some from other threads.
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 500; Thread.sleep(10)) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    public static void addAccelerometer() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    // Gravity as the accelerometer reads it when the device is turned clockwise by degrees from portrait.
    public static void turn(int degrees) {
        double turn = Math.toRadians(degrees);
        float[] gravity = {(float) (-SensorManager.GRAVITY_EARTH * Math.sin(turn)), (float) (SensorManager.GRAVITY_EARTH * Math.cos(turn)), 0};
        SensorEvent event = SensorEventBuilder.newBuilder(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity).build();
        shadowOf(sensors()).sendSensorEventToListeners(event);
    }

    // What the app prints during a test, in place of the standard output.
    public static class Printed extends ExternalResource {
        private final PrintStream stdout = System.out;
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        @Override
        protected void before() {
            System.setOut(new PrintStream(printed, true));
        }

        @Override
        protected void after() {
            System.setOut(stdout);
        }

        public void reset() {
            printed.reset();
        }

        @Override
        public String toString() {
            return printed.toString();
        }
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
