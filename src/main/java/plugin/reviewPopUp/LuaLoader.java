/*
 * Prompts an in-app store review from Lua, with one path for the Samsung store and another for
 * Google Play. init stores a listener and prepares. On the Samsung path it reads a flag from the
 * Samsung store app's meta data. On the other path it builds a ReviewManager and requests a
 * ReviewInfo. The outcome reaches the listener as a reviewPopUp event with status ready or error.
 * show then requests authority by broadcast and opens the returned link, or launches the Play flow
 * and reports to an optional per-call listener. On the Play path, show does nothing until init's
 * request has succeeded.
 */
package plugin.reviewPopUp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.purchasing.StoreServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private int fListener = CoronaLua.REFNIL; // This is the Lua ID of the Lua function that will handle the event. CoronaLua.*REF family of functions hold a "pointer" of sorts which allows us to reference Lua objects not on the Lua stack.
    /**
     * Set only on init's Play path, to either the real or the fake manager. show uses it to launch
     * the flow.
     */
    private ReviewManager manager;
    /**
     * Filled only when the review-flow request succeeds. While it is null, show's Play path does
     * nothing.
     */
    private ReviewInfo reviewInfo;
    /**
     * The Samsung response receiver currently registered. Each Samsung show replaces it, and
     * onExiting removes it.
     */
    private BroadcastReceiver fBroadcastReceiver;

    public LuaLoader() {
        // Registering lets onExiting unregister the Samsung receiver when the runtime ends.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @SuppressWarnings("unused")
    @Override
    public int invoke(LuaState L) {

        // Exposes init and show under the library name that require passes at stack index 1.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new show()
        };
        String libName = L.toString(1);
        L.register(libName, luaFunctions);
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Note that this method will not be called the first time a Lua file calls require("plugin.reviewPopUp") as that file has not yet been loaded.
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
        // A receiver exists only after a Samsung show. Setting the field to null stops a second
        // exit from unregistering it twice.
        if (fBroadcastReceiver != null) {
            CoronaEnvironment.getCoronaActivity().unregisterReceiver(fBroadcastReceiver);
            fBroadcastReceiver = null;
        }
    }

    /**
     * Queues a reviewPopUp event to the runtime thread, with the text in its message field. Errors
     * raised by the listener are dropped.
     */
    public void dispatchEvent(final String message) {
        CoronaEnvironment.getCoronaActivity()
            .getRuntimeTaskDispatcher()
            .send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    final LuaState state = runtime.getLuaState();
                    CoronaLua.newEvent(state, "reviewPopUp");

                    state.pushString(message);
                    state.setField(-2, "message");

                    try {
                        CoronaLua.dispatchEvent(state, fListener, 0);
                    } catch (Exception e) {
                    }
                }
            });
    }

    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // The previous reference is released first. Unlike show, init stores argument 1
            // without an isListener check.
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, 1);
            // Taken for builds that target the samsung store, and also when no activity exists.
            if (StoreServices.getTargetedAppStoreName().equals("samsung") || CoronaEnvironment.getCoronaActivity() == null) {
                ApplicationInfo ai = null;
                try {
                    // The flag is read from the Samsung store app's own meta data. If that app is
                    // not installed, the lookup throws, the trace is printed and ai stays null.
                    ai = CoronaEnvironment.getApplicationContext().getPackageManager().getApplicationInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Bundle bundle = ai != null ? ai.metaData : null;
                // Bundle.getInt yields 0 for a missing key, so a missing app, a null bundle or an
                // absent flag all give 0. Example: a value of 1 reports ready, and 0 reports
                // error.
                int cnt = bundle != null ? bundle.getInt("com.sec.android.app.samsungapps.review.inappReview") : 0;
                if (cnt > 0) {
                    // Like every event here, this one is queued to the runtime thread through the
                    // dispatcher instead of touching Lua on the calling thread.
                    CoronaEnvironment.getCoronaActivity()
                            .getRuntimeTaskDispatcher()
                            .send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    final LuaState state = runtime.getLuaState();
                                    CoronaLua.newEvent(state, "reviewPopUp");

                                    state.pushString("ready");
                                    state.setField(-2, "status");

                                    try {
                                        CoronaLua.dispatchEvent(state, fListener, 0);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                } else {
                    // This error event also carries an error field with a fixed explanation.
                    CoronaEnvironment.getCoronaActivity()
                            .getRuntimeTaskDispatcher()
                            .send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    final LuaState state = runtime.getLuaState();
                                    CoronaLua.newEvent(state, "reviewPopUp");

                                    state.pushString("error");
                                    state.setField(-2, "status");

                                    state.pushString("does not support in-app review function");
                                    state.setField(-2, "error");

                                    try {
                                        CoronaLua.dispatchEvent(state, fListener, 0);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                }
            } else {

                // A true boolean at argument 2 selects FakeReviewManager, the Play testing class
                // that does not show real review UI. Anything else, including a missing argument,
                // uses the real manager.
                if (L.isBoolean(2) && L.toBoolean(2)) {
                    manager = new FakeReviewManager(CoronaEnvironment.getCoronaActivity());
                } else {
                    manager = ReviewManagerFactory.create(CoronaEnvironment.getCoronaActivity());
                }

                // The request is asynchronous. init returns before it finishes, and the outcome
                // arrives only through the listener.
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            // reviewInfo is stored before the ready event is queued, so a show
                            // called in response to ready finds it.
                            reviewInfo = task.getResult();

                            CoronaEnvironment.getCoronaActivity()
                                    .getRuntimeTaskDispatcher()
                                    .send(new CoronaRuntimeTask() {
                                        @Override
                                        public void executeUsing(CoronaRuntime runtime) {
                                            final LuaState state = runtime.getLuaState();
                                            CoronaLua.newEvent(state, "reviewPopUp");

                                            state.pushString("ready");
                                            state.setField(-2, "status");

                                            try {
                                                CoronaLua.dispatchEvent(state, fListener, 0);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                        } else {

                            CoronaEnvironment.getCoronaActivity()
                                    .getRuntimeTaskDispatcher()
                                    .send(new CoronaRuntimeTask() {
                                        @Override
                                        public void executeUsing(CoronaRuntime runtime) {
                                            final LuaState state = runtime.getLuaState();
                                            CoronaLua.newEvent(state, "reviewPopUp");

                                            state.pushString("error");
                                            state.setField(-2, "status");

                                            // The failed task's exception message becomes the
                                            // error field.
                                            state.pushString(task.getException().getMessage());
                                            state.setField(-2, "error");

                                            try {
                                                CoronaLua.dispatchEvent(state, fListener, 0);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
            // Returns no values to Lua on any path.
            return 0;
        }
    }

    private class show implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            // 0 and false mean there is no per-call listener. show sends events only when one was
            // given.
            int listener = 0;

            boolean isListener = false;
            if (CoronaLua.isListener(L, 1, "reviewPopUp")) {
                // This reference is separate from fListener, so show's events go to this listener
                // and not to init's.
                listener = CoronaLua.newRef(L, 1);
                isListener = true;
            }

            // Anonymous classes can capture only effectively final locals. listener and isListener
            // are reassigned above, so the callbacks use these copies instead.
            int listenerCallBack = listener;
            boolean isListenerCall = isListener;

            if (StoreServices.getTargetedAppStoreName().equals("samsung")) {
                // The request names the app's own package, so the store app can answer about that
                // app's review authority.
                Intent intent = new Intent("com.sec.android.app.samsungapps.REQUEST_INAPP_REVIEW_AUTHORITY");
                intent.setPackage("com.sec.android.app.samsungapps");
                intent.putExtra("callerPackage", CoronaEnvironment.getApplicationContext().getPackageName());

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction("com.sec.android.app.samsungapps.RESPONSE_INAPP_REVIEW_AUTHORITY");
                // Unregistering the old receiver keeps only one registration at a time across
                // repeated show calls.
                if (fBroadcastReceiver != null) {
                    CoronaEnvironment.getCoronaActivity().unregisterReceiver(fBroadcastReceiver);
                }
                fBroadcastReceiver = new BroadcastReceiver () {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(intent == null)
                            return;

                        // A response without authority only prints a warning. On this path nothing
                        // reaches Lua, whether the review opens or not.
                        boolean authority = intent.getBooleanExtra("hasAuthority",false);
                        if(authority == false)
                        {
                            System.out.println("WARNING: you don't have authority to write a review");
                            return;
                        }
                        // The store app supplies the deep link, and it is opened with the store
                        // app as the only target.
                        String deeplinkURI = intent.getStringExtra("deeplinkUri");
                        Intent deeplinkIntent = new Intent();
                        deeplinkIntent.setData(Uri.parse(deeplinkURI));
                        deeplinkIntent.setPackage("com.sec.android.app.samsungapps");
                        deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        CoronaEnvironment.getCoronaActivity().startActivity(deeplinkIntent);
                    }
                };
                // The receiver is registered before the request is sent, so it is already
                // listening when the response broadcast arrives.
                CoronaEnvironment.getCoronaActivity().registerReceiver(fBroadcastReceiver, iFilter);
                CoronaEnvironment.getCoronaActivity().sendBroadcast(intent);
            } else {
                // Without a ReviewInfo from a successful init, this branch does nothing and sends
                // no event.
                if (reviewInfo != null) {
                    Task<Void> flow = manager.launchReviewFlow(CoronaEnvironment.getCoronaActivity(), reviewInfo);
                    // A failed launch sends status error with the exception message, but only when
                    // a per-call listener was given.
                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (isListenerCall) {
                                CoronaEnvironment.getCoronaActivity()
                                        .getRuntimeTaskDispatcher()
                                        .send(new CoronaRuntimeTask() {
                                            @Override
                                            public void executeUsing(CoronaRuntime runtime) {
                                                final LuaState state = runtime.getLuaState();
                                                CoronaLua.newEvent(state, "reviewPopUp");

                                                state.pushString("error");
                                                state.setField(-2, "status");

                                                state.pushString(e.getMessage());
                                                state.setField(-2, "error");

                                                try {
                                                    CoronaLua.dispatchEvent(state, listenerCallBack, 0);
                                                } catch (Exception e1) {
                                                }
                                            }
                                        });
                            }
                        }
                    });
                    // Complete listeners run on both success and failure. A failed launch
                    // therefore also yields a completed event, so completed only means the flow
                    // ended.
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The extra null checks skip the event if the activity or its
                            // dispatcher is gone by the time the flow ends.
                            if (isListenerCall && CoronaEnvironment.getCoronaActivity() != null && CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher() != null) {
                                CoronaEnvironment.getCoronaActivity()
                                        .getRuntimeTaskDispatcher()
                                        .send(new CoronaRuntimeTask() {
                                            @Override
                                            public void executeUsing(CoronaRuntime runtime) {
                                                final LuaState state = runtime.getLuaState();
                                                CoronaLua.newEvent(state, "reviewPopUp");

                                                state.pushString("completed");
                                                state.setField(-2, "status");

                                                try {
                                                    CoronaLua.dispatchEvent(state, listenerCallBack, 0);
                                                } catch (Exception e) {
                                                }
                                                // The per-call reference is released here, after the
                                                // completed event.
                                                CoronaLua.deleteRef(state, listenerCallBack);
                                            }
                                        });
                            }
                        }
                    });
                }

            }

            return 0;
        }
    }
}
