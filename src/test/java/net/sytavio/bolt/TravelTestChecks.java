/*
 * Robolectric tests of the travel notice form. The first test opens the create form and submits
 * one bad entry after another through refused. Each step fixes the previous failure, so the next
 * check is the one that fires. At the end it confirms AddTravelNotice never reached the server.
 * The second test shows a date picker, rebuilds the screen, and waits for a new picker dialog to
 * be showing.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.await;
import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.pick;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.type;
import static net.sytavio.bolt.TravelTest.day;
import static net.sytavio.bolt.TravelTest.list;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;

import java.time.YearMonth;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.travel.CreateTravelNoticeFragment;
import net.sytavio.bolt.travel.DatePickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The create form's checks: each refusal shows its message and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class TravelTestChecks {

    /** Types the dates (start first: a new start clears the end), submits and expects the message. */
    private static void refused(View form, String start, String end, String message) {
        type(form, R.id.et_trip_start_date, start);
        type(form, R.id.et_trip_end_date, end);
        form.findViewById(R.id.btn_submit).performClick();
        // Expects the refusal dialog with this message and presses its OK button, so the next
        // submit starts with no dialog open.
        dialog(message, R.id.btn_ok);
    }

    @Test
    public void formRefusesMissingCardAndDestinationAndBadDates() throws Exception {
        // Sets the card's expiry one month ahead, so only the final, longest range that passes the
        // other checks (5 to 70) runs past the expiry.
        AppDriver.server().bank().card(TravelTest.PAN).expiry = YearMonth.now().plusMonths(1).toString();
        NavigationMenu menu = signInToCards();
        list(menu).findViewById(R.id.tv_add_trip).performClick();
        View form = await(menu, CreateTravelNoticeFragment.class);
        // Waits for the card list request, so the card picker has the card to pick.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.server().received().contains("GetTravelMemoCards")));
        refused(form, day(10), day(20), "Please select card.");
        pick(form, R.id.multi, "First Community Bank x1234");
        refused(form, day(10), day(20), "Please select at least one destination.");
        pick(form, R.id.sp_destination_1, "Mexico");
        // From here each range passes all earlier checks. For example, 10 to 210 breaks only the
        // 6-month limit, so that message must come before any expiry message.
        refused(form, day(-40), day(5), "Start Date cannot be more than 30 days into the past.");
        refused(form, day(10), day(5), "Start date cannot be after end date.");
        refused(form, day(10), day(210), "Set a trip length under 6 months.");
        refused(form, day(5), day(70), "These trip dates exceed your card expiration date.");
        // Confirms that none of the refused submits sent a notice.
        assertFalse(AppDriver.server().received().contains("AddTravelNotice"));
    }

    /** Shown over the cards screen, since the travel form itself is not rebuilt (newInstance sets its mode). */
    @Test
    public void datePickerOpenWhenTheScreenIsRebuiltComesBack() throws Exception {
        NavigationMenu menu = signInToCards();
        // Shown through the activity's fragment manager with a tag, so the rebuild restores the
        // fragment and its dialog.
        DatePickerFragment.newInstance(0, System.currentTimeMillis()).show(menu.getSupportFragmentManager(), "DatePickerFragment");
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        // The rebuilt fragment creates a new Dialog, so requiring a dialog other than this one
        // proves the picker was restored.
        Dialog before = ShadowDialog.getLatestDialog();
        AppDriver.recreate();
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing()));
    }
}
