package es.ralrenor.sirde.model;

/**
 * An origin (type 0) or destination (type 1) city of the selected concession, a row of the
 * concession_cities table.
 */
public class ConcessionCity {

    private int cityId;
    private String cityName;
    private int cityType;

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getCityType() {
        return cityType;
    }

    public void setCityType(int cityType) {
        this.cityType = cityType;
    }
}
