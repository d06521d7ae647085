/*
 * Turns a scanned QR, given raw or as a URL parameter, into one ticket record, and also serves as
 * a Parcelable and map cluster item. The QR constructor reads a header before the first '$' and
 * then treats each later '$' field as a candidate. It keeps the candidate whose date lies in a
 * window around the trip departure and is closest to it, and setTicketValues fills the ticket
 * fields from that candidate. setCities then turns the origin and destination codes into names.
 * writeToParcel and readFromParcel must handle the same fields in the same order.
 */
package es.ralrenor.sirde.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.qr.QrConstants;
import es.ralrenor.sirde.utils.DateUtils;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The pending counter from SynchronizableObject travels through the parcel along with this class's
 * own fields.
 */
public class Ticket extends SynchronizableObject implements Parcelable, ClusterItem {

    private static final String TAG = "TICKET";

    /**
     * Returned by getPosition for map clustering; it is only set through setPosition or a parcel.
     */
    private LatLng position;

    /**
     * Starts non-null so that toString and writeToParcel can call its getters on a ticket built
     * without a QR; every setTicketValues call replaces it.
     */
    private AbonoCode subscription = new AbonoCode();
    /**
     * Null means no use number was present or it did not parse as an integer.
     */
    private Integer subscriptionUseNumber = null;
    /**
     * After parsing this is "" when no subscription code was checked, "OK" when the code is
     * correct and consistent, or an error label; isWrongSubscription reads it.
     */
    private String inconsistentSubscription;
    private String ticketId;
    /**
     * setTicketValues only resets this to ""; otherwise it comes from the setter or a parcel.
     */
    private String qrTickedId;
    private String vac;
    private float price;
    private String origin;
    private String destiny;
    private String originText;
    private String destinyText;
    /**
     * Holds the date of the chosen QR field as text; departureDateAsDate holds the same instant,
     * is used for the subscription date check, and is not parcelled.
     */
    private String departureDate;
    private Date departureDateAsDate;
    private String scanningDate;
    private String busPlateNumber; // Matrícula del bus donde se escaneó.
    private String tripDepartureDate; // Fecha-hora de salida del viaje.
    private String qrId;
    private String buyDate;
    private long tripId;
    private int companyId;
    /**
     * Holds the third QR character, while ticketFormat holds the first two, so a QR beginning
     * ":3S" gives format ":3" and type "S"; ticketFormat is not parcelled.
     */
    private String ticketType;
    private String ticketFormat;
    /**
     * Set only when no candidate date fell inside the validity window, so the first field was
     * used.
     */
    private boolean isWrongDate = false;
    /**
     * Reset to true on each setTicketValues call and set false when the route number in the VAC
     * differs from ConcessionRouteExtended.getNumRoute(); it is not parcelled.
     */
    boolean checkNumroute = true;
    /**
     * Stays -1 when the VAC has no ':' suffix.
     */
    private int num_route = -1;

    public Ticket() {
    }

    /**
     * Relies on readFromParcel reading the fields in exactly the order writeToParcel wrote them.
     */
    public Ticket(Parcel in){
        this.readFromParcel(in);
    }

    /**
     * Copies only the trip data and parses no QR; a null trip leaves every field at its default.
     */
    public Ticket(Trip trip) {

        if (trip != null) {
            this.busPlateNumber = trip.getProviderPlateNumber();
            this.tripDepartureDate = trip.getDepartureDate();
            this.tripId = trip.getTripId();
        }
    }

    /**
     * Throws on a blank code or an unknown prefix, and through setTicketValues on malformed
     * fields; with a null trip the window is centred on the current time.
     */
    public Ticket(TreeMap<Integer, String> cities, Trip trip, String qrCode) throws Exception {

        if (qrCode == null || qrCode.isBlank()) {
            throw new Exception("Codigo QR Vacio");
        }

        // Defaults to now, so the window is still built when trip is null.
        Calendar tripDepartureCalendar = Calendar.getInstance();
        if (trip != null) {
            tripDepartureCalendar = trip.getDepartureDateAsCalendar();
            this.tripDepartureDate = trip.getDepartureDate();
            this.busPlateNumber = trip.getProviderPlateNumber();
        }

        String qr = extractQRValueFromUrl(qrCode);

        if(!QrConstants.startsByQrFormat(qr)) {
            throw new Exception("Formato del código QR incorrecto");
        }

        byte [] qrArray = qr.getBytes();

        // The first two bytes are the format and the third is the type; bytes 3 to 8 are skipped
        // before qrId.
        this.ticketFormat = new String(Arrays.copyOfRange(qrArray,0, 2));
        this.ticketType = new String(Arrays.copyOfRange(qrArray,2, 3));

        // The QR needs a '$' at index 9 or later, otherwise the scan goes past the array end; a
        // '$' right at index 9 gives an empty qrId.
        int i = 9;
        while (qrArray[i] != 36) {
            // Vamos hasta encontrar el siguiente '$'.
            i++;
        }
        this.qrId = new String(Arrays.copyOfRange(qrArray,9, i));

        // Field 0 is the header, and fields 1 onward are candidates ending in a '*'-separated
        // date.
        String [] qrSplitedFields = qr.split("\\$");

        Calendar validFromCalendar = Calendar.getInstance();
        validFromCalendar.setTime(tripDepartureCalendar.getTime());
        validFromCalendar.set(Calendar.SECOND, 0);
        validFromCalendar.set(Calendar.MILLISECOND, 0);
        // Validez desde 45 minutos antes de la hora de salida.
        validFromCalendar.add(Calendar.MINUTE, -45);

        Calendar validUntilCalendar = Calendar.getInstance();
        validUntilCalendar.setTime(tripDepartureCalendar.getTime());
        validUntilCalendar.set(Calendar.SECOND, 0);
        validUntilCalendar.set(Calendar.MILLISECOND, 0);
        validUntilCalendar.add(Calendar.HOUR, 18);

        // alreadySetTicket says whether the latest setTicketValues call used the best candidate,
        // and minDiff -1 means no candidate has been found yet.
        boolean alreadySetTicket = false;
        String tempFieldQr = "";
        long minDiff = -1L;
        for (i = 1; i < qrSplitedFields.length; i++) {
            String s = qrSplitedFields[i];
            if (!s.isBlank()){
                // A field with no '*' is skipped and does not clear alreadySetTicket.
                int p = s.lastIndexOf('*');
                if (p >= 0) {

                    s = s.substring(p + 1);
                    // A null result means the date did not parse, and the field falls through to
                    // the reset below.
                    Calendar calendar = DateUtils.convertFromQrDateStringToCalendar(s);
                    if (calendar != null) {

                        DateUtils.getFormattedTime(validFromCalendar);
                        DateUtils.getFormattedTime(validUntilCalendar);
                        DateUtils.getFormattedTime(calendar);

                        // Para la validez del billete utilizamos si la fecha del ticket está dentro del rango.
                        if ((calendar.getTimeInMillis() >= validFromCalendar.getTimeInMillis()) &&
                                (calendar.getTimeInMillis() <= validUntilCalendar.getTimeInMillis())) {

                            // For a departure at 10:30, candidates at 10:20 and 10:35 give 10 and
                            // 5 minutes, so the second wins; on a tie the earlier field stays.
                            long diff = Math.abs(calendar.getTime().getTime() - tripDepartureCalendar.getTime().getTime());

                            long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

                            if (minDiff == -1L || minutes < minDiff) {
                                tempFieldQr = qrSplitedFields[i];
                                this.departureDate = DateUtils.getFormattedTime(calendar);
                                departureDateAsDate = calendar.getTime();
                                // Each new best candidate overwrites the ticket fields at once,
                                // and departureDate is set before the call so the buy-date
                                // fallback can use it.
                                setTicketValues(tempFieldQr);
                                minDiff = minutes;
                                alreadySetTicket = true;
                            }
                            // Skips the reset, so an in-range candidate that is farther away
                            // leaves the fields of the best one in place.
                            continue;
                        }
                    }
                    // Un campo con fecha no válida o fuera de rango obliga a reaplicar el mejor candidato.
                    alreadySetTicket = false;
                }
            }
        }


        // Parses the best candidate again; departureDate already belongs to it because that is
        // only set when a candidate improves.
        if (!tempFieldQr.isEmpty() && !alreadySetTicket) {
            setTicketValues(tempFieldQr);
            alreadySetTicket = true;
        }

        if (!alreadySetTicket) {
            // Falls back to field 1 and assumes it ends with a 12-character date that parses; its
            // fields are then used and the ticket is marked as wrong date.
            String s = qrSplitedFields[1];
            // Si la fecha no es la del viaje ponemos un warning.

            s = s.substring(s.length() - 12);
            Calendar calendar = DateUtils.convertFromQrDateStringToCalendar(s);

            this.departureDate = DateUtils.getFormattedTime(calendar);
            departureDateAsDate = calendar.getTime();
            setTicketValues(qrSplitedFields[1]);
            isWrongDate = true;
        }

        // If the '$' comes right at index 9, qrId is empty and the ticket number is used in its
        // place.
        if (this.getQrId() == null || this.getQrId().isBlank())
            this.setQrId(this.ticketId);

        // Must run after setTicketValues, because it reads origin and destiny.
        setCities(cities);
    }

    public boolean isCheckNumroute() {
        return checkNumroute;
    }

    /**
     * Takes the value after the first '=' that follows the last '&', or the '?' if there is no
     * '&'; for "...?a=1&q=VALUE" it returns VALUE, and a null argument returns null.
     */
    private String extractQRValueFromUrl(String baseUrl) throws Exception {
        int i;
        String qrCodeStr = null;
        if (baseUrl != null) {
            if (QrConstants.startsByQrFormat(baseUrl)) {
                // Hemos recibido el código QR directamente.
                return baseUrl;
            }

            // Url completa.
            i = baseUrl.lastIndexOf('&'); // El parámetro sirde debería ir el último (!).
            if (i < 0) {
                i = baseUrl.lastIndexOf('?');
            }

            if (i >= 0) {

                i = baseUrl.indexOf('=', i + 1); // Buscamos el "=".
                if (i >= 0) {
                    qrCodeStr = baseUrl.substring(i + 1);

                    // Decoding happens only when a '%' is present; URLDecoder also turns '+' into
                    // a space, so a '+' survives only in values that have no '%'.
                    if (qrCodeStr.indexOf('%') >= 0) {
                        // Hay que decodificarlo ya que viene en UTF-8.
                        qrCodeStr = URLDecoder.decode(qrCodeStr, "UTF-8");
                    }

                    if (!QrConstants.startsByQrFormat(qrCodeStr)) {
                        throw new Exception("Codigo QR no valido. Formato del parametro incorrecto");
                    }
                }
                else {
                    throw new Exception("Codigo QR no encontrado. Ultimo parametro de URL no valido");
                }

            }
            else {
                throw new Exception("Codigo QR no encontrado. Url sin parametro sirde");
            }

        }

        return qrCodeStr;
    }

    /**
     * Fields are read in order up to each '*'. Every field read needs a following '*', or the scan
     * runs past the array end and throws. qrTickedId, inconsistentSubscription, subscription and
     * subscriptionUseNumber are cleared on each call.
     */
    private void setTicketValues(String qr) throws Exception {
        // Campos separados por '*': número de billete, VAC, precio, origen, destino y,
        // en el formato ":3", fecha de compra.
        byte[] qrArray = qr.getBytes();

        // Everything before the first '*' is the ticket number, which may still carry a
        // "code;number" subscription prefix that is split off below.
        int i = 0;
        while (qrArray[i] != 42) {
            // Vamos hasta encontrar el siguiente '*'.
            i++;
        }

        this.ticketId = new String(Arrays.copyOfRange(qrArray, 0, i)); // Nos quedamos con el número de billete.
        // These are reset so that values from an earlier candidate do not survive when a later one
        // is applied.
        this.qrTickedId = "";
        this.inconsistentSubscription = "";
        this.subscription = new AbonoCode();
        this.subscriptionUseNumber = null;

        i++;
        int j = i;
        while (qrArray[j] != 42) {
            j++;
        }
        this.vac = new String(Arrays.copyOfRange(qrArray, i, j)); // Nos quedamos con el VAC.

        // A VAC of "ABC:12" gives vac "ABC" and num_route 12; a suffix that is not a number throws
        // out of the constructor.
        String [] vacSplit = vac.split(":", 2);
        checkNumroute = true;
        num_route = -1;
        if(vacSplit.length > 1){
            this.vac = vacSplit[0];
            this.num_route = Integer.parseInt(vacSplit[1]);
            if( this.num_route != ConcessionRouteExtended.getNumRoute())
                checkNumroute = false;

        }

        i = j + 1;
        j = i;
        while (qrArray[j] != 42) {
            j++;
        }

        // The price is in cents, so "150" becomes 1.5f; a value that is not an integer throws
        // NumberFormatException.
        this.price = Integer.parseInt(new String(Arrays.copyOfRange(qrArray, i, j))) / 100.0f; // Nos quedamos con el precio (en céntimos).

        i = j + 1;
        j = i;
        while (qrArray[j] != 42) {
            j++;
        }
        this.origin = new String(Arrays.copyOfRange(qrArray, i, j)).trim(); // Nos quedamos con el origen.
        // A blank code becomes "0", which setCities then resolves as city 0.
        if (this.origin.isEmpty()) {
            this.origin = "0"; // Sin municipio de origen
        }

        i = j + 1;
        j = i;
        while (qrArray[j] != 42) {
            j++;
        }
        this.destiny = new String(Arrays.copyOfRange(qrArray, i, j)).trim(); // Nos quedamos con el destino.
        if (this.destiny.isEmpty()) {
            this.destiny = "0"; // Sin municipio de destino.
        }

        // Only ":3" has a buy-date field, and that field needs its own trailing '*'.
        if (this.ticketFormat.equals(":3")) {

            i = j + 1;
            j = i;
            while (qrArray[j] != 42) {
                j++;
            }
            this.buyDate = new String(Arrays.copyOfRange(qrArray, i, j)).trim(); // Nos quedamos con la fecha de compra.

            if (this.buyDate.isBlank()) {
                this.buyDate = "";
            } else {
                buyDate = DateUtils.convertFromQrDateStringToDbString(buyDate);
                // A buy date that does not convert falls back to the departure date that the
                // caller set just before this call.
                if (buyDate == null) {
                    buyDate = this.departureDate;
                }
            }
        }

        // Validamos el abono.
        String [] subscriptionCode = this.ticketId.split(";", 2);
        if (subscriptionCode.length > 1) {

            if (!subscriptionCode[0].isBlank()) {

                String codeAbono = null;
                String tipoAbono = null;
                String subscriptionUseNumberStr = null;

                // For ":2" and ":3" the ticket number is split off even when the subscription code
                // is not correct. Other formats split it only below, once the code is correct.
                if (this.ticketFormat.equals(":2") || this.ticketFormat.equals(":3")) {
                    // Formato ampliado: código de abono y número de ticket separados por ';'.
                    this.ticketId = subscriptionCode[1]; // Nos quedamos con el número de ticket.
                }

                // "UD:123:4" gives type "UD", code "123" and use number "4", while a prefix with
                // no ':' gives a code with a null type.
                String [] subscriptionCodeParts = subscriptionCode[0].split(":", 3);
                if (subscriptionCodeParts.length > 1) {

                    tipoAbono = subscriptionCodeParts[0];
                    codeAbono = subscriptionCodeParts[1];

                    if (subscriptionCodeParts.length > 2) {
                        subscriptionUseNumberStr = subscriptionCodeParts[2];
                    }
                }
                else {
                    codeAbono = subscriptionCodeParts[0];
                }

                subscription = AbonoCode.loadCode(tipoAbono, codeAbono);
                if (subscription.isCorrect()) {

                    // The date check runs after the origin/destination check, so "ERROR FECHAS"
                    // replaces "DISTINTO ORIGEN/DESTINO" when both fail.
                    this.ticketId = subscriptionCode[1]; // Nos quedamos con el número de ticket.
                    inconsistentSubscription = "OK";

                    // Validación por origen/destino.
                    if (!subscription.matchesOriginDestiny(origin, destiny))
                        inconsistentSubscription = "DISTINTO ORIGEN/DESTINO";

                    // Validación por fecha
                    if (!subscription.allowsTicketsOfDate(departureDateAsDate))
                        inconsistentSubscription = "ERROR FECHAS";
                }
                else {
                    if (this.ticketFormat.equals(":2")) {
                        // Código ampliado de abono con estructura incorrecta.
                        inconsistentSubscription = "CODIGO ABONO ESTRUCTURA INCORRECTA";
                    }
                }

                subscriptionUseNumber = null;
                // A use number that does not parse is logged and left null rather than failing the
                // whole ticket.
                if ((subscriptionUseNumberStr != null) && !subscriptionUseNumberStr.isBlank()) {

                    try {
                        subscriptionUseNumber = Integer.parseInt(subscriptionUseNumberStr);
                    }
                    catch (Exception e) {
                        Log.w(TAG, "Error al convertir subscription_use_number", e);
                    }
                }
            }
        }
    }

    /**
     * Origin "7" becomes "#7" when the map is null, empty or has no key 7; a code that is not
     * numeric leaves the text "", which toString replaces with the raw code.
     */
    private void setCities(TreeMap<Integer, String> cities) {
        originText = "";

        try {
            int cityOrigin = Integer.parseInt(this.origin);

            if (cities == null || cities.isEmpty()) {
                originText = "#" + cityOrigin;
            }
            else {
                originText = cities.get(cityOrigin);
            }

            if (originText == null) {
                originText = "#" + cityOrigin;
            }
        }
        catch (Exception e) {
            // El municipio viene del QR y puede no ser numérico.
            Log.println(Log.ERROR, TAG, e.getMessage());
        }

        destinyText = "";

        try {
            int cityDestiny = Integer.parseInt(this.destiny);

            if (cities == null || cities.isEmpty()) {
                destinyText = "#" + cityDestiny;
            }
            else {
                destinyText = cities.get(cityDestiny);
            }

            if (destinyText == null) {
                destinyText = "#" + cityDestiny;
            }
        }
        catch (Exception e) {
            // El municipio viene del QR y puede no ser numérico.
            Log.println(Log.ERROR, TAG, e.getMessage());
        }
    }

    @Override
    public String toString() {
        // Shows the raw municipality codes whenever the resolved names are null or empty.
        return "Identificador: " + this.ticketId + '\n' +
                "Identificador Abono: " + this.subscription.getIdAbono()  + '\n' +
                "VAC: " + this.vac + '\n' +
                "Precio: " + this.price + '\n' +
                "Municipio Origen: " + ((originText == null || originText.isEmpty()) ? origin : originText) + '\n' +
                "Municipio Destino: " + ((destinyText == null || destinyText.isEmpty()) ? destiny : destinyText) + '\n';
    }

    //#region GETTERS-SETTERS

    public AbonoCode getSubscriptionCode() {
        return subscription;
    }

    public void setSubscriptionCode(AbonoCode subscription) {
        this.subscription = subscription;
    }

    public String getInconsistentSubscription() {
        return inconsistentSubscription;
    }

    public void setInconsistentSubscription(String inconsistentSubscription) {
        this.inconsistentSubscription = inconsistentSubscription;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getQrTickedId() {
        return qrTickedId;
    }

    public void setQrTickedId(String qrTickedId) {
        this.qrTickedId = qrTickedId;
    }

    public String getVac() {
        return vac;
    }

    public void setVac(String vac) {
        this.vac = vac;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestiny() {
        return destiny;
    }

    public void setDestiny(String destiny) {
        this.destiny = destiny;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getNum_route() {
        return num_route;
    }

    public void setNum_route(int num_route) {
        this.num_route = num_route;
    }

    public String getScanningDate() {
        return scanningDate;
    }

    public void setScanningDate(String scanningDate) {
        this.scanningDate = scanningDate;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getBusPlateNumber() {
        return busPlateNumber;
    }

    public void setBusPlateNumber(String busPlateNumber) {
        this.busPlateNumber = busPlateNumber;
    }

    public String getQrId() {
        return qrId;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public String getOriginText() {
        return originText;
    }

    public void setOriginText(String originText) {
        this.originText = originText;
    }

    public String getDestinyText() {
        return destinyText;
    }

    public void setDestinyText(String destinyText) {
        this.destinyText = destinyText;
    }

    public String getTicketFormat() {
        return ticketFormat;
    }

    public void setTicketFormat(String ticketFormat) {
        this.ticketFormat = ticketFormat;
    }

    public Integer getSubscriptionUseNumber() {
        return subscriptionUseNumber;
    }

    public void setSubscriptionUseNumber(Integer subscriptionUseNumber) {
        this.subscriptionUseNumber = subscriptionUseNumber;
    }

    public String getTripDepartureDate() {
        return tripDepartureDate;
    }

    public void setTripDepartureDate(String tripDepartureDate) {
        this.tripDepartureDate = tripDepartureDate;
    }

    public String getBuyDate() {
        return buyDate;
    }

    public void setBuyDate(String buyDate) {
        this.buyDate = buyDate;
    }

    /**
     * Maps type letters S, I, E, C and A to string resources; any other value, null included,
     * gives "Tipo " plus the value.
     */
    public String getTripTypeText(Context context) {
        String tripStr = context.getString(R.string.ticket_type_unknown);

        if ("S".equals(ticketType)) {
            tripStr = context.getString(R.string.ticket_type_simple);
        }
        else if ("I".equals(ticketType)) {
            tripStr = context.getString(R.string.ticket_type_round_trip);
        }
        else if ("E".equals(ticketType)) {
            tripStr = context.getString(R.string.ticket_type_linked);
        }
        else if ("C".equals(ticketType)) {
            tripStr = context.getString(R.string.ticket_type_combined);
        }
        else if ("A".equals(ticketType)) {
            tripStr = context.getString(R.string.ticket_type_pass);
        }
        else {
            tripStr = "Tipo " + ticketType;
        }

        return tripStr;
    }

    public boolean isWrongDate() {
        return isWrongDate;
    }

    /**
     * True only for a non-empty subscription that is incorrect or whose label is non-blank and not
     * "OK"; a blank label counts as consistent.
     */
    public boolean isWrongSubscription() {

        boolean isWrong = false;

        if (subscription != null && !subscription.isEmpty()) {

            if (!subscription.isCorrect()) {
                isWrong = true;
            }
            else if (inconsistentSubscription != null && !inconsistentSubscription.isBlank() &&
                    !inconsistentSubscription.equals("OK")) {

                // Consideramos subscripción erronea porque no es la que debe haber para ese número
                // de viaje y se considerará no válida.
                isWrong = true;
            }
        }

        return isWrong;
    }

    /**
     * Only a subscription of type "UD" needs a use number greater than zero, so null or 0 gives
     * false; every other case gives true.
     */
    public boolean hasCorrectlyFilledUseNumber() {

        boolean isCorrect = true; // Por defecto true para no afectar a otras comprobaciones.

        if (subscription != null && !subscription.isEmpty()) {

            String subscriptionType = subscription.getTipoAbono();
            if (subscriptionType != null && subscriptionType.equals("UD")) {

                isCorrect = (subscriptionUseNumber != null) && (subscriptionUseNumber > 0);
            }
        }

        return isCorrect;
    }

    //#endregion

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here must match readFromParcel, and the subscription is sent as type and raw
        // code so AbonoCode.loadCode can rebuild it; ticketFormat, qrId, isWrongDate,
        // checkNumroute and departureDateAsDate are not written.
        dest.writeParcelable(position, flags);
        dest.writeString(subscription.getTipoAbono());
        dest.writeString(subscription.getRawCode());
        dest.writeString(qrTickedId);
        dest.writeString(inconsistentSubscription);
        dest.writeString(ticketId);
        dest.writeString(vac);
        dest.writeFloat(price);
        dest.writeString(origin);
        dest.writeString(destiny);
        dest.writeString(departureDate);
        dest.writeString(scanningDate);
        dest.writeString(buyDate);
        dest.writeString(tripDepartureDate);
        dest.writeInt(pending);
        dest.writeLong(tripId);
        dest.writeInt(companyId);
        dest.writeString(originText);
        dest.writeString(destinyText);
        dest.writeString(ticketType);
        dest.writeInt(num_route);
        // Written as a string so that a null use number stays null.
        dest.writeString(subscriptionUseNumber != null ? String.valueOf(subscriptionUseNumber) : null);
        dest.writeString(busPlateNumber);
    }

    private void readFromParcel(Parcel in){
        this.position = in.readParcelable(LatLng.class.getClassLoader());
        this.subscription = AbonoCode.loadCode(in.readString(), in.readString());
        this.qrTickedId = in.readString();
        this.inconsistentSubscription = in.readString();
        this.ticketId = in.readString();
        this.vac = in.readString();
        this.price = in.readFloat();
        this.origin = in.readString();
        this.destiny = in.readString();
        this.departureDate = in.readString();
        this.scanningDate = in.readString();
        this.buyDate = in.readString();
        this.tripDepartureDate = in.readString();
        this.pending = in.readInt();
        this.tripId = in.readLong();
        this.companyId = in.readInt();
        this.originText = in.readString();
        this.destinyText = in.readString();
        this.ticketType = in.readString();
        this.num_route = in.readInt();
        String subscriptionUseNumberStr = in.readString();
        // A null string leaves subscriptionUseNumber null.
        if(subscriptionUseNumberStr!=null)
            this.subscriptionUseNumber = Integer.valueOf(subscriptionUseNumberStr);
        this.busPlateNumber = in.readString();
    }

    /**
     * Android uses this to rebuild Tickets and arrays of them from a Parcel.
     */
    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
