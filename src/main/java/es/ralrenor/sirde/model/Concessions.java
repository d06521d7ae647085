package es.ralrenor.sirde.model;

/**
 * A concession of a company, a row of the concessions table.
 */
public class Concessions {

    private String concesionId;
    private String concessionTitle;
    private int companyId;
    private String companyName;
    /**
     * True unless set false: downloaded concessions never set it, and they must be listed.
     */
    private boolean active = true;

    public String getConcesionId() {
        return concesionId;
    }

    public void setConcesionId(String concesionId) {
        this.concesionId = concesionId;
    }

    public String getConcessionTitle() {
        return concessionTitle;
    }

    public void setConcessionTitle(String concessionTitle) {
        this.concessionTitle = concessionTitle;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
