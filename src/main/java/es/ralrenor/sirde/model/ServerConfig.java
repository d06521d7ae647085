/*
 * Holds one set of settings as plain fields: interval ints, validation and alert booleans, limits,
 * an API base URL string, inspector login strings and a Date. Every field has a getter and setter
 * with no range or null checks, and toString shows only the id.
 */
package es.ralrenor.sirde.model;

import java.util.Date;

public class ServerConfig {
    /**
     * Fields carry no access modifier, so other classes in this package can read or write them
     * without going through the accessors.
     */
    long id;
    int tGps;
    int tPermDatos;
    int tSyncOff;   // Intervalo para las comprobaciones del estado de tu red.
    /**
     * The alert and validation booleans default to false until their setters are called.
     */
    boolean mostrarAlertas;
    boolean validarVAC;
    boolean validarRuta;
    boolean validarFecha;
    /**
     * Stored as any int, negative included; no bound is applied here.
     */
    int desfaseHorario;
    int tHorario; // Intervalo para las comprobaciones de la hora en tu tablet.
    /**
     * No constants are defined for this value, so any int is accepted and stored.
     */
    int tipoEntradaRutas;
    int maxHorasEntregas;
    int maxMinPreregistro;
    int maxDiasSyncmanual;
    String urlBaseApi;
    String loginInspector;
    String passInspector;

    /**
     * May be null; the getter returns the stored Date reference itself, so changing that Date
     * object also changes this configuration.
     */
    Date expiracionFormatosQrPrev;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Accessor names keep the field's lowercase t right after get or set, as in gettGps and
     * settGps.
     */
    public int gettGps() {
        return tGps;
    }

    public void settGps(int tGps) {
        this.tGps = tGps;
    }

    public int gettPermDatos() {
        return tPermDatos;
    }

    public void settPermDatos(int tPermDatos) {
        this.tPermDatos = tPermDatos;
    }

    public int gettSyncOff() {
        return tSyncOff;
    }

    public void settSyncOff(int tSyncOff) {
        this.tSyncOff = tSyncOff;
    }

    public boolean isMostrarAlertas() {
        return mostrarAlertas;
    }


    public void setMostrarAlertas(boolean mostrarAlertas) {
        this.mostrarAlertas = mostrarAlertas;
    }


    public boolean isValidarVAC() {
        return validarVAC;
    }

    public void setValidarVAC(boolean validarVAC) {
        this.validarVAC = validarVAC;
    }

    public boolean isValidarRuta() {
        return validarRuta;
    }

    public void setValidarRuta(boolean validarRuta) {
        this.validarRuta = validarRuta;
    }

    public boolean isValidarFecha() {
        return validarFecha;
    }

    public void setValidarFecha(boolean validarFecha) {
        this.validarFecha = validarFecha;
    }

    /**
     * Prints only the id, for example id 5 gives "ServerConfig 5", so the URL and inspector
     * strings never appear in this output.
     */
    @Override
    public String toString() {
        return "ServerConfig "+id;
    }

    public int getDesfaseHorario() {
        return desfaseHorario;
    }

    public void setDesfaseHorario(int desfaseHorario) {
        this.desfaseHorario = desfaseHorario;
    }

    public int gettHorario() {
        return tHorario;
    }

    public void settHorario(int tHorario) {
        this.tHorario = tHorario;
    }

    public int getTipoEntradaRutas() {
        return tipoEntradaRutas;
    }

    public void setTipoEntradaRutas(int tipoEntradaRutas) {
        this.tipoEntradaRutas = tipoEntradaRutas;
    }

    public int getMaxHorasEntregas() {
        return maxHorasEntregas;
    }

    public void setMaxHorasEntregas(int maxHorasEntregas) {
        this.maxHorasEntregas = maxHorasEntregas;
    }

    public int getMaxMinPreregistro() {
        return maxMinPreregistro;
    }

    public void setMaxMinPreregistro(int maxMinPreregistro) {
        this.maxMinPreregistro = maxMinPreregistro;
    }

    public int getMaxDiasSyncmanual() {
        return maxDiasSyncmanual;
    }

    public void setMaxDiasSyncmanual(int maxDiasSyncmanual) {
        this.maxDiasSyncmanual = maxDiasSyncmanual;
    }

    public String getUrlBaseApi() {
        return urlBaseApi;
    }

    public void setUrlBaseApi(String urlBaseApi) {
        this.urlBaseApi = urlBaseApi;
    }

    public String getLoginInspector() {
        return loginInspector;
    }

    public void setLoginInspector(String loginInspector) {
        this.loginInspector = loginInspector;
    }

    public String getPassInspector() {
        return passInspector;
    }

    /**
     * Stored and returned exactly as given, with no encoding in this class.
     */
    public void setPassInspector(String passInspector) {
        this.passInspector = passInspector;
    }

    public Date getExpiracionFormatosQrPrev() {
        return expiracionFormatosQrPrev;
    }

    public void setExpiracionFormatosQrPrev(Date expiracionFormatosQrPrev) {
        this.expiracionFormatosQrPrev = expiracionFormatosQrPrev;
    }
}
