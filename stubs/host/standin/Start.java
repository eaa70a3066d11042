/*
 * Stand-in for Android starting the app on a phone: Robolectric creates SmarthomeApplication (as
 * the phone HostApplication, pointed at the stand-in server on this machine) and MainActivity as
 * Android does, and what the screen shows is printed. With -Duser and -Dpassword it then signs in
 * through the login screen. Run it with: mvn -q test -Dtest=Start [-Duser=U -Dpassword=P]
 * Its helpers also serve the tests: waiting for the server's answers and reading the screen.
 */
package standin;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.ralveza.smarthome.MainActivity;
import com.ralveza.smarthome.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + screen(activity));
        String user = System.getProperty("user");
        if (user != null) {
            signIn(activity, user, System.getProperty("password", ""));
            System.out.println("Screen: " + screen(activity));
        }
    }

    /** Types the user and password on the login screen and clicks its button. */
    public static void signIn(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        idle(1000);
    }

    /** Runs the main looper, for delay ms of its clock, then until the server has answered. */
    public static void idle(long delay) {
        // Unlike Android on a phone, the main looper here runs posted work only when told to, so
        // idleFor moves its clock on by delay ms and runs what falls due. The loop below then
        // waits in real time for answers from other threads, ending after 300 ms without work (15
        // idle checks of 20 ms) or after 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        long quiet = 0;
        for (long end = System.currentTimeMillis() + 10000; quiet < 300 && System.currentTimeMillis() < end; ) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 20 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The visible view: progress, login, settings, or each tab with its texts. */
    public static String screen(MainActivity activity) throws Exception {
        idle(1000);
        String title = "[" + activity.getTitle() + "] " + texts(activity.findViewById(R.id.toolbar));
        if (visible(activity, R.id.login_progress)) {
            return title + " progress";
        } else if (visible(activity, R.id.login_fragment_container)) {
            return title + " login: " + texts(activity.findViewById(R.id.login_fragment_container));
        } else if (visible(activity, R.id.settings_fragment_container)) {
            return title + " settings: " + texts(activity.findViewById(R.id.settings_fragment_container));
        }
        ViewPager pager = activity.findViewById(R.id.container);
        StringBuilder s = new StringBuilder(title);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle(0);
            s.append("\n  ").append(pager.getAdapter().getPageTitle(i)).append(": ")
                    .append(texts(activity.getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i).getView()));
        }
        return s.toString();
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of the visible views under view, separated by " | ". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            String hint = view instanceof EditText ? "(" + ((EditText) view).getHint() + ") " : "";
            return hint + text((TextView) view);
        } else if (!(view instanceof ViewGroup)) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) {
                s.append(s.length() > 0 ? " | " : "").append(child);
            }
        }
        return s.toString();
    }

    /** A view's text, with each icon written as the code writes it: {name #color}. */
    public static String text(TextView view) {
        CharSequence text = view.getText();
        StringBuilder s = new StringBuilder(text);
        if (text instanceof Spanned) {
            final Spanned spanned = (Spanned) text;
            ReplacementSpan[] spans = spanned.getSpans(0, text.length(), ReplacementSpan.class);
            Arrays.sort(spans, new Comparator<ReplacementSpan>() {
                public int compare(ReplacementSpan a, ReplacementSpan b) {
                    return spanned.getSpanStart(b) - spanned.getSpanStart(a);
                }
            });
            for (ReplacementSpan span : spans) {
                String name = "";
                for (FontAwesomeIcons icon : FontAwesomeIcons.values()) {
                    if (String.valueOf(icon.character()).equals(field(span, "icon"))) {
                        name = icon.key();
                    }
                }
                s.replace(spanned.getSpanStart(span), spanned.getSpanEnd(span),
                        String.format("{%s #%06x}", name, (Integer) field(span, "iconColor") & 0xffffff));
            }
        }
        return s.toString().replace("\n\n", " ");
    }

    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
