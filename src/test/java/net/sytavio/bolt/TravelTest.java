/*
 * Drives the travel-notice screens through AppDriver against the fake bank server, then checks
 * both what the rows show and what the server holds afterwards. Each test seeds or edits the
 * server's notices for PAN before signing in, opens the list from the drawer and acts on it. PAN
 * starts with one notice, Spring trip, which the edit and delete tests use as the first row and as
 * index 0.
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.await;
import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.open;
import static net.sytavio.bolt.AppDriver.pick;
import static net.sytavio.bolt.AppDriver.signInToCards;
import static net.sytavio.bolt.AppDriver.text;
import static net.sytavio.bolt.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import mobileapi.Bank;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.travel.CreateTravelNoticeFragment;
import net.sytavio.bolt.travel.TravelNoticeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Travel notices from the drawer: list, create, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    /**
     * The card whose notices notices() reads; the picker names it First Community Bank x1234 and
     * rows show it as " 1234".
     */
    static final String PAN = "4000123412341234";

    /** Today plus some days, as the form takes dates. */
    static String day(int days) {
        // Relative to the device clock and in the same month/day/year text the rows print, so
        // tests can match a range as day(a) + " - " + day(b).
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    static List<Bank.TravelNotice> notices() {
        // The fake server's live list: changing it before sign-in seeds what the app loads, and
        // reading it after a submit shows what the app sent.
        return AppDriver.server().bank().card(PAN).travelNotices;
    }

    /** Opens travel notices from the drawer and waits for the list (or its empty state). */
    static View list(NavigationMenu menu) {
        View list = open(menu, R.id.nav_travel_notice, TravelNoticeFragment.class);
        // Waiting for both the request and the drawn summary means the rows come from the server's
        // answer.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.server().received().contains("ListTravelNotice")
                && AppDriver.screenText(menu).contains("tv_travel_notice_summary")));
        return list;
    }

    /** Taps Add trip and waits for the form with the user's cards. */
    static View form(NavigationMenu menu) {
        list(menu).findViewById(R.id.tv_add_trip).performClick();
        View form = await(menu, CreateTravelNoticeFragment.class);
        // The form opens with no card chosen; TravelTestChecks shows the refusal a submit gets
        // without this pick.
        pick(form, R.id.multi, "First Community Bank x1234");
        return form;
    }

    /** The list as shown, each row once with its details opened (one opens at a time). */
    static String rows(NavigationMenu menu) {
        assertTrue(AppDriver.idleUntil(() -> AppDriver.screenText(menu).contains("tv_travel_notice_summary")));
        ListView list = menu.findViewById(R.id.list_travel_notice);
        StringBuilder rows = new StringBuilder();
        // Only laid-out rows are children, so rows past the visible area are not read; each dump
        // follows its own click because opening one row's details closes the last.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.ll_trip).performClick();
            rows.append(AppDriver.dump(list.getChildAt(i)));
        }
        return rows.toString();
    }

    @Test
    public void listShowsTheNoticesSortedByStartWithDatesCardDestinationsAndNote() throws Exception {
        Bank.TravelNotice early = new Bank.TravelNotice();
        early.id = "T9";
        early.tripName = "Winter trip";
        early.startDate = "2027-01-05";
        early.endDate = "2027-01-09";
        early.submissionDate = "2026-12-01T10:30:00.000";
        early.fiName = "Prairie State Credit Union";
        early.note = "";
        early.destinationIds = "5";
        // Seeded on another card with an earlier start than Spring trip, to check sorting across
        // cards by start date; destination id 5 shows as Japan.
        AppDriver.server().bank().card("5100222233334444").travelNotices.add(early);
        NavigationMenu menu = signInToCards();
        list(menu);
        String rows = rows(menu);
        assertTrue(rows, rows.indexOf("Winter trip") < rows.indexOf("Spring trip"));
        assertTrue(rows, rows.contains("\"01/05/2027 - 01/09/2027\"") && rows.contains("\"Prairie State Credit Union\"")
                && rows.contains("\" 4444\"") && rows.contains("\"Japan\""));
        assertTrue(rows, rows.contains("\"04/01/2027 - 04/10/2027\"") && rows.contains("\" 1234\"")
                && rows.contains("\"Canada, Mexico\"") && rows.contains("\"Visiting family\""));
    }

    @Test
    public void createdNoticeIsInTheNextList() throws Exception {
        NavigationMenu menu = signInToCards();
        View form = form(menu);
        type(form, R.id.et_trip_start_date, day(10));
        type(form, R.id.et_trip_end_date, day(20));
        type(form, R.id.et_trip_nickname, "Ski week");
        type(form, R.id.et_notes, "Hotel in Banff");
        pick(form, R.id.sp_destination_1, "Canada");
        pick(form, R.id.sp_destination_2, "France");
        form.findViewById(R.id.btn_submit).performClick();
        dialog("Any blocks you've set still apply.", R.id.btn_ok);
        await(menu, TravelNoticeFragment.class);
        String rows = rows(menu);
        assertTrue(rows, rows.contains("\"Ski week\"") && rows.contains("\"Hotel in Banff\"") && rows.contains("Canada, France")
                && rows.contains(day(10) + " - " + day(20)));
        // The new notice follows the existing one; ids keep the picked order, Canada as 1 and
        // France as 4.
        assertEquals("1,4", notices().get(1).destinationIds);
    }

    @Test
    public void editedEndDateAndDestinationShowInTheList() throws Exception {
        // Moves the existing notice to 3 through 9 days from now, in the server's year-month-day
        // form.
        notices().get(0).startDate = LocalDate.now().plusDays(3).toString();
        notices().get(0).endDate = LocalDate.now().plusDays(9).toString();
        NavigationMenu menu = signInToCards();
        list(menu).findViewById(R.id.img_btn_edit_trip).performClick();
        View form = await(menu, CreateTravelNoticeFragment.class);
        assertEquals("First Community Bank x1234", text(form, R.id.et_textCard));
        type(form, R.id.et_trip_end_date, day(15));
        pick(form, R.id.sp_destination_2, "Japan");
        form.findViewById(R.id.btn_submit).performClick();
        dialog("Updated successfully.", R.id.btn_ok);
        await(menu, TravelNoticeFragment.class);
        String rows = rows(menu);
        assertTrue(rows, rows.contains(day(3) + " - " + day(15)) && rows.contains("\"Canada, Japan\""));
        // Destination 1 stays Canada (1) and destination 2 becomes Japan (5).
        assertEquals("1,5", notices().get(0).destinationIds);
    }

    @Test
    public void deletedNoticeIsGone() throws Exception {
        NavigationMenu menu = signInToCards();
        View list = list(menu);
        list.findViewById(R.id.tv_remove_trip).performClick();
        // Tapping remove reveals the delete button; the wait lets it show before it is tapped.
        AppDriver.idleUntil(() -> list.findViewById(R.id.img_btn_remove_trip).isShown());
        list.findViewById(R.id.img_btn_remove_trip).performClick();
        dialog("Are you sure you want to delete this trip?", R.id.btn_confirm);
        assertTrue(AppDriver.idleUntil(() -> !AppDriver.screenText(menu).contains("Spring trip")));
        // Spring trip was the card's only notice, so the server's list ends empty.
        assertTrue(notices().isEmpty());
    }
}
