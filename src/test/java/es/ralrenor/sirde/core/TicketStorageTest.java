package es.ralrenor.sirde.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.DbOpError;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A scanned ticket stored through the app's database is found again by the duplicate lookup the
 * scanner uses (isTicketInDb), a second insert is refused without an error, and it reads back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketStorageTest {

    @Test
    public void storedTicketIsFoundAgainAsDuplicate() throws Exception {
        MySQLiteHelper db = ((FomentoApplication) RuntimeEnvironment.getApplication()).getDatabase();
        Ticket ticket = TicketQrTest.parse(TicketQrTest.HEADER
                + TicketQrTest.field(TicketQrTest.UM_PASS + ";T9", "202501011030"));
        ticket.setScanningDate("2025-01-01 10:40:00");
        ticket.setPending(1);
        ticket.setTripId(5); // as ScanActivity.onTicketScanned does

        assertFalse(db.isTicketInDb(ticket));
        DbOpError error = new DbOpError();
        assertTrue(db.addTicket(ticket, error));
        assertTrue(db.isTicketInDb(ticket));

        // The same QR scanned again is the same ticket: refused, and the error stays clean.
        Ticket again = TicketQrTest.parse(TicketQrTest.HEADER
                + TicketQrTest.field(TicketQrTest.UM_PASS + ";T9", "202501011030"));
        DbOpError againError = new DbOpError();
        assertTrue(db.isTicketInDb(again));
        assertFalse(db.addTicket(again, againError));
        assertFalse(againError.IsError());

        Ticket other = TicketQrTest.parse(TicketQrTest.HEADER + TicketQrTest.field("T10", "202501011030"));
        assertFalse(db.isTicketInDb(other));

        ArrayList<Ticket> stored = db.getTickets();
        assertEquals(1, stored.size());
        Ticket back = stored.get(0);
        assertEquals("T9", back.getTicketId());
        assertEquals("QR77", back.getQrId());
        assertEquals("VAC-101", back.getVac());
        assertEquals(1.5f, back.getPrice(), 0.0001f);
        assertEquals("2025-01-01 10:30:00", back.getDepartureDate());
        assertEquals("2025-01-01 10:00", back.getBuyDate());
        assertEquals(5, back.getTripId());
        assertEquals("1234ABC", back.getBusPlateNumber());
        assertEquals("UM", back.getSubscriptionCode().getTipoAbono());
        assertEquals(TicketQrTest.UM_PASS.substring(3), back.getSubscriptionCode().getRawCode());
        assertEquals("OK", back.getInconsistentSubscription());
        assertEquals(1, back.getPending());
        assertEquals(0, back.getHashCorrupted());
    }
}
