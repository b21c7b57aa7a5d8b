/*
 * Carries a user's mobile-money profile: identity, incorporation and registration data,
 * occupation, location by coordinates and administrative areas, and a display name, all as public
 * fields.
 */
package com.norvabex.data;

import java.io.Serializable;

public class UserMobileMoneyDetailsCommand implements DataModel, Serializable {

    public String userId;
    public String primaryContactIdentificationID;
    public String alternatePhoneNumber;
    public String passportType;
    public String dateOfIncorporation;
    public String natureOfBussiness;
    public String countryOfIncorporation;
    public String countryOfRegistration;
    public String countryOfOperation;
    public String dateOfRegistration;
    public String occupation;
    public String controllerType;
    /**
     * Coordinates and radius are kept as text; nothing here parses or checks them.
     */
    public String latitude;
    public String longitude;
    public String geolocationRadius;
    public String district;
    public String county;
    public String subCounty;
    public String parish;
    public String village;
    public String city;
    /**
     * Defaults to false when not set.
     */
    public Boolean isMobileMoneyEnable = false;
    public String displayName;

    @Override
    public DataType getDataType() {
        return DataType.userMobileMoneyDetail;
    }
}
