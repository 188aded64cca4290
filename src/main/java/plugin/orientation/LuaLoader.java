/*
 * Keeps the app's screen in an orientation chosen from Lua and reports changes to a Lua listener.
 * Lua calls init or setOrientation with a name. Each stores a mode code in currentOrientation,
 * asks the activity for the matching fixed orientation, saves the name in lastOrientation and, 100
 * ms later on a timer thread, sends it through dispatchEvent. The sensor callback built in the
 * constructor reads currentOrientation to switch between the two landscape sides or to hold
 * portrait, and it rewrites lastOrientation without sending an event. Only init stores the
 * listener.
 */
package plugin.orientation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.OrientationEventListener;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Timer;
import java.util.TimerTask;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * Tilt listener that the constructor enables when the device can report orientation and that
     * onExiting disables.
     */
    OrientationEventListener orientationEventListener;
    /**
     * Name that init checks the listener against and that every dispatched event carries.
     */
    private static final String EVENT_NAME = "pluginorientationevent";
    /**
     * Registry reference to the Lua listener stored by init; REFNIL until then and again after
     * onExiting.
     */
    private int fListener = CoronaLua.REFNIL;
    /**
     * Mode chosen from Lua: -1 before any call, 0 for portrait, 1 for landscapeLeft, 2 for
     * landscapeRight.
     */
    int currentOrientation = -1;
    /**
     * Value reported by getOrientation and by events: the raw string given to init or
     * setOrientation, or a name that the sensor callback writes.
     */
    String lastOrientation = "";

    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);

        orientationEventListener = new OrientationEventListener(CoronaEnvironment.getCoronaActivity().getApplicationContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Both landscape modes let the device switch between the two landscape sides. In
                // mode 1 every reading enters this branch, and in mode 2 only readings from 81 to
                // 99 or from 261 to 279 do. The inner checks act only on those same bands, so both
                // modes give the same result. A reading of 180, or exactly 80, changes nothing.
                if (currentOrientation == 1 || (currentOrientation == 2 && ((orientation > 80 && orientation < 100) || (orientation > 260 && orientation < 280)) )) {

                    // Example: a reading of 90 requests reverse landscape and records
                    // landscapeLeft, and 270 requests landscape and records landscapeRight.
                    if (orientation > 80 && orientation < 100) {
                        CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        Log.v("reverse orientation", "" + orientation);
                        lastOrientation = "landscapeLeft";
                    } else if (orientation > 260 && orientation < 280) {
                        CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        Log.v("orientation  >260 < 280", "" + orientation);
                        lastOrientation = "landscapeRight";
                    }
                } else {
                    // Portrait mode requests portrait again on every reading, whatever the angle.
                    // Mode -1 also falls through to here and does nothing.
                    if (currentOrientation == 0)
                    {
                        CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        lastOrientation = "portrait";
                    }
                }

            }
        };

        // When the device cannot report orientation, only init and setOrientation change the
        // screen.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

    }

    /**
     * Reads the current configuration. Landscape stays landscape, and every other value, including
     * undefined, maps to portrait.
     */
    public static int getDeviceDefaultOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    @SuppressWarnings("unused")
    @Override
    public int invoke(LuaState L) {
        // All three Lua functions call into this instance, so they share its fields.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new setOrientationWrapper(),
                new getOrientationWrapper(),
                new InitWrapper()
        };
        // Stack index 1 holds the module name passed by require, which becomes the library name.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Note that this method will not be called the first time a Lua file calls
        // require("plugin.orientation") as that file has not yet been loaded.
    }

    @Override
    public void onStarted(CoronaRuntime coronaRuntime) {
    }

    @Override
    public void onSuspended(CoronaRuntime coronaRuntime) {
    }

    @Override
    public void onResumed(CoronaRuntime coronaRuntime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
        // Stops the sensor callbacks, so they no longer request orientations after the runtime
        // exits.
        orientationEventListener.disable();

    }

    // [Lua] orientation.setOrientation( [ "portrait" / "landscapeLeft" / "landscapeRight" ] )
    private class setOrientationWrapper implements NamedJavaFunction {
        // This method returns the name of the Lua function which is exposed by this class.
        @Override
        public String getName() {
            return "setOrientation";
        }

        @Override
        public int invoke(LuaState L) {
            return setOrientation(L);
        }
    }

    /**
     * Queues the Lua call onto the runtime thread, since the callers run on timer threads. The
     * event gets phase orientation_changed and state set to message.
     */
    public void dispatchEvent(final String message) {
        CoronaEnvironment.getCoronaActivity()
                .getRuntimeTaskDispatcher()
                .send(new CoronaRuntimeTask() {


                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        final LuaState state = runtime.getLuaState();

                        // Create OBJ for java callback events
                        CoronaLua.newEvent(state, EVENT_NAME);

                        state.pushString("orientation_changed");
                        state.setField(-2, "phase");

                        state.pushString(message);
                        state.setField(-2, "state");

                        // Errors raised while dispatching to the listener are dropped inside the
                        // task.
                        try {
                            CoronaLua.dispatchEvent(state, fListener, 0);

                        } catch (Exception e) {
                        }


                    }
                });

    }

    private class InitWrapper implements NamedJavaFunction {
        // This method returns the name of the Lua function which is exposed by this class.
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    // [Lua] orientation.init( [ "portrait" / "landscapeLeft" / "landscapeRight" ] )
    public int init(LuaState L) {
        // Set the Lua listener reference.
        if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
            // The old reference is released before the new one is taken, so repeated init calls do
            // not pile up references. If the second argument is not a listener, the previous
            // listener stays in place.
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, 2);
        }

        // Names are matched with contains, tested in the order portrait, landscapeLeft,
        // landscapeRight, so landscapeLeftX counts as landscapeLeft.
        String orientation = L.checkString(1);
        if (orientation == null) {
            orientation = "portrait";
        }

        // An unmatched name prints a message and returns with no state change and no event.
        if (!orientation.contains("portrait") && !orientation.contains("landscapeLeft") && !orientation.contains("landscapeRight")) {
            System.out.println("invalid orientation : " + orientation);
            return 0;
        }

        if (orientation.contains("portrait")) {
            currentOrientation = 0;
            CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.contains("landscapeLeft")) {
            currentOrientation = 1;
            CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (orientation.contains("landscapeRight")) {
            currentOrientation = 2;
            CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        lastOrientation = orientation;

        // The timer task reads lastOrientation when it fires, so any value written in the 100 ms
        // before that is the one sent. cancel then ends the timer's thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Dispatch the event after a short delay.
                dispatchEvent(lastOrientation);
                timer.cancel();
            }
        }, 100);

        return 0;
    }

    // [Lua] orientation.setOrientation( [ "portrait" / "landscapeLeft" / "landscapeRight" ] )
    public int setOrientation(LuaState L) {
        // Same validation and mapping as init, but the listener is left as it is.
        String orientation = L.checkString(1);
        if (orientation == null) {
            orientation = "portrait";
        }

        if (!orientation.contains("portrait") && !orientation.contains("landscapeLeft") && !orientation.contains("landscapeRight")) {
            System.out.println("invalid orientation : " + orientation);
            return 0;
        }

        if (orientation.contains("portrait")) {
            currentOrientation = 0;
            CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.contains("landscapeLeft")) {
            currentOrientation = 1;
            CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (orientation.contains("landscapeRight")) {
            currentOrientation = 2;
            CoronaEnvironment.getCoronaActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The orientation has already been requested again, so only the event is skipped. Example:
        // with lastOrientation portrait, a call with portrait returns here. The isEmpty check
        // matters because every string contains the empty string.
        if (!lastOrientation.isEmpty() && orientation.contains(lastOrientation)) {
            // Orientation is not changed
            return 0;
        }

        lastOrientation = orientation;

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Dispatch the event after a short delay.
                dispatchEvent(lastOrientation);
                timer.cancel();
            }
        }, 100);

        return 0;
    }

    private class getOrientationWrapper implements NamedJavaFunction {
        // This method returns the name of the Lua function which is exposed by this class.
        @Override
        public String getName() {
            return "getOrientation";
        }

        @Override
        public int invoke(LuaState L) {
            return getOrientation(L);
        }
    }

    // [Lua] orientation.getOrientation( )
    public int getOrientation(LuaState L) {
        // Empty string before any init, setOrientation or sensor update.
        L.pushString(lastOrientation);
        return 1;
    }

}
