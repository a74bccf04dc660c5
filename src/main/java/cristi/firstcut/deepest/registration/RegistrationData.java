/*
 * Mutable holder for what a user enters when registering: username, retailer code, address,
 * contact details and acceptance of the terms. RegistrationJsonBuilder reads it only through the
 * getters to build the request body. Nothing is checked on set, so any field may stay null, zero
 * or false until a setter runs.
 */
package cristi.firstcut.deepest.registration;

public class RegistrationData {
    private String userName;
    private String retailerCode;

    private String street;
    /**
     * Stored as an int, so a street number that was never set is 0 and is sent as 0 rather than
     * left out.
     */
    private int streetNumber;
    private String city;
    /**
     * Also an int, so it holds digits only; a code such as 01234 would be stored and sent as 1234.
     */
    private int zipCode;
    private String county;
    private String country;

    private String phoneNumber;
    private String email;

    /**
     * Defaults to false, which RegistrationJsonBuilder sends as 0.
     */
    private boolean tos;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCounty() {
        return county;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRetailerCode() {
        return retailerCode;
    }

    public String getStreet() {
        return street;
    }

    public int getStreetNumber() {
        return streetNumber;
    }

    public String getUserName() {
        return userName;
    }

    public int getZipCode() {
        return zipCode;
    }

    public boolean isTos() {
        return tos;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTos(boolean tos) {
        this.tos = tos;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRetailerCode(String retailerCode) {
        this.retailerCode = retailerCode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(int streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setZipCode(int zipCode) {
        this.zipCode = zipCode;
    }
}
