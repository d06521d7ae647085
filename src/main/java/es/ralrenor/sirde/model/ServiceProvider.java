/*
 * Describes one service provider record: a long id, company and concession ids, a plate number and
 * two int flags, with the pending and corruption status inherited from SynchronizableObject.
 */
package es.ralrenor.sirde.model;

public class ServiceProvider extends SynchronizableObject {

    private long serviceProviderId;
    private int companyId;
    private String concessionId;
    private String plateNumber;
    /**
     * Both int flags default to 0, equal to COLLABORATION_FALSE and SUBSCRIBED_FALSE, until set.
     */
    private int collaboration;
    private int subscribed;

    /**
     * Flag values for subscribed and collaboration; the setters don't check against them, so any
     * other int passed in is stored unchanged.
     */
    public static final int SUBSCRIBED_FALSE = 0;
    public static final int SUBSCRIBED_TRUE = 1;
    public static final int COLLABORATION_FALSE = 0;
    public static final int COLLABORATION_TRUE = 1;

    public long getServiceProviderId() {
        return serviceProviderId;
    }

    public void setServiceProviderId(long serviceProviderId) {
        this.serviceProviderId = serviceProviderId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getConcessionId() {
        return concessionId;
    }

    public void setConcessionId(String concessionId) { this.concessionId = concessionId; }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) { this.plateNumber = plateNumber; }

    public int getCollaboration() {
        return collaboration;
    }

    public void setCollaboration(int collaboration) { this.collaboration = collaboration; }

    public int getSubscribed() { return subscribed; }

    public void setSubscribed(int subscribed) {
        this.subscribed = subscribed;
    }
}
