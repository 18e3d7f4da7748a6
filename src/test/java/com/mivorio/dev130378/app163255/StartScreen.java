/*
 * Launches one screen under Robolectric and prints what it shows. The screen comes from the screen
 * system property or, when that is empty, the package's launch intent. Before the screen is built,
 * an AudioService is created and its binder registered, so the screen's bindService reaches it.
 * After setup, each started service is drained in turn: IntentServices run synchronously, and the
 * main looper is idled after each. show then walks the visible view tree and appends its texts and
 * web pages to the output.
 */
package com.mivorio.dev130378.app163255;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Starts the app under Robolectric (not a test; the README's start command runs it): opens the
 * screen named by -Dscreen (the manifest's launcher when none is named) and prints its title and
 * what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.length() == 0) {
            // Gives the manifest's launcher intent, whose component names the class built below.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName(context,
                    screen.contains(".") ? screen : context.getPackageName() + "." + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // As Android would: the station screens get AudioService's binder, and the services they
        // start (their playlist managers) run.
        Intent start = new Intent("com.mivorio.dev130378.app163255.audio.action.START", null, context,
                AudioService.class);
        AudioService audio = Robolectric.buildService(AudioService.class, start).create().get();
        // Registering the binder under AudioService's component makes the screen's bindService
        // calls connect to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), audio.onBind(start));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles first so that work the screen posted during setup has run before the queue of
        // started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Loops until no started service remains; a handled request that starts more services is
        // picked up by the same loop.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // Only IntentServices run: each gets a new instance built with its own intent and has
            // onHandleIntent called on this thread, while other started services are just taken
            // off the queue.
            if (IntentService.class.isAssignableFrom(service)) {
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(Robolectric.buildService(service.asSubclass(IntentService.class),
                        started).create().get(), started);
            }
            // Delivers what the handled request posted, such as broadcasts, before the next
            // service is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }

        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(type.getSimpleName()).append('\n');
        out.append("Title: ").append(activity.getTitle()).append('\n');
        show(activity.findViewById(android.R.id.content), out);
        System.out.print(out);
    }

    private static void show(View view, StringBuilder out) {
        // An invisible view is skipped together with all its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is tested before ViewGroup because a WebView is itself a ViewGroup and would
        // otherwise be walked as a container.
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            out.append("Page: ").append(url).append('\n');
            // For a data: URL the page follows the first comma: it is URL-decoded, tags become
            // spaces and whitespace collapses, e.g. "<p>Hi</p>%20there" gives "Hi there".
            if (url != null && url.startsWith("data:")) {
                String html = Uri.decode(url.substring(url.indexOf(',') + 1));
                out.append("Page text: ").append(html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text is not printed.
            if (text != null && text.length() > 0) {
                out.append("Text: ").append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                show(group.getChildAt(i), out);
            }
        }
    }
}
