package es.ralrenor.sirde.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.TreeMap;

import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The QR rules the scanner rests on: Ticket parses ":3" codes against the trip's departure
 * (2025-01-01 10:30, window 09:45 .. next day 04:30), checks the subscription with AbonoCode and
 * refuses malformed input.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketQrTest {

    /** Header: format, type, six filler bytes, the QR id up to the first '$'. */
    static final String HEADER = ":3S000000QR77$";
    static final String UM_PASS = "UM:1234-N12345678-000000001-000000002-20250101-20251231";

    static Trip trip() {
        Trip trip = new Trip();
        trip.setDepartureDate("2025-01-01 10:30:00");
        trip.setProviderPlateNumber("1234ABC");
        trip.setTripId(5);
        return trip;
    }

    /** ticketId*vac*price*origin*destiny*buyDate*date */
    static String field(String ticketId, String date) {
        return ticketId + "*VAC-101*150*000000001*000000002*202501011000*" + date;
    }

    static Ticket parse(String qr) throws Exception {
        TreeMap<Integer, String> cities = new TreeMap<>();
        cities.put(1, "Origen Uno");
        return new Ticket(cities, trip(), qr);
    }

    @Test
    public void ticketInWindowTakesTheCandidateNearestDeparture() throws Exception {
        // The farther candidate carries a pass with its use number; the chosen one has none.
        String qr = HEADER + field(UM_PASS.replace("UM:", "UD:") + ":3;T1", "202501011200")
                + "$" + field("T2", "202501011035")
                + "$" + field("T3", "202501031030");
        Ticket ticket = parse(qr);

        assertFalse(ticket.isWrongDate());
        assertEquals("T2", ticket.getTicketId());
        assertEquals("QR77", ticket.getQrId());
        assertEquals(":3", ticket.getTicketFormat());
        assertEquals("S", ticket.getTicketType());
        assertEquals("VAC-101", ticket.getVac());
        assertEquals(1.5f, ticket.getPrice(), 0.0001f);
        assertEquals("2025-01-01 10:35:00", ticket.getDepartureDate());
        assertEquals("2025-01-01 10:00", ticket.getBuyDate());
        assertEquals("Origen Uno", ticket.getOriginText());
        assertEquals("#2", ticket.getDestinyText());
        assertEquals("1234ABC", ticket.getBusPlateNumber());
        assertFalse(ticket.isWrongSubscription());
        assertNull(ticket.getSubscriptionCode().getTipoAbono());
        assertNull(ticket.getSubscriptionUseNumber());

        // The same code as the last parameter of a URL, encoded, gives the same ticket.
        Ticket fromUrl = parse("https://example.org/v?a=1&sirde=" + URLEncoder.encode(qr, "UTF-8"));
        assertEquals("T2", fromUrl.getTicketId());
        assertEquals("2025-01-01 10:35:00", fromUrl.getDepartureDate());
    }

    @Test
    public void ticketOutsideTheWindowIsWrongDate() throws Exception {
        // 09:44 is one minute before the window opens; the next day 04:31 one after it closes.
        Ticket ticket = parse(HEADER + field("T1", "202501010944") + "$" + field("T2", "202501020431"));

        assertTrue(ticket.isWrongDate());
        assertEquals("T1", ticket.getTicketId());
        assertEquals("2025-01-01 09:44:00", ticket.getDepartureDate());

        // The window's edges are inside.
        assertFalse(parse(HEADER + field("T1", "202501010945")).isWrongDate());
        assertFalse(parse(HEADER + field("T1", "202501020430")).isWrongDate());
    }

    @Test
    public void subscriptionIsCheckedForStructureRouteAndDates() throws Exception {
        Ticket good = parse(HEADER + field(UM_PASS + ";T9", "202501011030"));
        assertEquals("T9", good.getTicketId());
        assertEquals("UM", good.getSubscriptionCode().getTipoAbono());
        assertEquals("1234", good.getSubscriptionCode().getIdAbono());
        assertEquals("OK", good.getInconsistentSubscription());
        assertFalse(good.isWrongSubscription());

        Ticket badStart = parse(HEADER + field(UM_PASS.replace("-20250101-", "-2025011-") + ";T9", "202501011030"));
        assertTrue(badStart.isWrongSubscription());
        assertEquals("T9", badStart.getTicketId());
        assertEquals("La fecha de inicio no tiene 8 dígitos (AAAAMMDD)", badStart.getSubscriptionCode().getError());

        Ticket badEnd = parse(HEADER + field(UM_PASS.replace("-20251231", "-2025123") + ";T9", "202501011030"));
        assertTrue(badEnd.isWrongSubscription());
        assertEquals("La fecha de fin no tiene 8 dígitos (AAAAMMDD)", badEnd.getSubscriptionCode().getError());

        Ticket expired = parse(HEADER + field(UM_PASS.replace("-20251231", "-20241231") + ";T9", "202501011030"));
        assertTrue(expired.isWrongSubscription());
        assertEquals("ERROR FECHAS", expired.getInconsistentSubscription());

        Ticket otherRoute = parse(HEADER + field(UM_PASS.replace("-000000002-", "-000000003-") + ";T9", "202501011030"));
        assertTrue(otherRoute.isWrongSubscription());
        assertEquals("DISTINTO ORIGEN/DESTINO", otherRoute.getInconsistentSubscription());

        // A ten-trip pass needs a use number above zero.
        String ud = UM_PASS.replace("UM:", "UD:");
        assertFalse(parse(HEADER + field(ud + ";T9", "202501011030")).hasCorrectlyFilledUseNumber());
        Ticket udUsed = parse(HEADER + field(ud + ":3;T9", "202501011030"));
        assertTrue(udUsed.hasCorrectlyFilledUseNumber());
        assertEquals(Integer.valueOf(3), udUsed.getSubscriptionUseNumber());

        // A short code of no given type gets none, and goes to the server as none.
        assertNull(parse(HEADER + field("1234;T9", "202501011030")).getSubscriptionCode().getTipoAbonoForServer());
    }

    @Test
    public void malformedCodesAreRefused() {
        assertRefused(null, "Codigo QR Vacio");
        assertRefused("  ", "Codigo QR Vacio");
        assertRefused("BILLETE-123", "Codigo QR no encontrado. Url sin parametro sirde");
        assertRefused("https://example.org/v?sirde", "Codigo QR no encontrado. Ultimo parametro de URL no valido");
        assertRefused("https://example.org/v?sirde=BILLETE-123",
                "Codigo QR no valido. Formato del parametro incorrecto");
        // A field without its '*' separators runs off the end and is refused too.
        assertRefused(HEADER + "T1*VAC-101", null);
    }

    private static void assertRefused(String qr, String message) {
        try {
            parse(qr);
            fail("accepted " + qr);
        } catch (Exception e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
