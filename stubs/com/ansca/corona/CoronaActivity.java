// Stand-in for the Corona runtime's CoronaActivity: holds the runtime, runs the app's main.lua (its source in the
// intent's "main.lua" extra) and tells the runtime listeners of its lifecycle.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
    final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
    CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        runtime = new CoronaRuntime();
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        tell(listener -> listener.onLoaded(runtime));
        // The source comes from the intent, unlike the Corona runtime, which runs the main.lua
        // built into the app.
        runtime.run(getIntent().getStringExtra("main.lua"), "main.lua");
        tell(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        tell(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        tell(listener -> listener.onResumed(runtime));
    }

    @Override
    protected void onDestroy() {
        tell(listener -> listener.onExiting(runtime));
        super.onDestroy();
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }

    private void tell(Consumer<CoronaRuntimeListener> call) {
        for (CoronaRuntimeListener listener : listeners) {
            call.accept(listener);
        }
    }
}
