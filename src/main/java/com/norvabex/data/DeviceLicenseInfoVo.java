package com.norvabex.data;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** A fingerprint device model the reseller is licensed for, and how many of it; the answer lists them. */
public class DeviceLicenseInfoVo implements DataModel {
    public String status;
    public List<DeviceLicenseInfoVo> deviceLicenses;
    public String deviceName;
    public String deviceType;
    public Integer allowedQuantity;

    /** The licences alone, one model each (none when the answer has none). */
    public static List<DataModel> deviceLicenseInfoJSONResponse(String response) throws IOException {
        DeviceLicenseInfoVo answer = JsonModel.readObject(new JsonReader(new StringReader(response)), DeviceLicenseInfoVo.class);
        return answer.deviceLicenses == null ? new ArrayList<>() : new ArrayList<DataModel>(answer.deviceLicenses);
    }

    @Override
    public DataType getDataType() {
        return DataType.DeviceLicenseInfoVo;
    }
}
