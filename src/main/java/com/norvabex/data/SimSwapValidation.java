/*
 * Parses a SIM swap validation response into one SimSwapValidation inside a list.
 * validationJSONResponse reads status and opens the simSwapConfig object, whose pairs
 * readSimSwapConfigObject reads; only skipValidation is copied back onto the wrapper.
 */
package com.norvabex.data;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SimSwapValidation implements DataModel {
    public String status;
    /**
     * Defaults to false, so a response without simSwapConfig or without skipValidation yields
     * false.
     */
    public Boolean skipValidation = false;
    public String skipValidationReason;

    public static List<DataModel> validationJSONResponse(String response) throws IOException {

        // StandardCharsets avoids the checked UnsupportedEncodingException that a charset name
        // string can raise.
        InputStream in = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
        JsonReader reader = new JsonReader(new InputStreamReader(in,StandardCharsets.UTF_8));
        List<DataModel> validationList = new ArrayList<>();
        reader.beginObject();
        SimSwapValidation simSwapValidation = new SimSwapValidation();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("status")) {
                simSwapValidation.status = reader.nextString();
            } else if (name.equals("simSwapConfig")) {
                reader.beginObject();
                simSwapValidation.skipValidation = readSimSwapConfigObject(reader).skipValidation;
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        validationList.add(simSwapValidation);
        reader.endObject();

        return validationList;
    }

    /**
     * Expects the reader just inside an object and stops at its end without closing it; the caller
     * calls endObject. Builds a separate instance only to carry skipValidation.
     */
    public static SimSwapValidation readSimSwapConfigObject(JsonReader reader) throws IOException {
        SimSwapValidation simSwapConfig = new SimSwapValidation();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("skipValidation") && reader.peek() != JsonToken.NULL) {
                simSwapConfig.skipValidation = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        return simSwapConfig;
    }

    @Override
    public DataType getDataType() {
        return DataType.SimSwapValidation;
    }
}
