/*
 * Tests the orientation plugin through Lua. Each test starts a CoronaActivity whose main.lua
 * requires plugin.orientation and defines show, which prints an event's name, phase and state. The
 * Printed rule captures that output, and the tests also check the activity's requested
 * orientation. The requested orientation is checked right after the Lua call, before settle(), so
 * it is set during that call. The event is printed only after settle() runs the main looper's
 * queued tasks.
 */
package plugin.orientation;

import static com.ansca.corona.LuaApp.lua;
import static com.ansca.corona.LuaApp.settle;
import static com.ansca.corona.LuaApp.start;
import static com.ansca.corona.LuaApp.turn;
import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.LuaApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {
    /**
     * Lua's print separates its values with tabs and ends with a newline, which gives the shape of
     * every expected string, e.g. "pluginorientationevent\torientation_changed\tlandscapeLeft\n".
     */
    private static final String APP = "function show(e) print(e.name, e.phase, e.state) end\n"
            + "orientation = require('plugin.orientation')\n";

    @Rule
    public final LuaApp.Printed printed = new LuaApp.Printed();

    @Test
    public void initRequestsTheOrientationAndSendsTheEvent() throws Exception {
        ActivityController<CoronaActivity> app = start(APP + "orientation.init('landscapeLeft', show)");
        // The name landscapeLeft maps to REVERSE_LANDSCAPE, and landscapeRight maps to LANDSCAPE
        // (see setOrientationSendsTheNewState).
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, app.get().getRequestedOrientation());
        settle();
        assertEquals("pluginorientationevent\torientation_changed\tlandscapeLeft\n", printed.toString());
    }

    @Test
    public void initRejectsAnUnknownName() throws Exception {
        ActivityController<CoronaActivity> app = start(APP + "orientation.init('upsideDown', show)");
        settle();
        // An unknown name leaves the orientation unrequested, prints a message and sends no event
        // to show.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.get().getRequestedOrientation());
        assertEquals("invalid orientation : upsideDown\n", printed.toString());
    }

    @Test
    public void setOrientationSendsTheNewState() throws Exception {
        ActivityController<CoronaActivity> app = start(APP + "orientation.init('portrait', show)");
        settle();
        // Drops the event that init printed, so only the event from setOrientation is compared.
        printed.reset();
        lua("orientation.setOrientation('landscapeRight')");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().getRequestedOrientation());
        settle();
        assertEquals("pluginorientationevent\torientation_changed\tlandscapeRight\n", printed.toString());
    }

    @Test
    public void setOrientationToTheSameNameSendsNothing() throws Exception {
        start(APP + "orientation.init('landscapeRight', show)");
        settle();
        printed.reset();
        lua("orientation.setOrientation('landscapeRight')");
        settle();
        assertEquals("", printed.toString());
    }

    @Test
    public void getOrientationReturnsTheLastName() {
        // There is no listener and no settle(). getOrientation sees the name at once because
        // setOrientation records it during the call.
        start(APP + "orientation.init('portrait') orientation.setOrientation('landscapeLeft') print(orientation.getOrientation())");
        assertEquals("landscapeLeft\n", printed.toString());
    }

    @Test
    public void turningTheDeviceWhileLandscapeFollowsIt() {
        // The accelerometer is added before start, as LuaApp.run does, so it already exists when
        // main.lua runs init.
        LuaApp.addAccelerometer();
        ActivityController<CoronaActivity> app = start(APP + "orientation.init('landscapeRight')");
        // turn(90) reads gravity as (-g, 0), the device turned clockwise onto its side. It is sent
        // to the listeners directly, so the orientation changes without settle(). turn(270) reads
        // as (+g, 0) and gives LANDSCAPE, which is reported as landscapeRight.
        turn(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, app.get().getRequestedOrientation());
        lua("print(orientation.getOrientation())");
        turn(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().getRequestedOrientation());
        lua("print(orientation.getOrientation())");
        assertEquals("landscapeLeft\nlandscapeRight\n", printed.toString());
    }

    @Test
    public void turningTheDeviceWhilePortraitKeepsPortrait() {
        LuaApp.addAccelerometer();
        ActivityController<CoronaActivity> app = start(APP + "orientation.init('portrait')");
        turn(90);
        // Only a landscape setting follows the device, so a portrait app stays PORTRAIT after the
        // turn.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.get().getRequestedOrientation());
    }

    @Test
    public void deviceDefaultOrientationFollowsTheConfiguration() {
        start(APP);
        // setQualifiers changes the application's configuration in place, and
        // getDeviceDefaultOrientation reports the new value each time.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, LuaLoader.getDeviceDefaultOrientation(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(Configuration.ORIENTATION_PORTRAIT, LuaLoader.getDeviceDefaultOrientation(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void exitingReleasesTheListenerAndTheSensor() throws Exception {
        LuaApp.addAccelerometer();
        ActivityController<CoronaActivity> app = start(APP + "orientation.init('landscapeRight', show)");
        settle();
        printed.reset();
        // destroy tells the plugin onExiting. Afterwards a turn leaves the orientation at
        // LANDSCAPE from init, and setOrientation prints nothing. lua() still works here because
        // CoronaEnvironment keeps the destroyed activity.
        app.destroy();
        turn(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().getRequestedOrientation());
        lua("orientation.setOrientation('landscapeLeft')");
        settle();
        assertEquals("", printed.toString());
    }
}
