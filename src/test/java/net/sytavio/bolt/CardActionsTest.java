/*
 * Tests the card actions screen shown inside NavigationMenu after alice signs in, and the screens
 * it opens. openCard signs in and taps a row of the cards list. The helpers tap, await and click
 * wait with AppDriver.idleUntil until a view exists and is shown, because loading is asynchronous.
 * Some tests change shared bank data: a card's owner, blockStatus or alerts, an aggregator's name,
 * or ApiUrls.imageBaseUrl. They restore it in finally, so other tests start from the same fixture
 * values. Checks on the screen text use AppDriver.screenText, whose entries the assertions match
 * as #id "text".
 */
package net.sytavio.bolt;

import static net.sytavio.bolt.AppDriver.dialog;
import static net.sytavio.bolt.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Year;

import mobileapi.Bank;
import mobileapi.MobileApiServer;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card actions, remove card, card terms, expiry date and the alerts and blocks hub; then their checks. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {
    /**
     * Each test instance obtains the server when it is created; the tests read and change its bank
     * directly.
     */
    final MobileApiServer server = AppDriver.server();
    /**
     * Set by openCard or signIn; every helper looks up views in it.
     */
    NavigationMenu menu;

    /** Signs alice in and taps the card row at this position of the cards screen. */
    void openCard(int row) throws Exception {
        menu = (NavigationMenu) AppDriver.signIn("alice", "Passw0rd1");
        tap(row);
    }

    void tap(int row) {
        assertTrue(AppDriver.idleUntil(() -> menu.findViewById(R.id.card_accounts_list) != null));
        RecyclerView list = menu.findViewById(R.id.card_accounts_list);
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > row));
        // The list is measured and laid out at a fixed size so that RecyclerView creates view
        // holders; otherwise findViewHolderForAdapterPosition finds none for the row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The alerts link appearing marks the card actions screen as open.
        await(R.id.tv_alert);
    }

    /** Waits until the screen shows the view with this id, and returns it. */
    <T extends View> T await(int id) {
        // isShown also requires every ancestor to be visible, so a view left in a hidden fragment
        // does not count.
        assertTrue(AppDriver.idleUntil(() -> menu.findViewById(id) != null && menu.findViewById(id).isShown()));
        return menu.findViewById(id);
    }

    /** Opens the alerts and blocks hub and waits until it has loaded the card's alerts. */
    void hub() {
        click(R.id.tv_alert);
        // The hub has loaded once the amount entry names the card, as in "First Community Bank
        // 1234 | ".
        assertTrue(AppDriver.idleUntil(() -> menu.findViewById(R.id.tv_transaction_amount) != null
                && ((TextView) menu.findViewById(R.id.tv_transaction_amount)).getText().toString().contains(" | ")));
    }

    void click(int id) {
        await(id).performClick();
    }

    String screen() {
        // The always-true condition is used only for idleUntil's idling, and its result is
        // ignored.
        AppDriver.idleUntil(() -> true);
        return AppDriver.screenText(menu);
    }

    @Test
    public void cardActionsShowTheCardAndOpenItsScreens() throws Exception {
        openCard(0);
        String text = screen(), expiry = server.bank().card("4000123412341234").expiry;
        // Expiry YYYY-MM is shown as MM/YYYY, and an active card shows only the On status.
        assertTrue(text, text.contains("\"1234\"") && text.contains(expiry.substring(5) + "/" + expiry.substring(0, 4)) && text.contains("$1200.50")
                && text.contains("$1250.75") && text.contains("#tv_status_on \"On\"") && !text.contains("#tv_status_off"));
        assertTrue(AppDriver.idleUntil(() -> ((ImageView) menu.findViewById(R.id.brandimage)).getDrawable() != null));

        hub();
        assertEquals("Set Alerts & Blocks", ((TextView) await(R.id.headline)).getText().toString());
        click(R.id.btn_done);
        click(R.id.expir_date);
        click(R.id.btn_cancel);
        // Cancel on the expiry dialog returns to CardActionFragment.
        assertEquals("CardActionFragment", shown(menu).getClass().getSimpleName());
        click(R.id.send_money);
        assertEquals("SendMoneyFragment", shown(menu).getClass().getSimpleName());
        // Send money left the card screen, so the card is opened again before the travel notice
        // link.
        openCard(0);
        click(R.id.tv_manage_travel_notice);
        assertEquals("TravelNoticeFragment", shown(menu).getClass().getSimpleName());
    }

    @Test
    public void removeCardDropsItAndReloadsTheList() throws Exception {
        // Removing the card clears its owner, so finally gives it back to alice for later tests.
        Bank.Card card = server.bank().card("5100222233334444");
        try {
            openCard(1);
            click(R.id.tv_remove_card);
            dialog("remove Prairie State Credit Union card ending with 4444?", R.id.btn_confirm);
            dialog("Card removed successfully. Card ending in 4444", R.id.btn_ok);
            assertNull(card.owner);
            assertEquals("CardAccountsFragment", shown(menu).getClass().getSimpleName());
            RecyclerView list = await(R.id.card_accounts_list);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            // Three of alice's cards remain after the removal.
            assertEquals(3, list.getAdapter().getItemCount());
            String text = AppDriver.screenText(menu);
            assertTrue(text, text.contains("•••• •••• •••• 1234") && !text.contains("4444"));
        } finally {
            card.owner = "alice";
        }
    }

    @Test
    public void cardTermsShowAndDoneReturns() throws Exception {
        openCard(0);
        click(R.id.tv_terms_conditions);
        // Card 0's program belongs to aggregator "101", whose terms text is shown verbatim.
        assertEquals(server.bank().aggregator("101").termsText, ((TextView) await(R.id.tv_terms)).getText().toString());
        click(R.id.btn_done);
        assertEquals("1234", ((TextView) await(R.id.tv_card_number)).getText().toString());
    }

    @Test
    public void expiryDateChangeIsStoredAndShown() throws Exception {
        // Five years ahead is always a valid future expiry.
        int year = Year.now().getValue() + 5;
        openCard(0);
        click(R.id.expir_date);
        DatePicker picker = await(R.id.dp_exp_date);
        // DatePicker months count from 0, hence the +1; %02d pads it, so index 4 becomes "05".
        assertEquals(server.bank().card("4000123412341234").expiry, String.format("%d-%02d", picker.getYear(), picker.getMonth() + 1));
        // A date in 2020 is in the past, so the update must be refused.
        picker.updateDate(2020, 4, 1);
        click(R.id.btn_submit);
        dialog("Expiration date must be greater than present date.", R.id.btn_ok);
        picker.updateDate(year, 4, 1);
        click(R.id.btn_submit);
        dialog("Your card expiration date has been updated.", R.id.btn_ok);
        // Month index 4 is stored as "-05".
        assertEquals(year + "-05", server.bank().card("4000123412341234").expiry);
        String text = screen();
        assertTrue(text, text.contains("05/" + year) && text.contains("#tv_available_balance \"$1200.50\""));
    }

    @Test
    public void alertsHubShowsTheCardsAlertsAndTemporaryBlockTurnsItOffAndOn() throws Exception {
        Bank.Card card = server.bank().card("4000123412341234");
        // With international alerts null, the hub must disable the US transaction entry while
        // amount and fraud alerts stay enabled.
        card.alerts.international = null;
        try {
            openCard(0);
            hub();
            CompoundButton cardOn = await(R.id.sw_temporary_card_block);
            assertTrue(cardOn.isChecked() && menu.findViewById(R.id.tv_transaction_amount).isEnabled()
                    && menu.findViewById(R.id.tv_fraud_alert).isEnabled() && !menu.findViewById(R.id.tv_transaction_us).isEnabled());
            assertTrue(screen().contains("(First Community Bank 1234 | "));

            // Toggling the temporary block sets the card's blockStatus on the server, which the
            // card screen then reflects.
            cardOn.performClick();
            assertTrue(AppDriver.idleUntil(() -> screen().contains("Your card is off.")));
            assertEquals("BLOCKED", card.blockStatus);
            assertFalse(cardOn.isChecked());
            click(R.id.btn_done);
            String text = screen();
            assertTrue(text, text.contains("#tv_status_off \"Off\"") && text.contains("#tv_available_balance \"N/A\""));
            assertFalse(menu.findViewById(R.id.send_money).isEnabled());

            hub();
            CompoundButton again = await(R.id.sw_temporary_card_block);
            assertTrue(screen().contains("Your card is off."));
            again.performClick();
            assertTrue(AppDriver.idleUntil(() -> screen().contains("Your card is on.")));
            assertEquals("NOT_BLOCKED", card.blockStatus);
            click(R.id.btn_done);
            String on = screen();
            assertTrue(on, on.contains("#tv_status_on \"On\"") && on.contains("#tv_available_balance \"$1200.50\"")
                    && on.contains("#tv_ledger_balance \"$1250.75\"") && menu.findViewById(R.id.send_money).isEnabled());
        } finally {
            // Restores the alerts and the unblocked status changed by this test.
            card.alerts.international = new Bank.AlertChannels();
            card.blockStatus = "NOT_BLOCKED";
        }
    }

    // Checks and error paths.

    @Test
    public void cardNoLongerAvailableIsReported() throws Exception {
        Bank.Card card = server.bank().card("4000123412341234");
        String expiry = card.expiry;
        try {
            openCard(0);
            // The owner is cleared after the card screen is open, so the screen still shows the
            // card while the server refuses actions on it.
            card.owner = null;
            click(R.id.expir_date);
            ((DatePicker) await(R.id.dp_exp_date)).updateDate(Year.now().getValue() + 5, 4, 1);
            click(R.id.btn_submit);
            dialog("Card is no longer available for this service", R.id.btn_ok);
            // After the refusal, both the date and the submit button are disabled.
            assertFalse(menu.findViewById(R.id.btn_submit).isEnabled() || menu.findViewById(R.id.dp_exp_date).isEnabled());
            click(R.id.btn_cancel);
            click(R.id.tv_remove_card);
            dialog("card ending with 1234?", R.id.btn_confirm);
            dialog("Card is no longer available for this service", R.id.btn_ok);
            // Neither the expiry update nor the removal changed the card.
            assertEquals(expiry, card.expiry);
        } finally {
            card.owner = "alice";
        }
    }

    @Test
    public void notAllowedCardHidesItsStatusAndExternalAccountsHaveNoAlerts() throws Exception {
        // The card in row 2 belongs to aggregator "103", whose name is changed below and restored
        // in finally.
        Bank.Aggregator harbor = server.bank().aggregator("103");
        String name = harbor.name;
        try {
            openCard(2);
            assertEquals(View.INVISIBLE, menu.findViewById(R.id.lbl_card_status).getVisibility());
            assertFalse(menu.findViewById(R.id.tv_status_on).isShown() || menu.findViewById(R.id.tv_status_off).isShown());
            assertEquals("Set Alerts", ((TextView) menu.findViewById(R.id.tv_alert)).getText().toString());
            assertFalse(menu.findViewById(R.id.send_money).isEnabled());
            hub();
            assertEquals("Set Alerts", ((TextView) await(R.id.headline)).getText().toString());
            assertFalse(menu.findViewById(R.id.ll_temp_block).isShown());

            // With this name the card is treated as an external account, and its alerts link must
            // be disabled.
            harbor.name = "Harbor External Account";
            openCard(2);
            assertFalse(menu.findViewById(R.id.tv_alert).isEnabled());
        } finally {
            harbor.name = name;
        }
    }

    @Test
    public void blockedCardCannotSendMoney() throws Exception {
        Bank.Card card = server.bank().card("5100222233334444");
        // The block is set before sign-in, so the card screen loads it as Off with balances shown
        // as N/A.
        card.blockStatus = "BLOCKED";
        try {
            openCard(1);
            String text = screen();
            assertTrue(text, text.contains("#tv_status_off \"Off\"") && text.contains("#tv_ledger_balance \"N/A\""));
            assertFalse(menu.findViewById(R.id.send_money).isEnabled());
        } finally {
            card.blockStatus = "NOT_BLOCKED";
        }
    }

    @Test
    public void missingLogoShowsTheCardName() throws Exception {
        try {
            menu = (NavigationMenu) AppDriver.signIn("alice", "Passw0rd1");
            // The image base is pointed after sign-in at a path with no logos, so the brand image
            // fails and the card's name is shown instead.
            ApiUrls.imageBaseUrl = server.baseUrl() + "/none/";
            tap(0);
            TextView name = menu.findViewById(R.id.brandimagetext);
            assertTrue(AppDriver.idleUntil(name::isShown));
            assertEquals("First Community Bank", name.getText().toString());
        } finally {
            // Restores the server's real image base for later tests.
            ApiUrls.imageBaseUrl = server.imageBaseUrl();
        }
    }
}
