/*
 * Exports the app's locally stored records to a spreadsheet in the older Excel format, using the
 * JExcelAPI (jxl) library. write() opens an output stream on the target Uri through the
 * ContentResolver and gets the database helper from the application object. For each of seven
 * sheets it creates the sheet, has createLabel put a bold underlined header row at row 0, and then
 * calls the matching createContent method to fill one data row per record from row 1 down.
 * createLabel also builds the two shared cell formats that addCaption and addLabel read, so each
 * sheet's createLabel call has to come before its content is written. The workbook is written out
 * and closed only after all seven sheets are filled.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;
import android.net.Uri;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.AbonoCode;
import es.ralrenor.sirde.model.ConnectionLog;
import es.ralrenor.sirde.model.DateTimeChange;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.model.TripDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExcelGeneratorDEPRECATED {

	/**
	 * A relative Uri with no scheme; the one-argument constructor assigns this same value again.
	 */
	private Uri fileUri = Uri.parse("viajes.xls");
	/**
	 * Format for data cells. It stays null until the first createLabel call, which addLabel relies
	 * on.
	 */
	private WritableCellFormat times;
	/**
	 * Format for header cells, read by addCaption. createLabel rebuilds it on every call.
	 */
	private WritableCellFormat timesBoldUnderline;
	/**
	 * Used for the ContentResolver, for reaching the application object in write(), and for the
	 * localized yes/no, sent and ok/corrupted strings in the data rows.
	 */
	private Context context;

	/**
	 * Writes to the default relative Uri.
	 */
	public ExcelGeneratorDEPRECATED(Context context) {
		this.context = context;
		this.fileUri = Uri.parse("viajes.xls");
	}
	
	/**
	 * The given Uri must be one the ContentResolver can open for writing, or write() fails when it
	 * opens the stream.
	 */
	public ExcelGeneratorDEPRECATED(Context context, Uri fileUri) {
		this.context = context;
		this.fileUri = fileUri;
	}
	
	/**
	 * Returns the target Uri, whichever constructor set it.
	 */
	public Uri getFileUri() {
		return fileUri;
	}
	
	/**
	 * Each sheet index given to createSheet is also the idSheet given to createLabel, which picks
	 * that sheet's headers. For example, index 2 gets the "Billetes" sheet and its eighteen ticket
	 * headers. Any IOException or WriteException from opening the stream, writing cells or writing
	 * the workbook goes straight to the caller.
	 */
	public void write() throws IOException, WriteException {
		WorkbookSettings ws = new WorkbookSettings();
		// Workbook settings use the Spanish locale.
		ws.setLocale(new Locale("es", "ES"));
		// The stream comes from the context's ContentResolver, so fileUri can be a content Uri as
		// well as a file Uri.
		WritableWorkbook workbook = Workbook.createWorkbook(context
				.getContentResolver().openOutputStream(this.fileUri), ws);
		
		// The cast only works if the application context is a FomentoApplication. The same helper
		// instance is passed to every createContent call.
		MySQLiteHelper db = ((FomentoApplication)context.getApplicationContext()).getDatabase();
		
		// createSheet adds the sheet at the given index, and getSheet with that index then returns
		// it for writing. The other six sheets are made the same way.
		workbook.createSheet("Prestador", 0);
		WritableSheet excelSheet = workbook.getSheet(0);
		createLabel(excelSheet, 0);
		
		createContentProvider(excelSheet, db);
		
		workbook.createSheet("Viajes", 1);
		excelSheet = workbook.getSheet(1);
		createLabel(excelSheet, 1);

		createContentTrips(excelSheet, db);
		
		workbook.createSheet("Billetes", 2);
		excelSheet = workbook.getSheet(2);
		createLabel(excelSheet, 2);

		createContentTickets(excelSheet, db);
		
		workbook.createSheet("Posiciones", 3);
		excelSheet = workbook.getSheet(3);
		createLabel(excelSheet, 3);

		createContentPositions(excelSheet, db);
		
		workbook.createSheet("Eventos", 4);
		excelSheet = workbook.getSheet(4);
		createLabel(excelSheet, 4);

		createContentIncidences(excelSheet, db);
		
		workbook.createSheet("Cambios hora del dispositivo", 5);
		excelSheet = workbook.getSheet(5);
		createLabel(excelSheet, 5);

		createContentDateTimeChange(excelSheet, db);
		
		workbook.createSheet("Estados conexión", 6);
		excelSheet = workbook.getSheet(6);
		createLabel(excelSheet, 6);

		createContentConnectionLog(excelSheet, db);
		
		// write() serializes every sheet to the stream and close() then finishes the workbook, so
		// write has to come first.
		workbook.write();
		workbook.close();
	}

	/**
	 * Both cell formats are rebuilt here on every call: Times 10pt with wrapping for data, and the
	 * same font bold with a single underline for headers. Headers then go in row 0 for idSheet 0
	 * to 6. Any other idSheet writes no header but still resets the formats.
	 */
	private void createLabel(WritableSheet sheet, int idSheet) throws WriteException {
		// Lets create a times font
		WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10);
		// Define the cell format
		times = new WritableCellFormat(times10pt);
		// Lets automatically wrap the cells
		times.setWrap(true);

		// create a bold font with underlines
		WritableFont times10ptBoldUnderline = new WritableFont(
				WritableFont.TIMES, 10, WritableFont.BOLD, false,
				UnderlineStyle.SINGLE);
		// Each rebuilt format replaces the one from the previous sheet, so later addCaption and
		// addLabel calls use the newest instance.
		timesBoldUnderline = new WritableCellFormat(times10ptBoldUnderline);
		// Lets automatically wrap the cells
		timesBoldUnderline.setWrap(true);

		CellView cv = new CellView();
		cv.setFormat(times);
		cv.setFormat(timesBoldUnderline);
		cv.setAutosize(true);

		// Write a few headers
		switch(idSheet) {
			case 0:
				// empresas
				addCaption(sheet, 0, 0, "Id");
				addCaption(sheet, 1, 0, "Empresa");
				addCaption(sheet, 2, 0, "Concesión");
				addCaption(sheet, 3, 0, "Matrícula");
				addCaption(sheet, 4, 0, "Colaboración");
				addCaption(sheet, 5, 0, "Adscrito");
				addCaption(sheet, 6, 0, "Hash");
				break;
			case 1:
				// viajes
				addCaption(sheet, 0, 0, "Id viaje");
				addCaption(sheet, 1, 0, "Id concesion");
				addCaption(sheet, 2, 0, "Codigo poblacion origen");
				addCaption(sheet, 3, 0, "Codigo poblacion destino");
				addCaption(sheet, 4, 0, "Num ruta");
				addCaption(sheet, 5, 0, "Sentido");
				addCaption(sheet, 6, 0, "Fecha salida");
				addCaption(sheet, 7, 0, "Fecha llegada");
				addCaption(sheet, 8, 0, "Matricula");
				addCaption(sheet, 9, 0, "Coche adscrito");
				addCaption(sheet, 10, 0, "Es colaboración");
				addCaption(sheet, 11, 0, "Empresa");
				addCaption(sheet, 12, 0, "Enviado");
				addCaption(sheet, 13, 0, "Hash");
				addCaption(sheet, 14, 0, "Fecha inicio viaje");
				break;
			case 2:
				//tickets
				addCaption(sheet, 0, 0, "Id ticket");
				addCaption(sheet, 1, 0, "Id concesion");
				addCaption(sheet, 2, 0, "Tipo");
				addCaption(sheet, 3, 0, "Id Viaje");
				addCaption(sheet, 4, 0, "Precio");
				addCaption(sheet, 5, 0, "Código poblacion origen");
				addCaption(sheet, 6, 0, "Código poblacion destino");
				addCaption(sheet, 7, 0, "Fecha partida");
				addCaption(sheet, 8, 0, "Fecha registro");
				addCaption(sheet, 9, 0, "ID Datos Abono");
				addCaption(sheet, 10, 0, "Datos Abono");
				addCaption(sheet, 11, 0, "Inconsistencia Abono");
				addCaption(sheet, 12, 0, "Id Empresa");
				addCaption(sheet, 13, 0, "Lat registro");
				addCaption(sheet, 14, 0, "Long registro");
				addCaption(sheet, 15, 0, "Num Ruta");
				addCaption(sheet, 16, 0, "Enviado");
				addCaption(sheet, 17, 0, "Hash");
				break;
			case 3:
				//position
				addCaption(sheet, 0, 0, "Id Viaje");
				addCaption(sheet, 1, 0, "Lat");
				addCaption(sheet, 2, 0, "Long");
				addCaption(sheet, 3, 0, "Fecha");
				addCaption(sheet, 4, 0, "Enviado");
				addCaption(sheet, 5, 0, "Hash");
				break;
			case 4:
				//incidence
				addCaption(sheet, 0, 0, "Id Viaje");
				addCaption(sheet, 1, 0, "Tipo Evento");
				addCaption(sheet, 2, 0, "Descripción");
				addCaption(sheet, 3, 0, "Fecha");
				addCaption(sheet, 4, 0, "Lat registro");
				addCaption(sheet, 5, 0, "Long registro");
				addCaption(sheet, 6, 0, "Enviado");
				addCaption(sheet, 7, 0, "Hash");
				break;
			case 5:
				//date time change
				addCaption(sheet, 0, 0, "Id");
				addCaption(sheet, 1, 0, "Hora actual");
				addCaption(sheet, 2, 0, "Nueva hora");
				break;
			case 6:
				//connectionLog
				addCaption(sheet, 0, 0, "Id");
				addCaption(sheet, 1, 0, "Hora conexion");
				addCaption(sheet, 2, 0, "Estado conexion");
				break;
		}
		
	}

	/**
	 * Writes one row per service provider in the order the helper returns them. Rows are offset by
	 * one because row 0 holds the headers, so the third provider (cont 2) lands in row 3.
	 * Collaboration and subscription become localized yes/no, and hash status becomes
	 * ok/corrupted.
	 */
	private void createContentProvider(WritableSheet sheet, MySQLiteHelper db) throws WriteException 
	{
		//Prestador
		ArrayList<ServiceProvider> serviceProviders = db.getServiceProviders();
		
		ServiceProvider aux;
		int cont;
		// An empty provider list leaves the sheet with only its header row.
		for (cont = 0; cont < serviceProviders.size(); ++cont)
		{
			// The provider id and company id are numeric, so they are turned into text with
			// String.valueOf. The concession id and plate number are passed through as they are.
			aux = serviceProviders.get(cont);
			// First column
			addLabel(sheet, 0, cont + 1, String.valueOf(aux.getServiceProviderId()));
			// Second column
			addLabel(sheet, 1, cont + 1, String.valueOf(aux.getCompanyId()));
			// Third column
			addLabel(sheet, 2, cont + 1, aux.getConcessionId());
			// Fourth column
			addLabel(sheet, 3, cont + 1, aux.getPlateNumber());
			// Fifth column
			addLabel(sheet, 4, cont + 1, aux.getCollaboration() == ServiceProvider.COLLABORATION_TRUE ? this.context.getString(R.string.yes) : this.context.getString(R.string.no));
			// Sixth column
			addLabel(sheet, 5, cont + 1, aux.getSubscribed() == ServiceProvider.SUBSCRIBED_TRUE ? this.context.getString(R.string.yes) : this.context.getString(R.string.no));
			// Seventh column
			addLabel(sheet, 6, cont + 1, aux.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED ? this.context.getString(R.string.ok) : this.context.getString(R.string.corrupted));
		}
	}
	
	/**
	 * Fifteen columns per trip, in the order of the "Viajes" headers.
	 */
	private void createContentTrips(WritableSheet sheet, MySQLiteHelper db) throws WriteException 
	{
		//Viajes ...
		ArrayList<Trip> trips = db.getTrips();
		
		Trip aux;
		int cont;
		// Each trip goes to row cont + 1 below the header.
		for (cont = 0; cont < trips.size(); ++cont)
		{
			// A route number of zero or below is written as an empty string, so route 0 gives ""
			// and route 12 gives "12". The direction column is always the constant "I", and
			// columns 9 to 13 turn the flags into localized text.
			aux = trips.get(cont);
			// First column
			addLabel(sheet, 0, cont + 1, String.valueOf(aux.getTripId()));
			// Second column
			addLabel(sheet, 1, cont + 1, aux.getConcessionId());
			// Third column
			addLabel(sheet, 2, cont + 1, aux.getOriginId());
			// Fourth column
			addLabel(sheet, 3, cont + 1, aux.getDestinyId());
			// Fifth column
			addLabel(sheet, 4, cont + 1, (aux.getNum_route() > 0) ? String.valueOf(aux.getNum_route()) : "");
			// Sixth column
			addLabel(sheet, 5, cont + 1, "I");
			// Seventh column
			addLabel(sheet, 6, cont + 1, aux.getDepartureDate());
			// Eigth column
			addLabel(sheet, 7, cont + 1, aux.getArrivalDate());
			// Nineth column
			addLabel(sheet, 8, cont + 1, aux.getProviderPlateNumber());
			// Tenth column
			addLabel(sheet, 9, cont + 1, (aux.getProviderSubscribed() == ServiceProvider.SUBSCRIBED_TRUE) ? this.context.getString(R.string.yes) : this.context.getString(R.string.no));
			// Eleventh column
			addLabel(sheet, 10, cont + 1, (aux.getProviderCollaboration() == ServiceProvider.COLLABORATION_TRUE) ? this.context.getString(R.string.yes) : this.context.getString(R.string.no));
			// Twelfth column
			addLabel(sheet, 11, cont + 1, String.valueOf(aux.getCompanyId()));
			// Thirteenth column
			addLabel(sheet, 12, cont + 1, (aux.getPending() == SynchronizableObject.IS_PENDING) ? this.context.getString(R.string.not_sent) : this.context.getString(R.string.sent));
			// Fourteenth column
			addLabel(sheet, 13, cont + 1, (aux.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? this.context.getString(R.string.ok) : this.context.getString(R.string.corrupted));
		
			// This runs one extra database query per trip to get its start-date record. The trip
			// id is cast to int for that lookup.
			TripDate tripDate = db.getTripDateByTripId((int) aux.getTripId());
			
			// A null record means the trip has no start date. Then the fifteenth cell is never
			// added, and the row has only fourteen cells.
			if (tripDate != null) {
				// Fifteenth column, left empty when the trip has no trip date.
				addLabel(sheet, 14, cont + 1, String.valueOf(tripDate.getTripDateIniToExport()));
			}
		}
	}
	
	/**
	 * Writes eighteen columns per ticket in the order of the "Billetes" headers, one row per
	 * ticket starting at row 1.
	 */
	private void createContentTickets(WritableSheet sheet, MySQLiteHelper db) throws WriteException 
	{
		// All tickets are loaded at once into a list before any row is written.
		ArrayList<Ticket> tickets = db.getTickets();
		
		Ticket ticket;
		int cont;
		for (cont = 0; cont < tickets.size(); ++cont)
		{
			// Ticket type, price, origin and destination go through String.valueOf. Position
			// latitude and longitude come from the ticket's position object, and a route of zero
			// or below gives an empty cell, as on the trips sheet.
			ticket = tickets.get(cont);
			// First column
			addLabel(sheet, 0, cont + 1, String.valueOf(ticket.getTicketId()));
			//Second column
			addLabel(sheet, 1, cont + 1, ticket.getVac());
			// Third column
			addLabel(sheet, 2, cont + 1, String.valueOf(ticket.getTicketType()));
			// Fourth column
			addLabel(sheet, 3, cont + 1, String.valueOf(ticket.getTripId()));
			// Fifth column
			addLabel(sheet, 4, cont + 1, String.valueOf(ticket.getPrice()));
			// Sixth column
			addLabel(sheet, 5, cont + 1, String.valueOf(ticket.getOrigin()));
			// Seventh column
			addLabel(sheet, 6, cont + 1, String.valueOf(ticket.getDestiny()));
			// Eighth column
			addLabel(sheet, 7, cont + 1, ticket.getDepartureDate());
			// Nineth column
			addLabel(sheet, 8, cont + 1, ticket.getScanningDate());
			// Tenth column
			AbonoCode abonoCode = ticket.getSubscriptionCode();
			// Both subscription columns read from the AbonoCode object the ticket returns, and
			// each value is passed through String.valueOf.
			addLabel(sheet, 9, cont + 1, String.valueOf(abonoCode.getIdAbono()));
			// Eleventh column
			addLabel(sheet, 10, cont + 1, String.valueOf(abonoCode.getDatosDescriptivosAbono()));
			// Twelfh column
			addLabel(sheet, 11, cont + 1, String.valueOf(ticket.getInconsistentSubscription()));
			// Thirteenth column
			addLabel(sheet, 12, cont + 1, String.valueOf(ticket.getCompanyId()));
			// Fourteenth column
			addLabel(sheet, 13, cont + 1, String.valueOf(ticket.getPosition().latitude));
			// Fifteenth column
			addLabel(sheet, 14, cont + 1, String.valueOf(ticket.getPosition().longitude));
			// Sixteenth column
			addLabel(sheet, 15, cont + 1, (ticket.getNum_route() > 0) ? String.valueOf(ticket.getNum_route()) : "");
			// Seventeenth column
			addLabel(sheet, 16, cont + 1, (ticket.getPending() == SynchronizableObject.IS_PENDING) ? this.context.getString(R.string.not_sent) : this.context.getString(R.string.sent));
			// Eighteenth column
			addLabel(sheet, 17, cont + 1, (ticket.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? this.context.getString(R.string.ok) : this.context.getString(R.string.corrupted));
		}
	}

	/**
	 * Writes six columns per stored position: trip id, latitude, longitude, date, sent state and
	 * hash state.
	 */
	private void createContentPositions(WritableSheet sheet, MySQLiteHelper db) throws WriteException 
	{
		ArrayList<Position> positions = db.getPositions();
		
		Position pos;
		int cont;
		for (cont = 0; cont < positions.size(); ++cont)
		{
			// The date is turned into text with String.valueOf, so its format is whatever the
			// Position date value prints.
			pos = positions.get(cont);
			// First column
			addLabel(sheet, 0, cont+1, String.valueOf(pos.getTripId()));
			// Second column
			addLabel(sheet, 1, cont+1, String.valueOf(pos.getCoordinate().latitude));
			// Third column
			addLabel(sheet, 2, cont+1, String.valueOf(pos.getCoordinate().longitude));
			// Fourth column
			addLabel(sheet, 3, cont+1, String.valueOf(pos.getDate()));
			// Fifth column
			addLabel(sheet, 4, cont+1, (pos.getPending() == SynchronizableObject.IS_PENDING) ? this.context.getString(R.string.not_sent) : this.context.getString(R.string.sent));
			// Sixth column
			addLabel(sheet, 5, cont+1, (pos.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? this.context.getString(R.string.ok) : this.context.getString(R.string.corrupted));
		}
	}
	
	/**
	 * Writes eight columns per incidence. The description and date are passed through as they are,
	 * and the coordinates come from the incidence's coordinate object.
	 */
	private void createContentIncidences(WritableSheet sheet, MySQLiteHelper db) throws WriteException, RowsExceededException 
	{
		ArrayList<Incidence> incidences = db.getIncidences();
		
		Incidence inc;
		int cont;
		for (cont = 0; cont < incidences.size(); ++cont)
		{
			// Sent state and hash state use the same localized mappings as the other sheets:
			// IS_PENDING gives "not sent" and NOT_CORRUPTED gives "ok".
			inc = incidences.get(cont);
			// First column
			addLabel(sheet, 0, cont+1, String.valueOf(inc.getTripId()));
			// Second column
			addLabel(sheet, 1, cont+1, String.valueOf(inc.getType()));
			// Third column
			addLabel(sheet, 2, cont+1, inc.getDescription());
			// Fourth column
			addLabel(sheet, 3, cont+1, inc.getDate());
			// Fifth column
			addLabel(sheet, 4, cont+1, String.valueOf(inc.getCoordinate().latitude));
			// Sixth column
			addLabel(sheet, 5, cont+1, String.valueOf(inc.getCoordinate().longitude));
			// Seventh column
			addLabel(sheet, 6, cont+1, (inc.getPending() == SynchronizableObject.IS_PENDING) ? this.context.getString(R.string.not_sent) : this.context.getString(R.string.sent));
			// Eigth column
			addLabel(sheet, 7, cont+1, (inc.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? this.context.getString(R.string.ok) : this.context.getString(R.string.corrupted));	
		}
	}
	
	/**
	 * Writes three columns per recorded device clock change: id, the time before the change and
	 * the new time, both in their export form.
	 */
	private void createContentDateTimeChange(WritableSheet sheet, MySQLiteHelper db) throws WriteException, RowsExceededException 
	{
		ArrayList<DateTimeChange> dateTimeChanges = db.getDateTimeChanged();
		
		DateTimeChange dtc;
		int cont;
		for (cont = 0; cont < dateTimeChanges.size(); ++cont)
		{
			// The rows follow the list order from getDateTimeChanged, with one row per change from
			// row 1 down.
			dtc = dateTimeChanges.get(cont);
			// First column
			addLabel(sheet, 0, cont+1, String.valueOf(dtc.getDateTimeChangeId()));
			// Second column
			addLabel(sheet, 1, cont+1, String.valueOf(dtc.getDateTimeChangeCurrentTimeToExport()));
			// Third column
			addLabel(sheet, 2, cont+1, String.valueOf(dtc.getDateTimeChangeNewTimeToExport()));
		}
	}
	
	/**
	 * Writes three columns per connection log entry: id, export-form date and a connection state
	 * text.
	 */
	private void createContentConnectionLog(WritableSheet sheet, MySQLiteHelper db) throws WriteException, RowsExceededException 
	{
		ArrayList<ConnectionLog> connectionLogs = db.getConnectionLog();
		
		ConnectionLog cl;
		int cont;
		for (cont = 0; cont < connectionLogs.size(); ++cont)
		{
			// A connection flag of exactly 0 writes "Sin conexion". Any other value, including
			// negatives, writes "Con conexion". These texts are fixed and not taken from the
			// localized resources.
			cl = connectionLogs.get(cont);
			// First column
			addLabel(sheet, 0, cont+1, String.valueOf(cl.getConnectionLogId()));
			// Second column
			addLabel(sheet, 1, cont+1, String.valueOf(cl.getConnectionLogDateToExport()));
			// Third column
			if (cl.getConnectionLogIsConnection() == 0) {
				addLabel(sheet, 2, cont+1, "Sin conexion");
			}
			else {
				addLabel(sheet, 2, cont+1, "Con conexion");
			}
			
		}
	}

	/**
	 * Writes one header cell at the given column and row with the bold underlined format.
	 * timesBoldUnderline must already be set by createLabel, which is why createLabel calls it
	 * only after building the formats.
	 */
	private void addCaption(WritableSheet sheet, int column, int row, String s)
			throws WriteException {
		Label label;
		label = new Label(column, row, s, timesBoldUnderline);
		sheet.addCell(label);
	}

	/**
	 * Writes one plain data cell with the times format. jxl's Label takes the column first and
	 * then the row, so callers pass the column index before cont + 1.
	 */
	private void addLabel(WritableSheet sheet, int column, int row, String s)
			throws WriteException {
		Label label;
		label = new Label(column, row, s, times);
		sheet.addCell(label);
	}

}
