package com.bravemex.qvpro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import com.appsinthesky.qvisapi.QVISConnection;

import java.util.Calendar;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

// Playback from the main screen: each choice reaches the NVR stand-in's configureStream.
public class PlaybackTest extends Fixtures {

    private ActivityController<MainActivity> m_main;

    @After
    public void close() {
        // m_main stays null when a test fails before open builds the activity; otherwise the
        // lifecycle is run through to destroy.
        if (m_main != null) m_main.pause().stop().destroy();
    }

    // signs in to the account as the server has it after the edit, with these cameras in view 0's cells 0, 1...
    private MainActivity open(UnaryOperator<String> account, String... cameras) {
        // The edit is applied to the file before signIn, so the sign-in reads the edited account.
        U.writeFile(m_accounts, account.apply(new String(U.readFileBytes(m_accounts))));
        signIn();
        // cameras[i] goes to cell i of view 0, so "cam-1", "cam-2" fill cells 0 and 1 before the
        // activity is built.
        for (int i = 0; i < cameras.length; i++) MyApplication.getApplication().addCameraToView(DEVICE, cameras[i], 0, i);
        m_main = Robolectric.buildActivity(MainActivity.class).setup();
        return m_main.get();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    private static void choose(MainActivity main, int item) {
        click(main, R.id.instantPlay);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Flags 0 fires the item's action as a tap on that menu entry would.
        popup.getMenu().performIdentifierAction(item, 0);
    }

    // waits until the last stream opened on each of the NVR's cameras 1..n passes the check
    private static void expect(String serial, int cameras, Predicate<QVISConnection.Stream> check) {
        // rangeClosed covers camera numbers 1..cameras; a camera with no stream yet gives null and
        // keeps the wait going until the 20000 given to waitFor runs out.
        waitFor(() -> IntStream.rangeClosed(1, cameras).allMatch(n -> {
            QVISConnection.Stream stream = QVISConnection.lastStream(serial, n);
            return stream != null && check.test(stream);
        }), 20000);
    }

    private static void expectLive(String serial, int cameras) {
        expect(serial, cameras, stream -> !stream.isPlayback());
    }

    // a playback at normal speed whose position is within [from, from + span), give or take 3 s
    private static void expectPlayback(String serial, int cameras, LongSupplier from, long span) {
        expect(serial, cameras, stream -> {
            long offset = stream.position() - from.getAsLong();
            return stream.isPlayback() && stream.speed() == 100 && offset > -3000 && offset < span + 3000;
        });
    }

    private static LongSupplier minutesAgo(long minutes) {
        // 5 minutes gives now - 300000 ms, worked out afresh on each call.
        return () -> System.currentTimeMillis() - minutes * 60000;
    }

    private static void idle() {
        // Runs the main looper's queued work, so a dialog button's effects are in place before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // chooses yesterday at 03:07 through the date and time pickers; returns that time
    private static long dateAndTime() {
        // Milliseconds are left at the current value, at most 999 ms off 03:07:00, well inside the
        // 3 s tolerance.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, -1);
        when.set(Calendar.HOUR_OF_DAY, 3);
        when.set(Calendar.MINUTE, 7);
        when.set(Calendar.SECOND, 0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's MONTH is 0-based, as updateDate expects.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date dialog's callback must run first, since it is what leaves the time picker as
        // the latest dialog.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(3, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return when.getTimeInMillis();
    }

    @Test
    public void playbackChoicesReachTheNvr() throws Exception {
        MainActivity main = open(s -> s, "cam-1", "cam-2");
        expectLive(SERIAL, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.instantPlay).getVisibility());

        // 1 minute ago, after the bandwidth warning
        choose(main, R.id.p_one);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.bandwidth), shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Span 0 accepts positions within 3 s either side of one minute ago.
        expectPlayback(SERIAL, 2, minutesAgo(1), 0);
        click(main, R.id.return_to_live_button);
        expectLive(SERIAL, 2);

        // no warning again; each further choice moves the playback that much further back
        choose(main, R.id.p_five);
        // Still the first warning, so choosing again built no new alert.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        expectPlayback(SERIAL, 2, minutesAgo(5), 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rewind_button).getVisibility());
        // The targets add up: 5 + 10 = 15, 15 + 15 = 30, 30 + 20 = 50 minutes back.
        int[][] choices = {{R.id.p_ten, 15}, {R.id.p_fifteen, 30}, {R.id.p_twenty, 50}};
        for (int[] choice : choices) {
            choose(main, choice[0]);
            expectPlayback(SERIAL, 2, minutesAgo(choice[1]), 0);
        }

        choose(main, R.id.p_custom);
        long when = dateAndTime();
        // The 60000 span allows for playback running on from the picked time until the poll.
        expectPlayback(SERIAL, 2, () -> when, 60000);

        // Each button paired with the stream speed it should set: pause 0, play 100, rewind -200,
        // fast forward 200.
        int[][] controls = {{R.id.pause_button, 0}, {R.id.play_button, 100}, {R.id.rewind_button, -200}, {R.id.fast_forward_button, 200}};
        for (int[] control : controls) {
            click(main, control[0]);
            expect(SERIAL, 2, stream -> stream.isPlayback() && stream.speed() == control[1]);
        }
        click(main, R.id.return_to_live_button);
        expectLive(SERIAL, 2);
    }

    @Test
    public void anXmCameraOnScreenPlaysBackOnlyFromADateAndTime() throws Exception {
        MainActivity main = open(s -> s.replace("\"18000\"", "\"18001\"").replace("\"device_type_id\":\"1\"", "\"device_type_id\":\"0\""), "cam-1");
        expectLive("SN-XM", 1);
        click(main, R.id.instantPlay);
        // No menu is shown here: the click goes straight to the date picker that dateAndTime then
        // fills in.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        long when = dateAndTime();
        expectPlayback("SN-XM", 1, () -> when, 60000);
        assertEquals(View.GONE, main.findViewById(R.id.rewind_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.return_to_live_button).getVisibility());
    }

    @Test
    public void aPlanWithoutMultiPlaybackHasNoPlayback() throws Exception {
        MainActivity main = open(s -> s.replace("\"multi_playback\":1", "\"multi_playback\":0"), "cam-1");
        assertEquals(View.GONE, main.findViewById(R.id.instantPlay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.playback_controls).getVisibility());
    }
}
