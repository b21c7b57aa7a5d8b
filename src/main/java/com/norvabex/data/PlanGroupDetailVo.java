/*
 * Parses a plan-group JSON response with android.util.JsonReader into one PlanGroupDetailVo inside
 * a single-element list. parseJSONResponseArray walks the top-level object, descends into each
 * bundlePlans entry and hands every planGroups element to readPlanGroupObject, which reads the
 * pairs of an object its caller has already opened. readPlanGroupDetailObject is a separate entry
 * point for a reader positioned inside an object. Keys not listed are passed over with skipValue.
 */
package com.norvabex.data;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Response model for bundle plan groups. parseJSONResponseArray fills only status and planGroups,
 * and readPlanGroupDetailObject fills only status and bundleOptionId.
 */
public class PlanGroupDetailVo implements Serializable, DataModel {
    public String status;
    public String bundleOptionId;
    public Float price, setupPrice;
    public List<PlanGroupVo> planGroups;
    public List<PlanGroupDetailVo> planDetails;

    public static List<DataModel> parseJSONResponseArray(String response) throws IOException {

        // The text is encoded to UTF-8 bytes and decoded with the same charset, so the reader sees
        // the original characters.
        InputStream in = new ByteArrayInputStream(response.getBytes("UTF-8"));
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        List<DataModel> planDetailList = new ArrayList<>();
        // One result object collects data from the whole response, and on success the returned
        // list holds just this entry.
        PlanGroupDetailVo planGroupDetailVo = new PlanGroupDetailVo();

        reader.beginObject();
        while (reader.hasNext()) {

            String name = reader.nextName();
            if (name.equals("status")) {

                planGroupDetailVo.status = reader.nextString();

            } else if (name.equals("bundlePlans") && reader.peek() != JsonToken.NULL) {
                // A single list is shared by every bundle entry, so groups are concatenated:
                // bundlePlans [{planGroups:[A,B]},{planGroups:[C]}] yields planGroups [A,B,C].
                List<PlanGroupVo> planGroups = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String bundleKey = reader.nextName();
                        if (bundleKey.equals("planGroups") && reader.peek() != JsonToken.NULL) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // The object is opened here and closed after the call because
                                // readPlanGroupObject consumes only the name/value pairs.
                                reader.beginObject();
                                PlanGroupVo planGroup = readPlanGroupObject(reader);
                                planGroups.add(planGroup);
                                reader.endObject();
                            }

                            // Each entry reassigns the same accumulated list; if no entry has a
                            // non-null planGroups, the field stays null and the log below prints
                            // 0.
                            planGroupDetailVo.planGroups = planGroups;
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();

            } else {
                reader.skipValue();
            }

        }
        reader.endObject();
        planDetailList.add(planGroupDetailVo);
        System.out.println("planGroupDetailVo" + (planGroupDetailVo.planGroups == null ? 0 : planGroupDetailVo.planGroups.size()));
        return planDetailList;
    }

    /**
     * Reads pairs until the current object ends and leaves endObject to the caller. Only
     * groupName, groupType and status are set, and a null value for one of them falls to
     * skipValue, so that field stays null. An IOException inside the loop is printed and the loop
     * continues with the next pair.
     */
    private static PlanGroupVo readPlanGroupObject(JsonReader reader) throws IOException {

        PlanGroupVo planGroupVo = new PlanGroupDetailVo.PlanGroupVo();
        while (reader.hasNext()) {
            try {
                String name = reader.nextName();
                if (name.equals("groupName") && reader.peek() != JsonToken.NULL) {
                    planGroupVo.groupName = reader.nextString();
                } else if (name.equals("groupType") && reader.peek() != JsonToken.NULL) {
                    planGroupVo.groupType = reader.nextString();
                } else if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                    planGroupVo.status = reader.nextString();

                } else {
                    reader.skipValue();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return planGroupVo;
    }

    /**
     * Works like readPlanGroupObject but fills status and bundleOptionId on a new instance; the
     * caller opens and closes the object around it.
     */
    public static PlanGroupDetailVo readPlanGroupDetailObject(JsonReader reader) throws IOException {
        PlanGroupDetailVo planGroupDetailVo = new PlanGroupDetailVo();
        while (reader.hasNext()) {
            try {
                String name = reader.nextName();
                if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                    planGroupDetailVo.status = reader.nextString();
                } else if (name.equals("bundleOptionId") && reader.peek() != JsonToken.NULL) {
                    planGroupDetailVo.bundleOptionId = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return planGroupDetailVo;
    }

    @Override
    public DataType getDataType() {
        return DataType.PlanGroupDetailVo;
    }

    public static class PlanGroupVo implements Serializable {
        public String status;
        public String groupName;
        public String groupType;
        public Long planGroupId;
        public String currencyType;
        public String renewalCycle;
        public String validity;
        public Integer validityValue;
        public String planGroupToken;
        public Float price, setupPrice;
        /**
         * The readers here never set these fields, so a parsed group keeps these defaults:
         * primary, not shared, not promotional, priority 0.
         */
        public Boolean isPrimaryBundle = true;
        public Boolean isSharingBundle = false;
        public Boolean isPromotionalPlan = false;
        public Integer portalDisplayPriority = 0;
        public Boolean isAutoRenewal;
    }
}
