/*
 * Exports the app's local database to an .xlsx workbook with one sheet per record kind: service
 * providers, trips, tickets, positions, events, device clock changes and connection states.
 * write() builds every sheet in memory with Apache POI. For each sheet it calls createHeaderRow
 * with a numeric sheet kind, then the matching createContent method, which reads its records from
 * the MySQLiteHelper held by the application object. Header and body cells share two styles kept
 * in fields, so InitializeStyles must run on the workbook before any cell is added. Only after all
 * sheets are filled is the workbook streamed to fileUri through the context's content resolver.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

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
import java.io.OutputStream;
import java.util.ArrayList;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelGenerator {
    /**
     * Bold, wrapping style for header cells. InitializeStyles sets it and it is null until then,
     * so addCaption depends on write having called InitializeStyles first.
     */
    private CellStyle captionStyle;
    /**
     * Wrapping style that addContent gives to every data cell, set alongside captionStyle.
     */
    private CellStyle contentStyle;
    /**
     * Destination handed to the content resolver. The default is a bare relative name with no
     * scheme, and the one-argument constructor assigns the same value again.
     */
    private Uri fileUri = Uri.parse("viajes.xlsx");;
    private Context context;

    /**
     * Targets the default file name. The context supplies the application object, the string
     * resources and the content resolver that write uses later.
     */
    public ExcelGenerator(Context context) {
        this.context = context;

        fileUri = Uri.parse("viajes.xlsx");

    }

    /**
     * Writes to a Uri chosen by the caller, which must be openable for output through this
     * context's content resolver.
     */
    public ExcelGenerator(Context context, Uri fileUri) {
        this.context = context;
        this.fileUri = fileUri;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * Builds all seven sheets, then writes the workbook out. Any exception while building, whether
     * from the database, POI or the cast, is logged under the EXCEL tag and rethrown as an
     * IOException, so a WriteException from the helpers below reaches callers only wrapped in an
     * IOException.
     */
    public void write() throws IOException, WriteException {
        XSSFWorkbook workbook;
        try {
            workbook = new XSSFWorkbook();

            // Must come before any createHeaderRow or createContent call, because those cells take
            // their style from the fields set here.
            InitializeStyles(workbook);

            // Assumes the application context is a FomentoApplication. Otherwise the cast throws
            // ClassCastException, which the catch below logs and hands on.
            FomentoApplication fomentoApplication = (FomentoApplication) this.context.getApplicationContext();
            // One database helper feeds every sheet, and each createContent method queries it for
            // its own record kind.
            MySQLiteHelper dbManager = fomentoApplication.getDatabase();

            // Prestador
            XSSFSheet sheetProvider = workbook.createSheet("Prestador");
            // The number passed to createHeaderRow picks the caption set, 0 to 6 in sheet order.
            // Each content method then writes the same column positions from row 1 down, below the
            // header in row 0.
            createHeaderRow(sheetProvider, 0);
            createContentProvider(sheetProvider, dbManager);

            // Viajes
            XSSFSheet sheetTrips = workbook.createSheet("Viajes");
            createHeaderRow(sheetTrips, 1);
            createContentTrips(sheetTrips, dbManager);

            // Tickets
            XSSFSheet sheetTickets = workbook.createSheet("Billetes");
            createHeaderRow(sheetTickets, 2);
            createContentTickets(sheetTickets, dbManager);

            // Posiciones
            XSSFSheet sheetPosittions = workbook.createSheet("Posiciones");
            createHeaderRow(sheetPosittions, 3);
            createContentPositions(sheetPosittions, dbManager);

            // Eventos
            XSSFSheet sheetIncidences = workbook.createSheet("Eventos");
            createHeaderRow(sheetIncidences, 4);
            createContentIncidences(sheetIncidences, dbManager);

            //Cambios hora dispositivo
            XSSFSheet sheetDateTimeChanged = workbook.createSheet("Cambios hora del dispositivo");
            createHeaderRow(sheetDateTimeChanged, 5);
            createContentDateTimeChange(sheetDateTimeChanged, dbManager);

            //Conexion-sin conexion
            XSSFSheet sheetConnectionlog = workbook.createSheet("Estados conexión");
            createHeaderRow(sheetConnectionlog, 6);
            createContentConnectionLog(sheetConnectionlog, dbManager);

        } catch (Exception e) {
            Log.e("EXCEL","excel write: error al generar el excel",e);
            // Wrapping keeps the original exception as the cause, so the underlying database, POI
            // or cast error can still be read through getCause.
            throw new IOException(e);
        }

        // The output is opened only after every sheet is complete. A failure to open or write it
        // reaches the caller, and the stream is closed either way.
        try (OutputStream fileOutputStream = context.getContentResolver().openOutputStream(fileUri)) {
            workbook.write(fileOutputStream);
        }
    }

    /**
     * Creates the two shared styles on the given workbook. POI styles belong to the workbook that
     * made them, so this must run again for every new workbook before its cells are styled.
     */
    private void InitializeStyles(XSSFWorkbook workbook) {
        // Create a bold font

        contentStyle = workbook.createCellStyle();
        contentStyle.setWrapText(true);

        captionStyle = workbook.createCellStyle();

        Font bf = workbook.createFont();
        // Bold weight goes only to captionStyle, and contentStyle keeps the workbook's default
        // font.
        bf.setBoldweight(Font.BOLDWEIGHT_BOLD);

        captionStyle.setFont(bf);
        captionStyle.setWrapText(true);
    }

    /**
     * Sizes each sheet's columns to their content. It uses the cells present in the first physical
     * row to decide which column indexes to size. For example, a sheet whose header fills columns
     * 0 to 6 has exactly those seven columns sized, and cells beyond them in later rows do not
     * widen anything.
     */
    public void autoSizeColumns(XSSFWorkbook workbook) {
        int numberOfSheets = workbook.getNumberOfSheets();
        for (int i = 0; i < numberOfSheets; i++) {
            XSSFSheet sheet = workbook.getSheetAt(i);
            // The row lookup below needs at least one row, so sheets with no rows are skipped.
            if (sheet.getPhysicalNumberOfRows() > 0) {
                Row row = sheet.getRow(sheet.getFirstRowNum());
                for (Cell cell : row) {
                    int columnIndex = cell.getColumnIndex();
                    sheet.autoSizeColumn(columnIndex);
                }
            }
        }
    }

    /**
     * Fills row 0 with bold captions for the sheet kind given by tipoExcel: 0 providers, 1 trips,
     * 2 tickets, 3 positions, 4 events, 5 clock changes, 6 connection states. Any other value
     * leaves row 0 created but empty. The column indexes here have to match those used by the
     * corresponding createContent method, or data will sit under the wrong caption.
     */
    private void createHeaderRow(XSSFSheet sheet, int tipoExcel) throws WriteException {
        Row row = sheet.createRow(0);

        switch (tipoExcel) {
            case 0:
                addCaption(row, 0, "Id");
                addCaption(row, 1, "Empresa");
                addCaption(row, 2, "Concesión");
                addCaption(row, 3, "Matrícula");
                addCaption(row, 4, "Colaboración");
                addCaption(row, 5, "Adscrito");
                addCaption(row, 6, "Hash");

                break;
            case 1:
                addCaption(row, 0, "Id viaje");
                addCaption(row, 1, "Id concesion");
                addCaption(row, 2, "Codigo poblacion origen");
                addCaption(row, 3, "Codigo poblacion destino");
                addCaption(row, 4, "Num ruta");
                addCaption(row, 5, "Sentido");
                addCaption(row, 6, "Fecha salida");
                addCaption(row, 7, "Fecha llegada");
                addCaption(row, 8, "Matricula");
                addCaption(row, 9, "Coche adscrito");
                addCaption(row, 10, "Es colaboración");
                addCaption(row, 11, "Empresa");
                addCaption(row, 12, "Enviado");
                addCaption(row, 13, "Hash");
                addCaption(row, 14, "Fecha inicio viaje");
                break;
            case 2:
                addCaption(row, 0, "Id ticket");
                addCaption(row, 1, "Id concesion");
                addCaption(row, 2, "Tipo");
                addCaption(row, 3, "Id Viaje");
                addCaption(row, 4, "Precio");
                addCaption(row, 5, "Código poblacion origen");
                addCaption(row, 6, "Código poblacion destino");
                addCaption(row, 7, "Matrícula");
                addCaption(row, 8, "Fecha compra");
                addCaption(row, 9, "Fecha salida");
                addCaption(row, 10, "Fecha escaneo");
                addCaption(row, 11, "Tipo Abono");
                addCaption(row, 12, "ID Datos Abono");
                addCaption(row, 13, "Datos Abono");
                addCaption(row, 14, "Inconsistencia Abono");
                addCaption(row, 15, "Num Uso");
                addCaption(row, 16, "Lat registro");
                addCaption(row, 17, "Long registro");
                addCaption(row, 18, "Num Ruta");
                addCaption(row, 19, "Enviado");
                addCaption(row, 20, "Hash");
                break;
            case 3:
                addCaption(row, 0, "Id Viaje");
                addCaption(row, 1, "Lat");
                addCaption(row, 2, "Long");
                addCaption(row, 3, "Fecha");
                addCaption(row, 4, "Enviado");
                addCaption(row, 5, "Hash");
                break;
            case 4:
                addCaption(row, 0, "Id Viaje");
                addCaption(row, 1, "Tipo Evento");
                addCaption(row, 2, "Descripción");
                addCaption(row, 3, "Fecha");
                addCaption(row, 4, "Lat registro");
                addCaption(row, 5, "Long registro");
                addCaption(row, 6, "Enviado");
                addCaption(row, 7, "Hash");
                break;
            case 5:
                addCaption(row, 0, "Id");
                addCaption(row, 1, "Hora actual");
                addCaption(row, 2, "Nueva hora");
                break;
            case 6:
                addCaption(row, 0, "Id");
                addCaption(row, 1, "Hora conexion");
                addCaption(row, 2, "Estado conexion");
                break;
        }


    }

    /**
     * Writes one row per service provider, in the order the helper returns them. Each flag is
     * compared with the model's TRUE constant and shown as the localized yes or no string, so any
     * value other than TRUE shows as no. The hash cell reads ok only for NOT_CORRUPTED and
     * corrupted for every other value.
     */
    private void createContentProvider(XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException {
        ArrayList<ServiceProvider> providers = dbManager.getServiceProviders();

        for (int i = 0; i < providers.size(); i++) {
            ServiceProvider prov = providers.get(i);

            // Row i + 1 keeps the header in row 0, so the provider at list index 0 lands in row 1.
            XSSFRow row = sheet.createRow(i + 1);

            //Id
            addContent(row, 0, String.valueOf(prov.getServiceProviderId())); //Id
            //Empresa
            addContent(row, 1, String.valueOf(prov.getCompanyId())); //Codigo Empresa
            //Concesión
            addContent(row, 2, prov.getConcessionId()); //Codigo Concesión
            //Matrícula
            addContent(row, 3, prov.getPlateNumber()); //Matrícula
            //Colaboración
            String colaboracion = (prov.getCollaboration() == ServiceProvider.COLLABORATION_TRUE) ? context.getString(R.string.yes) : context.getString(R.string.no);
            addContent(row, 4, colaboracion); //Es colaboracion
            //Adscrito
            String adscrito = (prov.getSubscribed() == ServiceProvider.SUBSCRIBED_TRUE) ? context.getString(R.string.yes) : context.getString(R.string.no);
            addContent(row, 5, adscrito);//Es adscrito
            //Hash
            String hash = ((prov.getHashCorrupted()) == SynchronizableObject.NOT_CORRUPTED) ? context.getString(R.string.ok) : context.getString(R.string.corrupted);
            addContent(row, 6, hash); //Hashcorrupted
        }
        adjustColumnWidths(sheet, 7);
    }

    /**
     * Writes one row per trip below the header. Besides the trip's own fields, each row makes an
     * extra lookup for the trip's start date, so the sheet costs one query per trip on top of the
     * list query.
     */
    private void createContentTrips(XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException {
        ArrayList<Trip> trips = dbManager.getTrips();

        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            XSSFRow row = sheet.createRow(i+1);
            addContent(row, 0, String.valueOf(trip.getTripId())); //Id
            addContent(row, 1, trip.getConcessionId()); //Codigo Concesión
            addContent(row, 2, trip.getOriginId()); //Codigo pob origen
            addContent(row, 3, trip.getDestinyId()); //Codigo pob destino
            // The route number is left blank unless it is positive: 0 or a negative value gives an
            // empty cell, while 12 gives 12.
            addContent(row, 4, (trip.getNum_route() > 0) ? String.valueOf(trip.getNum_route()) : ""); //Numero ruta
            addContent(row, 5, "I"); //Sentido
            addContent(row, 6, trip.getDepartureDate()); //Fecha salida
            addContent(row, 7, trip.getArrivalDate()); //Fecha llegada
            addContent(row, 8, trip.getProviderPlateNumber()); //Matricula
            String adscrito = (trip.getProviderSubscribed() == ServiceProvider.SUBSCRIBED_TRUE) ? context.getString(R.string.yes) : context.getString(R.string.no);
            addContent(row, 9, adscrito); //Es adscrito
            String collaboration = (trip.getProviderCollaboration() == ServiceProvider.COLLABORATION_TRUE) ? context.getString(R.string.yes) : context.getString(R.string.no);
            addContent(row, 10, collaboration); //Es colaboracion
            addContent(row, 11, String.valueOf(trip.getCompanyId())); //Codigo Empresa

            String enviado = "";

            // Sync status maps NOT_PENDING to enviado, SENT_FAILED to fallo and any other pending
            // value to no enviado. The tickets, positions and events sheets repeat the same
            // three-way mapping.
            if(trip.getPending() == SynchronizableObject.NOT_PENDING)
                enviado = "enviado";
            else if(trip.getPending() == SynchronizableObject.SENT_FAILED)
                enviado = "fallo";
            else
                enviado = "no enviado";

            addContent(row, 12, enviado); //Enviado

            String hash = (trip.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? context.getString(R.string.ok) : context.getString(R.string.corrupted);
            addContent(row, 13, hash); //Hash

            // Column 14 is written only when a TripDate exists for the trip. Otherwise that cell
            // is never created and stays empty.
            TripDate tripDate = dbManager.getTripDateByTripId((int) trip.getTripId());
            if(tripDate != null)
                addContent(row, 14, String.valueOf(tripDate.getTripDateIniToExport())); //Fecha inicio del viaje
        }
        adjustColumnWidths(sheet, 15);
    }

    /**
     * Writes one row per ticket. Column 1 holds the value of getVac under the concession caption.
     * Each ticket must return a non-null subscription code and position, because both are
     * dereferenced directly, and a NullPointerException there ends the whole export through
     * write's catch.
     */
    private void createContentTickets(XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException {
        ArrayList<Ticket> tickets = dbManager.getTickets();

        for (int i = 0; i < tickets.size(); i++) {
            Ticket tick = tickets.get(i);
            XSSFRow row = sheet.createRow(i+1);
            addContent(row, 0, String.valueOf(tick.getTicketId())); //Id
            addContent(row, 1, tick.getVac()); //Vac
            addContent(row, 2, String.valueOf(tick.getTicketType())); //Tipo
            addContent(row, 3, String.valueOf(tick.getTripId())); //Id Viaje
            addContent(row, 4, String.valueOf(tick.getPrice())); //Precio
            addContent(row, 5, String.valueOf(tick.getOrigin())); //Codigo pob origen
            addContent(row, 6, String.valueOf(tick.getDestiny())); //Codigo pob destino
            // If getBusPlateNumber returns a null reference, String.valueOf writes the four-letter
            // text null rather than leaving the cell empty.
            addContent(row, 7, String.valueOf(tick.getBusPlateNumber())); //Matricula
            addContent(row, 8, tick.getBuyDate()); //Fecha compra
            addContent(row, 9, tick.getDepartureDate()); //Fecha salida
            addContent(row, 10, tick.getScanningDate()); //Fecha escaneo
            AbonoCode abonoCode = tick.getSubscriptionCode();
            // Subscription type, id and descriptive data all come from the ticket's AbonoCode and
            // are each turned to text with String.valueOf.
            addContent(row, 11, String.valueOf(abonoCode.getTipoAbono())); //Tipo abono
            addContent(row, 12, String.valueOf(abonoCode.getIdAbono())); //Id abono
            addContent(row, 13, String.valueOf(abonoCode.getDatosDescriptivosAbono())); //Datos Descriptivos
            addContent(row, 14, String.valueOf(tick.getInconsistentSubscription())); //Inconsistencia abono
            // The use count is blank when it is null and otherwise its string form, so 3 becomes
            // 3.
            addContent(row, 15, (tick.getSubscriptionUseNumber() != null) ? String.valueOf(tick.getSubscriptionUseNumber()): ""); //Número de usos
            addContent(row, 16, String.valueOf(tick.getPosition().latitude));
            addContent(row, 17, String.valueOf(tick.getPosition().longitude));
            // Same rule as on the trips sheet: only a positive route number is shown.
            addContent(row, 18, (tick.getNum_route() > 0) ? String.valueOf(tick.getNum_route()) : ""); //Numero ruta

            String enviado ="";

            if(tick.getPending() == SynchronizableObject.NOT_PENDING)
                enviado = "enviado";
            else if(tick.getPending() == SynchronizableObject.SENT_FAILED)
                enviado = "fallo";
            else
                enviado = "no enviado";

            addContent(row, 19, enviado);

            String hash = (tick.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? context.getString(R.string.ok) : context.getString(R.string.corrupted);
            addContent(row, 20, hash); //Hash
        }
        adjustColumnWidths(sheet, 18);
    }

    /**
     * Writes one row per recorded position. Each position must have a non-null coordinate, and its
     * date is written through String.valueOf.
     */
    private void createContentPositions(XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException {
        ArrayList<Position> positions = dbManager.getPositions();

        for (int i = 0; i < positions.size(); i++) {
            Position position = positions.get(i);
            XSSFRow row = sheet.createRow(i+1);
            addContent(row, 0, String.valueOf(position.getTripId())); //Id Viaje
            addContent(row, 1, String.valueOf(position.getCoordinate().latitude)); //Lat
            addContent(row, 2, String.valueOf(position.getCoordinate().longitude)); //Long
            addContent(row, 3, String.valueOf(position.getDate())); //Fecha

            String enviado= "";

            if(position.getPending() == SynchronizableObject.NOT_PENDING)
                enviado = "enviado";
            else if(position.getPending() == SynchronizableObject.SENT_FAILED)
                enviado = "fallo";
            else
                enviado = "no enviado";
            addContent(row, 4, enviado); //Enviado

            String hash = (position.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? context.getString(R.string.ok) : context.getString(R.string.corrupted);
            addContent(row, 5, hash); //Hash
        }
        adjustColumnWidths(sheet, 6);
    }

    /**
     * Writes one row per event. Description and date are written as returned, and the coordinate,
     * which must be non-null, is split into latitude and longitude columns.
     */
    private void createContentIncidences(XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException, RowsExceededException {
        ArrayList<Incidence> incidences = dbManager.getIncidences();

        for (int i = 0; i < incidences.size(); i++) {
            Incidence incidence = incidences.get(i);
            XSSFRow row = sheet.createRow(i+1);
            addContent(row, 0, String.valueOf(incidence.getTripId())); //Id Viaje
            addContent(row, 1, String.valueOf(incidence.getType())); //Tipo Evento
            addContent(row, 2, incidence.getDescription()); //Descripción
            addContent(row, 3, incidence.getDate()); //Fecha
            addContent(row, 4, String.valueOf(incidence.getCoordinate().latitude)); //Lat
            addContent(row, 5, String.valueOf(incidence.getCoordinate().longitude)); //Long

            String enviado= "";

            if(incidence.getPending() == SynchronizableObject.NOT_PENDING)
                enviado = "enviado";
            else if(incidence.getPending() == SynchronizableObject.SENT_FAILED)
                enviado = "fallo";
            else
                enviado = "no enviado";

            addContent(row, 6, enviado); //Enviado

            String hash = (incidence.getHashCorrupted() == SynchronizableObject.NOT_CORRUPTED) ? context.getString(R.string.ok) : context.getString(R.string.corrupted);
            addContent(row, 7, hash); //Hash
        }
        adjustColumnWidths(sheet, 8);
    }

    /**
     * Writes one row per recorded device clock change. The export getters supply the current and
     * new times, so their text format is decided in the model.
     */
    private void createContentDateTimeChange(XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException, RowsExceededException {
        ArrayList<DateTimeChange> datesTimeChange = dbManager.getDateTimeChanged();

        for (int i = 0; i < datesTimeChange.size(); i++) {
            DateTimeChange dContainer = datesTimeChange.get(i);
            XSSFRow row = sheet.createRow(i+1);
            addContent(row, 0, String.valueOf(dContainer.getDateTimeChangeId())); //Id
            addContent(row, 1, String.valueOf(dContainer.getDateTimeChangeCurrentTimeToExport())); //Hora actual
            addContent(row, 2, String.valueOf(dContainer.getDateTimeChangeNewTimeToExport())); //Nueva hora
        }
        adjustColumnWidths(sheet, 3);
    }

    /**
     * Writes one row per connection-state entry. A state value of 0 reads Sin conexion, and any
     * other value, such as 1 or -1, reads Con conexion.
     */
    private void createContentConnectionLog (XSSFSheet sheet, MySQLiteHelper dbManager) throws WriteException, RowsExceededException {
        ArrayList<ConnectionLog> connectionsLog = dbManager.getConnectionLog();

        for (int i = 0; i < connectionsLog.size(); i++) {
            ConnectionLog connetionContainer = connectionsLog.get(i);
            XSSFRow row = sheet.createRow(i+1);
            addContent(row, 0, String.valueOf(connetionContainer.getConnectionLogId())); //Id
            addContent(row, 1, String.valueOf(connetionContainer.getConnectionLogDateToExport())); //Fecha
            if(connetionContainer.getConnectionLogIsConnection() == 0)
                addContent(row, 2, "Sin conexion"); //Estado sin conexion
            else
                addContent(row, 2, "Con conexion"); //Estado con conexion
        }
        adjustColumnWidths(sheet, 3);
    }

    private void adjustColumnWidths(XSSFSheet sheet, int numberOfcolumns) {
    }

    /**
     * Adds a header cell with the bold caption style, which must already be set by
     * InitializeStyles.
     */
    private void addCaption(Row row, int column, String s) throws WriteException {
        Cell cell = row.createCell(column);
        cell.setCellValue(s);
        cell.setCellStyle(captionStyle);
    }

    /**
     * Stores every value as a text cell, including ids, prices and coordinates, so spreadsheet
     * formulas treat them as text and not as numbers.
     */
    private void addContent(Row row, int column, String s) throws WriteException {
        Cell cell = row.createCell(column);
        cell.setCellValue(s);
        cell.setCellStyle(contentStyle);
    }
}
