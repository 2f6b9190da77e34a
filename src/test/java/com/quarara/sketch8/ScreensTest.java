/*
 * Each test builds a MainActivity with its setup, makes its JavaScript bridge start a screen,
 * takes the intent that was started and builds the target activity from that intent. The Options
 * tests first write a width::height::x-offset::y-offset string through save_setup, because the
 * Options screen fills its four fields from setup_inc.ske. The Help test drives that screen's own
 * bridge and back key.
 */
package com.quarara.sketch8;

import static com.quarara.sketch8.MainActivityTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Options and Help screens, opened from the sketch page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own fully set up
     * MainActivity.
     */
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The setup must be saved before show_pref so the Options screen finds it, and the intent is
     * read after show_pref because that call is what starts it.
     */
    sketch8_pref open_options(String setup) {
        bridge(main).save_setup("setup_inc.ske", setup);
        bridge(main).show_pref();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(sketch8_pref.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(sketch8_pref.class, intent).setup().get();
    }

    static String field(sketch8_pref options, int id) {
        return ((EditText) options.findViewById(id)).getText().toString();
    }

    /**
     * Joins the fields in the order and with the separator of the kept setup string, so
     * "300::200::10::20" can be compared with what was saved or what load_setup returns.
     */
    static String fields(sketch8_pref options) {
        return field(options, R.id.canvas_width) + "::" + field(options, R.id.canvas_height) + "::"
                + field(options, R.id.x_offset_input) + "::" + field(options, R.id.y_offset_input);
    }

    @Test
    public void options_show_save_and_restore_the_setup() {
        sketch8_pref options = open_options("300::200::10::20");
        assertEquals("300::200::10::20", fields(options));
        ((EditText) options.findViewById(R.id.canvas_width)).setText("250");
        // Save writes the fields back to setup_inc.ske; only the width was edited, so 300 becomes
        // 250 and the rest is unchanged.
        options.findViewById(R.id.save).performClick();
        assertEquals("250::200::10::20", bridge(main).load_setup("setup_inc.ske"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change saved. Restart the program to see the effect", shadowOf(dialog).getMessage());
        // Worked numbers: the width is 360 - 15 = 345, the height is 640 - 40 = 600, and 70% of
        // 600 is 420, with both offsets at 0.
        options.findViewById(R.id.restore).performClick();
        // 360 by 640 dp less the margins, 70% of the height
        assertEquals("345::420::0::0", fields(options));
        // The looper must idle so the work queued by the click runs before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.isFinishing());
    }

    @Test
    public void options_of_a_two_field_or_missing_setup() {
        // A setup with only two fields leaves both offsets at 0.
        assertEquals("300::200::0::0", fields(open_options("300::200")));
        main.deleteFile("setup_inc.ske");
        bridge(main).show_pref();
        // no setup kept yet: the defaults from the screen size, as Restore gives them
        assertEquals("345::420::0::0", fields(Robolectric.buildActivity(sketch8_pref.class,
                shadowOf(main).getNextStartedActivity()).setup().get()));
    }

    @Test
    public void help_shows_its_page_and_goes_back() {
        bridge(main).show_help();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(sketch8_help.class.getName(), intent.getComponent().getClassName());
        sketch8_help help = Robolectric.buildActivity(sketch8_help.class, intent).setup().get();
        WebView web_view = help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/sketch8_help.html", shadowOf(web_view).getLastLoadedUrl());
        sketch8_help.WebAppInterface help_bridge =
                (sketch8_help.WebAppInterface) shadowOf(web_view).getJavascriptInterface("Android");
        help_bridge.show_dialog("sketch8 version 1.5");
        assertEquals("sketch8 version 1.5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // When the WebView can go back, the back key steps back in its history instead of leaving
        // the screen, so onKeyDown returns true and the help screen is not finishing.
        shadowOf(web_view).setCanGoBack(true);
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web_view).getGoBackInvocations());
        assertFalse(help.isFinishing());
        help_bridge.sketch8_exit_to_main();
        assertTrue(help.isFinishing());
    }
}
