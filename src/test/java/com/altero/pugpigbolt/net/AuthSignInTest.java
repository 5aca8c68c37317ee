/*
 * Drives sign-in from start to finish against a local ContentServer whose handlers answer the auth
 * endpoints. The steps are a wrong and then a right password on LoginModalActivity's form, linking
 * a subscription through RegisterReceiptViewController, signing out, and auto-login by location.
 * PostingWebView keeps the URL and body the link page posts, so the test can read them. The
 * handlers share two things with the test: a `linked` flag the verify handler reads and a
 * `signedOut` list the sign-out handler fills. The steps must run in this order, since each starts
 * from the auth state the one before left, and the finally block resets the requires_login flag
 * and stops the server.
 */
package com.altero.pugpigbolt.net;

import static com.altero.pugpigbolt.net.AuthTesting.await;
import static com.altero.pugpigbolt.net.AuthTesting.body;
import static com.altero.pugpigbolt.net.AuthTesting.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.contentserver.ContentServer;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sign in with the login screen, feed entitlement, sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthSignInTest.PostingWebView.class)
public class AuthSignInTest {
    /** Records what a WebView posts (Robolectric's own WebView shadow does not). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read what the last postUrl call stored without reaching the
         * shadow instance; each post overwrites the one before, and both stay null until something
         * posts.
         */
        static String url, body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            // Decodes the posted bytes with the platform default charset; the test only checks an
            // ASCII prefix of the result.
            PostingWebView.body = new String(postData);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The sign-in form the login screen shows. */
    private static class Form {
        final EditText username, password;
        final Button signIn, signOut;
        final TextView error;

        /**
         * Calling setup() first runs the activity through create, start and resume, so the views
         * exist when they are looked up below.
         */
        Form(ActivityController<LoginModalActivity> controller) {
            controller.setup();
            LoginModalActivity activity = controller.get();
            username = activity.findViewById(R.id.auth_username);
            password = activity.findViewById(R.id.auth_password);
            signIn = activity.findViewById(R.id.auth_sign_in);
            signOut = activity.findViewById(R.id.auth_sign_out);
            error = activity.findViewById(R.id.auth_error);
        }
    }

    @Test
    public void signInUnlocksEntitledFeedsAndSignOutLocksThem() throws Exception {
        // AuthTesting.server retries while the port is taken, so a run that overlaps another waits
        // instead of failing at once.
        ContentServer server = AuthTesting.server(tmp.newFolder());
        List<String> signedOut = new ArrayList<>();
        // Set to true only once the link step is under way; the verify_subscription handler reads
        // it to decide whether to add news-world.
        AtomicBoolean linked = new AtomicBoolean();
        try {
            server.handle("/auth/sign_in", exchange -> {
                String body = body(exchange);
                // Only the exact reader/secret form body or the location body sent by the
                // auto-login provider at the end succeed; anything else, such as password=wrong,
                // gets 401 and the error message the form is expected to show.
                boolean known = body.equals("username=reader&password=secret") || body.equals("location=LOCATION");
                reply(exchange, known ? 200 : 401, known ? "<token>tok-1</token>" : "<error message=\"Unknown email or password\"/>");
            });
            // Once a voucher or store subscription is linked, the server also grants news-world.
            server.handle("/auth/verify_subscription", exchange -> reply(exchange, 200,
                    !"token=tok-1".equals(exchange.getRequestURI().getQuery()) ? "<subscription state=\"inactive\"/>"
                    : linked.get() ? AuthTesting.SUBSCRIBER.replace("</issues>", "<issue>news-world</issue></issues>") : AuthTesting.SUBSCRIBER));
            // Keeps the query of every sign-out call, so the test can later confirm that token
            // tok-1 was sent.
            server.handle("/auth/sign_out", exchange -> {
                signedOut.add(exchange.getRequestURI().getQuery());
                reply(exchange, 200, "");
            });
            // Handlers are registered before the app is restarted, so any request made while it
            // starts up already gets an answer.
            NetApp.ready();
            // Adds the pugpig provider only when the purchases manager has none, so a provider
            // left by an earlier test in the same process is reused rather than added again.
            if (PPPurchasesManager.sharedManager().providers().isEmpty()) {
                App.getAuth().addPugpigAuth("pugpig", "pugpig", ContentServer.BASE_URL + "/auth/", true, null);
            }
            // Both stories are paywall-locked; SUBSCRIBER grants only news-top, so signing in
            // unlocks story while other stays locked until news-world is linked.
            Story story = new Story("{\"feedid\": \"news-top\", \"entry\": {\"id\": \"s1\", \"paywall_locked\": true}}");
            Story other = new Story("{\"feedid\": \"news-world\", \"entry\": {\"id\": \"s2\", \"paywall_locked\": true}}");
            assertTrue(story.isLocked());
            List<String> changes = new ArrayList<>();
            // Collects auth-change notifications; the test only checks that at least one has
            // arrived after sign-in.
            App.getAuth().addOnAuthChanged(1, changes::add);

            // A wrong password shows the server's message and leaves the user signed out.
            Intent login = App.getAuth().getLoginIntent(RuntimeEnvironment.getApplication());
            ActivityController<LoginModalActivity> controller = Robolectric.buildActivity(LoginModalActivity.class, login);
            Form binding = new Form(controller);
            binding.username.setText("reader");
            binding.password.setText("wrong");
            binding.signIn.performClick();
            // The sign-in request completes asynchronously, so the main looper is idled until the
            // error view becomes visible.
            await(() -> binding.error.getVisibility() == View.VISIBLE);
            assertEquals("Unknown email or password", binding.error.getText().toString());
            assertFalse(App.getAuth().isAuthorised());

            binding.password.setText("secret");
            binding.signIn.performClick();
            // A successful sign-in finishes the login activity, so the checks below run only after
            // the token was accepted.
            await(() -> controller.get().isFinishing());
            assertTrue(App.getAuth().isAuthorised());
            assertFalse(story.isLocked());
            assertTrue(other.isLocked());
            // The name comes from the userinfo category in the SUBSCRIBER reply, keyed by its
            // scheme URL.
            assertEquals("Reader", App.getAuth().userInfo().get("http://schema.pugpig.com/user/name"));
            assertFalse(changes.isEmpty());

            // Linking the store subscription posts the token (and any receipt) to the server's page.
            Intent link = App.getAuth().getLinkSubscriptionIntent(RuntimeEnvironment.getApplication());
            // setup() loads the page straight away, so PostingWebView already holds the post when
            // the next lines read it.
            RegisterReceiptViewController linkPage = Robolectric.buildActivity(RegisterReceiptViewController.class, link).setup().get();
            assertEquals(ContentServer.BASE_URL + "/auth/register_receipt", PostingWebView.url);
            // Passing the body as the message shows what was really posted if the prefix check
            // fails.
            assertTrue(PostingWebView.body, PostingWebView.body.startsWith("token=tok-1&receipt="));
            // Closing the page asks the server again, so what was linked unlocks at once.
            linked.set(true);
            ((ViewGroup) linkPage.findViewById(R.id.toolbar)).getChildAt(0).performClick();
            assertTrue(linkPage.isFinishing());
            // The renewed verification runs asynchronously; other unlocks once a reply lists
            // news-world.
            await(() -> !other.isLocked());

            // Signing out locks the story; where access requires login the app restarts.
            App.getConfig().paywall.parameters.put("requires_login", true);
            // Drops earlier started-activity records so the next one seen is the restart caused by
            // signing out.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            ActivityController<LoginModalActivity> again = Robolectric.buildActivity(LoginModalActivity.class, login);
            Form signedIn = new Form(again);
            // With a user still signed in, the login screen is expected to offer the sign-out
            // button.
            assertEquals(View.VISIBLE, signedIn.signOut.getVisibility());
            signedIn.signOut.performClick();
            // Signing out starts an activity asynchronously, so this waits until one is queued
            // before inspecting it.
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertTrue(story.isLocked());
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(".ui.LauncherActivity", restart.getComponent().getShortClassName());
            // The server call is waited for separately, after the local state and the restart have
            // been checked.
            await(() -> signedOut.contains("token=tok-1"));

            // A provider made with auto-login on signs in by itself (by location).
            PPPugpigAuthorisation auto = new PPPugpigAuthorisation(ContentServer.BASE_URL + "/auth/", "auto", null, null, null, null, true);
            // The test expects this provider to sign in with the location form of body, the second
            // body the sign-in handler accepts.
            auto.userIDParameter = "location";
            auto.loginAutomaticallyIfPossible();
            await(auto::hasValidToken);
        } finally {
            // Removed even when an assertion fails, because the App config lives in a process-wide
            // singleton that later tests share.
            App.getConfig().paywall.parameters.remove("requires_login");
            server.stop();
        }
    }
}
