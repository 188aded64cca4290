/*
 * Tests the reviewPopUp plugin on two paths, chosen by the targetedAppStore system property that
 * StoreServices reads ("google" when unset). On Google Play, init either reports ready in test
 * mode or reports the Play library's error. On the Galaxy Store, the plugin checks the store
 * package's metadata. show() then broadcasts an authority request to the store, and the store's
 * response broadcast decides whether the review page opens. show prints each event's name, status
 * and error.
 */
package plugin.reviewPopUp;

import static com.ansca.corona.LuaApp.settle;
import static com.ansca.corona.LuaApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.LuaApp;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.model.ReviewErrorCode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewPopUpTest {
    /**
     * Printing nil gives "nil", so an event without an error ends in "\tnil".
     */
    private static final String APP = "function show(e) print(e.name, e.status, e.error) end\n"
            + "reviewPopUp = require('plugin.reviewPopUp')\n";
    private static final String STORE = "com.sec.android.app.samsungapps";

    @Rule
    public final LuaApp.Printed printed = new LuaApp.Printed();

    @After
    public void targetGooglePlay() {
        // The property is global to the JVM, so it is cleared after each test to let the next test
        // fall back to "google".
        System.clearProperty("targetedAppStore");
    }

    @Test
    public void initInTestModeIsReady() throws Exception {
        // The second argument true is test mode, which reports ready even though Robolectric has
        // no Play Store.
        start(APP + "reviewPopUp.init(show, true)");
        settle();
        assertEquals("reviewPopUp\tready\tnil\n", printed.toString());
    }

    @Test
    public void initWithoutThePlayStoreSendsPlaysError() throws Exception {
        start(APP + "reviewPopUp.init(show)");
        settle();
        // The expected text is built from the same ReviewException the Play library raises when
        // the Play Store is missing, instead of being written out.
        String error = new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND).getMessage();
        assertEquals("reviewPopUp\terror\t" + error + "\n", printed.toString());
    }

    @Test
    public void showAfterReadyCompletes() throws Exception {
        // show is called from the ready listener, and its own listener prints completed.
        start(APP + "reviewPopUp.init(function(e) if e.status == 'ready' then reviewPopUp.show(show) end end, true)");
        settle();
        assertEquals("reviewPopUp\tcompleted\tnil\n", printed.toString());
    }

    @Test
    public void showBeforeReadySendsNothing() throws Exception {
        // Without test mode init fails and never reaches ready, so this show sends nothing.
        start(APP + "reviewPopUp.init(function() end) reviewPopUp.show(show)");
        settle();
        assertEquals("", printed.toString());
    }

    @Test
    public void initOnGalaxyStoreWithReviewSupportIsReady() throws Exception {
        System.setProperty("targetedAppStore", "samsung");
        // Installs a Galaxy Store package whose metadata holds STORE + ".review.inappReview" = 1,
        // which is how review support is read here.
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putInt(STORE + ".review.inappReview", 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        start(APP + "reviewPopUp.init(show)");
        settle();
        assertEquals("reviewPopUp\tready\tnil\n", printed.toString());
    }

    @Test
    public void initWithoutTheGalaxyStoreSendsAnError() throws Exception {
        System.setProperty("targetedAppStore", "samsung");
        // No store package is installed, so init reports the error.
        start(APP + "reviewPopUp.init(show)");
        settle();
        assertEquals("reviewPopUp\terror\tdoes not support in-app review function\n", printed.toString());
    }

    @Test
    public void showOnGalaxyStoreWithAuthorityOpensTheReviewOnce() throws Exception {
        // Two show() calls open only one review: the second getNextStartedActivity is null. A
        // response sent after destroy starts nothing, so the plugin stops answering on exit.
        ActivityController<CoronaActivity> app = showOnGalaxyStore("reviewPopUp.show() reviewPopUp.show()", true);
        Intent review = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("samsungapps://AppRating/test", review.getDataString());
        assertEquals(STORE, review.getPackage());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        app.destroy();
        answer(true);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void showOnGalaxyStoreWithoutAuthorityOpensNothing() throws Exception {
        ActivityController<CoronaActivity> app = showOnGalaxyStore("reviewPopUp.show()", false);
        // With hasAuthority false no activity starts, and only the warning is printed.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertEquals("WARNING: you don't have authority to write a review\n", printed.toString());
    }

    // Runs show() on the Galaxy Store, checks its request and answers it as the store does.
    private ActivityController<CoronaActivity> showOnGalaxyStore(String shows, boolean hasAuthority) throws Exception {
        System.setProperty("targetedAppStore", "samsung");
        ActivityController<CoronaActivity> app = start(APP + shows);
        Application context = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // The request is already among the broadcasts when start returns, so main.lua's show()
        // sends it at once. The request names the store package and carries this app's package as
        // callerPackage.
        assertEquals(STORE + ".REQUEST_INAPP_REVIEW_AUTHORITY", sent.get(0).getAction());
        assertEquals(STORE, sent.get(0).getPackage());
        assertEquals(context.getPackageName(), sent.get(0).getStringExtra("callerPackage"));
        answer(hasAuthority);
        return app;
    }

    private void answer(boolean hasAuthority) throws Exception {
        // Acts as the store's response. deeplinkUri is the data that
        // showOnGalaxyStoreWithAuthorityOpensTheReviewOnce expects in the started intent. settle()
        // delivers the broadcast on the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(STORE + ".RESPONSE_INAPP_REVIEW_AUTHORITY")
                .putExtra("hasAuthority", hasAuthority).putExtra("deeplinkUri", "samsungapps://AppRating/test"));
        settle();
    }

    @Test
    public void dispatchEventSendsTheMessageToTheListener() throws Exception {
        start(APP + "reviewPopUp.init(function(e) print(e.name, e.message) end, true)");
        settle();
        printed.reset();
        // LuaApp.loaded finds the plugin's LuaLoader among the runtime listeners. dispatchEvent
        // sends an event named reviewPopUp with the given message to the listener from init.
        LuaApp.loaded(LuaLoader.class).dispatchEvent("hello");
        settle();
        assertEquals("reviewPopUp\thello\n", printed.toString());
    }
}
