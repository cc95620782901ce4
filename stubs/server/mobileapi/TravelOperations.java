// Test replacement of the bank's mobile API: travel notices and their destinations.
package mobileapi;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static mobileapi.Call.el;

/**
 * Travel notices, kept on the user's cards (so per user), and the destinations of the data file.
 * Dates arrive as MM/dd/yyyy and are kept and answered as yyyy-MM-dd; the submission time is
 * answered as yyyy-MM-dd'T'HH:mm:ss.SSS (UTC), the shapes TravelNotice parses.
 */
public class TravelOperations {

    /** No notice for the cards, or no such notice (the app's own code for an empty list). */
    static final String NOT_FOUND = "404";
    /** The card cannot carry travel notices (the app's own code and message for it). */
    static final String CARD_UNAVAILABLE = "4007";
    /** Trip details the bank refuses (chosen for this replacement). */
    static final String INVALID_TRIP = "4008";

    private static final DateTimeFormatter APP_DATE =
            DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter SUBMITTED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    static void register(MobileApiServer server) {
        server.add("GetDestinationList", Operation.Access.SIGNED_IN, TravelOperations::destinations);
        server.add("ListTravelNotice", Operation.Access.SIGNED_IN, TravelOperations::list);
        server.add("DeleteTravelNotice", Operation.Access.SIGNED_IN, TravelOperations::delete);
        server.add("GetTravelMemoCards", Operation.Access.SIGNED_IN, TravelOperations::cards);
        server.add("AddTravelNotice", Operation.Access.SIGNED_IN, TravelOperations::add);
        server.add("UpdateTravelNotice", Operation.Access.SIGNED_IN, TravelOperations::update);
    }

    /** The trip refused, with the bank's reason. */
    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One x_travelnotice_details{x_destination_id, x_destination_name} per destination. */
    static void destinations(Call call) {
        StringBuilder xml = new StringBuilder();
        for (Bank.Destination d : call.bank().destinations) {
            xml.append("<x_travelnotice_details>").append(el("x_destination_id", d.id))
                    .append(el("x_destination_name", d.name)).append("</x_travelnotice_details>");
        }
        call.ok(xml.toString());
    }

    /**
     * The notices of the cards in x_pan (comma-separated, each the user's), one
     * x_travelnotice_details each, x_travel_destination last (the app emits a notice on it).
     */
    static void list(Call call) {
        StringBuilder xml = new StringBuilder();
        for (String pan : call.field("x_pan").split(",")) {
            Bank.Card card = call.bank().card(pan.trim());
            if (card == null || !call.user().username.equals(card.owner)) {
                call.fail(CARD_UNAVAILABLE, "Card is no longer available for this service.");
                return;
            }
            for (Bank.TravelNotice n : card.travelNotices) {
                String submitted = n.submissionDate.length() == 10 ? n.submissionDate + "T00:00:00.000" : n.submissionDate;
                xml.append("<x_travelnotice_details>").append(el("x_travel_notice_id", n.id))
                        .append(el("x_trip_name", n.tripName)).append(el("x_start_date", n.startDate))
                        .append(el("x_end_date", n.endDate)).append(el("x_submission_date", submitted))
                        .append(el("x_FI_name", n.fiName)).append(el("x_pan", card.pan))
                        .append(el("x_note", n.note)).append(el("x_travel_destination", n.destinationIds))
                        .append("</x_travelnotice_details>");
            }
        }
        if (xml.length() == 0) {
            call.fail(NOT_FOUND, "No travel notices found.");
        } else {
            call.ok(xml.toString());
        }
    }

    static void delete(Call call) {
        Bank.Card card = cardOfNotice(call, call.field("x_travel_notice_id"));
        if (card == null) {
            call.fail(NOT_FOUND, "This travel notice no longer exists.");
            return;
        }
        card.travelNotices.remove(notice(card, call.field("x_travel_notice_id")));
        call.ok("");
    }

    /**
     * The user's cards that may carry travel notices (not receive-only), grouped by aggregator:
     * x_card_details{x_aggregator_id, x_aggregator_name, x_terms_required,
     * x_card_inquiry_details*{x_expiration_date, x_mobile_enrollment_code, x_pan}}.
     */
    static void cards(Call call) {
        List<Bank.Card> cards = new ArrayList<>();
        for (Bank.Card card : call.bank().cardsOf(call.user())) {
            if (travelCard(card)) {
                cards.add(card);
            }
        }
        if (cards.isEmpty()) {
            call.fail(NOT_FOUND, "You have no card that can carry a travel notice.");
            return;
        }
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, List<Bank.Card>> group : AuthOperations.byAggregator(cards).entrySet()) {
            Bank.Aggregator aggregator = call.bank().aggregator(group.getKey());
            xml.append("<x_card_details>").append(el("x_aggregator_id", aggregator.id))
                    .append(el("x_aggregator_name", aggregator.name))
                    .append(el("x_terms_required", call.bank().termsPending(call.user(), group.getValue().get(0))));
            for (Bank.Card card : group.getValue()) {
                xml.append("<x_card_inquiry_details>").append(el("x_expiration_date", card.expiry))
                        .append(el("x_mobile_enrollment_code", card.enrollmentCode))
                        .append(el("x_pan", card.pan)).append("</x_card_inquiry_details>");
            }
            xml.append("</x_card_details>");
        }
        call.ok(xml.toString());
    }

    /** A new notice on the user's card x_pan, after the checks of {@link #checkTrip}. */
    static void add(Call call) {
        Bank.Card card = call.bank().card(call.field("x_pan"));
        try {
            if (card == null || !call.user().username.equals(card.owner) || !travelCard(card)) {
                throw new Refused(CARD_UNAVAILABLE, "Card is no longer available for this service.");
            }
            Bank.TravelNotice n = new Bank.TravelNotice();
            n.id = call.bank().nextId("T");
            n.fiName = call.bank().aggregator(card.aggregatorId).name;
            checkTrip(call, card, n, true);
            n.submissionDate = LocalDateTime.now(ZoneOffset.UTC).format(SUBMITTED);
            card.travelNotices.add(n);
            call.ok(el("x_travel_notice_id", n.id));
        } catch (Refused r) {
            call.fail(r.code, r.getMessage());
        }
    }

    /**
     * Changes notice x_travel_notice_id, whose card must be x_pan. The start date of a trip that
     * has begun cannot change; unchanged, it is not checked again.
     */
    static void update(Call call) {
        String id = call.field("x_travel_notice_id");
        Bank.Card card = cardOfNotice(call, id);
        try {
            if (card == null || !card.pan.equals(call.field("x_pan"))) {
                throw new Refused(NOT_FOUND, "This travel notice no longer exists.");
            }
            Bank.TravelNotice old = notice(card, id), n = new Bank.TravelNotice();
            n.id = old.id;
            n.fiName = old.fiName;
            n.submissionDate = old.submissionDate;
            LocalDate start = date(call.field("x_start_date"));
            boolean startChanged = !start.toString().equals(old.startDate);
            if (startChanged && !LocalDate.parse(old.startDate).isAfter(LocalDate.now())) {
                throw new Refused(INVALID_TRIP, "Start date can't be modified after trip has started.");
            }
            checkTrip(call, card, n, startChanged);
            card.travelNotices.set(card.travelNotices.indexOf(old), n);
            call.ok(el("x_travel_notice_id", n.id));
        } catch (Refused r) {
            call.fail(r.code, r.getMessage());
        }
    }

    /**
     * Reads the trip into n, checking as the bank does: dates MM/dd/yyyy; the start (when
     * checkStart) at most 30 days back and within 12 months; the end after the start and after
     * today, the trip at most 6 months and within the card's expiry month; destinations known,
     * at least one.
     */
    private static void checkTrip(Call call, Bank.Card card, Bank.TravelNotice n, boolean checkStart) throws Refused {
        LocalDate start = date(call.field("x_start_date")), end = date(call.field("x_end_date"));
        LocalDate today = LocalDate.now();
        if (checkStart && start.isBefore(today.minusDays(30))) {
            throw new Refused(INVALID_TRIP, "Start Date cannot be more than 30 days into the past.");
        }
        if (checkStart && start.isAfter(today.plusMonths(12))) {
            throw new Refused(INVALID_TRIP, "Set a trip start date within 12 months of today.");
        }
        if (!end.isAfter(start)) {
            throw new Refused(INVALID_TRIP, "End date should be after the start date.");
        }
        if (!end.isAfter(today)) {
            throw new Refused(INVALID_TRIP, "End date should be after today.");
        }
        if (end.isAfter(start.plusMonths(6))) {
            throw new Refused(INVALID_TRIP, "Set a trip length under 6 months.");
        }
        if (end.isAfter(YearMonth.parse(card.expiry).atEndOfMonth())) {
            throw new Refused(INVALID_TRIP, "These trip dates exceed your card expiration date.");
        }
        Set<String> ids = new LinkedHashSet<>();
        for (String id : call.field("x_travel_destination").split(",")) {
            if (!id.trim().isEmpty()) {
                if (destination(call.bank(), id.trim()) == null) {
                    throw new Refused(INVALID_TRIP, "Unknown destination.");
                }
                ids.add(id.trim());
            }
        }
        if (ids.isEmpty()) {
            throw new Refused(INVALID_TRIP, "Please select at least one destination.");
        }
        n.startDate = start.toString();
        n.endDate = end.toString();
        n.tripName = call.field("x_trip_name");
        n.note = call.field("x_note");
        n.destinationIds = String.join(",", ids);
    }

    private static LocalDate date(String text) throws Refused {
        try {
            return LocalDate.parse(text, APP_DATE);
        } catch (DateTimeParseException e) {
            throw new Refused(INVALID_TRIP, "Please enter trip dates as MM/DD/YYYY.");
        }
    }

    /** Cards that can be used away: not receive-only. */
    private static boolean travelCard(Bank.Card card) {
        return "1".equals(card.enrollmentCode) || "2".equals(card.enrollmentCode);
    }

    private static Bank.Destination destination(Bank bank, String id) {
        for (Bank.Destination d : bank.destinations) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** The signed-in user's card that holds the notice, or null. */
    private static Bank.Card cardOfNotice(Call call, String id) {
        for (Bank.Card card : call.bank().cardsOf(call.user())) {
            if (notice(card, id) != null) {
                return card;
            }
        }
        return null;
    }

    private static Bank.TravelNotice notice(Bank.Card card, String id) {
        for (Bank.TravelNotice n : card.travelNotices) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }
}
