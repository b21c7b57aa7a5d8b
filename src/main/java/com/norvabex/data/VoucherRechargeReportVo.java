/*
 * Parses a voucher recharge report into one VoucherRechargeReportVo inside a single-element list.
 * voucherRechargeReportJSONResponse opens the top-level object and hands the reader to
 * readVoucherDetailObject, which routes rechargeInfo to RechargeInfo.readRechargeInfoJSON and each
 * simSales element to readSIMSalesInfoJSONObject; every bundle recharge object goes through
 * readVoucherInfoJSONObject. Each reader consumes only name/value pairs, so the code around it
 * opens and closes the enclosing object.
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

public class VoucherRechargeReportVo implements DataModel, Serializable {

    public String status;
    public RechargeInfo rechargeInfo;
    public List<SIMInfo> simInfo;
    /**
     * Counts are kept as strings; Android's JsonReader.nextString also returns a number token as
     * its text.
     */
    public String availableBundleSimsCount;
    public String availableSimSwapCount;
    /**
     * The top-level date, groupName, voucherCount and pgGroupId are not filled by the parsers
     * here; those values land in BundleRechargeInfo entries instead.
     */
    public String date;
    public String groupName;
    public Long voucherCount, pgGroupId;
    public static class SIMInfo implements Serializable {
        public String date;
        public String simSalesCount;
    }

    public static class RechargeInfo implements  Serializable{
        public List<BundleRechargeInfo> bundleRechargesList;

        /**
         * Treats every key with a non-empty name and non-null value as an array of bundle recharge
         * objects and appends them all to one list, whatever the key. Example:
         * {"daily":[x],"weekly":[y,z]} gives bundleRechargesList [x,y,z]. If no key qualifies, the
         * field stays null, while an empty array gives an empty list. A non-array value under such
         * a key makes beginArray throw.
         */
        public static RechargeInfo readRechargeInfoJSON(JsonReader reader) throws IOException {
            RechargeInfo rechargeInfo = new RechargeInfo();
            List<BundleRechargeInfo> bundleVoucherList = new ArrayList<>();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!name.isEmpty() && reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        BundleRechargeInfo bundleRechargeInfo = readVoucherInfoJSONObject(reader);
                        bundleVoucherList.add(bundleRechargeInfo);
                        reader.endObject();
                    }
                    rechargeInfo.bundleRechargesList = bundleVoucherList;
                    reader.endArray();
                }else {
                    reader.skipValue();
                }
            }
            return rechargeInfo;
        }
    }

    public static class BundleRechargeInfo implements Serializable {
        public String date;
        public String groupName;
        public Long voucherCount, pgGroupId;
    }

    @Override
    public DataType getDataType() {
        return DataType.VoucherRechargeReportVo;
    }

    /**
     * Closes the top-level object after the detail reader returns, then wraps the report in the
     * list; a parse failure throws before anything is returned.
     */
    public static List<DataModel> voucherRechargeReportJSONResponse(String response) throws IOException {
        InputStream in = new ByteArrayInputStream(response.getBytes("UTF-8"));
        JsonReader reader = new JsonReader(new InputStreamReader(in,"UTF-8"));

        List<DataModel> reportList = new ArrayList<>();
        reader.beginObject();

        VoucherRechargeReportVo voucherRechargeReportVo = readVoucherDetailObject(reader);

        reader.endObject();
        reportList.add(voucherRechargeReportVo);
        return reportList;
    }

    /**
     * Reads the pairs of an already opened object; keys not named here, and null values, are
     * skipped.
     */
    private static VoucherRechargeReportVo readVoucherDetailObject(JsonReader reader) throws IOException {
        VoucherRechargeReportVo report = new VoucherRechargeReportVo();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("status") && reader.peek() != JsonToken.NULL) {
                report.status =  reader.nextString();
            } else if(name.equals("rechargeInfo") && reader.peek() != JsonToken.NULL) {
                // rechargeInfo must be an object; it is opened and closed here around the nested
                // reader.
                reader.beginObject();
                RechargeInfo parsedRechargeInfo = RechargeInfo.readRechargeInfoJSON(reader);
                reader.endObject();
                report.rechargeInfo = parsedRechargeInfo;
            } else if (name.equals("simSales") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();

                List<SIMInfo> simSalesList = new ArrayList<>();

                while (reader.hasNext()) {
                    reader.beginObject();
                    SIMInfo simSalesInfo = readSIMSalesInfoJSONObject(reader);
                    simSalesList.add(simSalesInfo);
                    reader.endObject();
                }

                report.simInfo = simSalesList;

                reader.endArray();
            } else if (name.equals("availableBundleSimsCount") && reader.peek() != JsonToken.NULL) {
                report.availableBundleSimsCount = reader.nextString();

            }else if (name.equals("availableSimSwapCount") && reader.peek() != JsonToken.NULL) {
                report.availableSimSwapCount = reader.nextString();

            } else {
                reader.skipValue();
            }
        }
        return report;
    }

    private static BundleRechargeInfo readVoucherInfoJSONObject(JsonReader reader) throws IOException {
        BundleRechargeInfo bundleRechargeInfo = new BundleRechargeInfo();
        while(reader.hasNext()){
            String name = reader.nextName();

            // nextLong accepts a number or a numeric string and throws if the value is not an
            // exact long, such as 2.5.
            if(name.equals("voucherCount") && reader.peek() != JsonToken.NULL){
                bundleRechargeInfo.voucherCount = reader.nextLong();
            }else if (name.equals("date") && reader.peek() != JsonToken.NULL){
                bundleRechargeInfo.date = reader.nextString();
            }else if (name.equals("groupName") && reader.peek() != JsonToken.NULL){
                bundleRechargeInfo.groupName = reader.nextString();
            }else if (name.equals("pgGroupId") && reader.peek() != JsonToken.NULL){
                bundleRechargeInfo.pgGroupId = reader.nextLong();
            }else{
                reader.skipValue();
            }
        }
        return bundleRechargeInfo;
    }

    /**
     * Reads date and simSalesCount as strings from an opened object; any other key is skipped.
     */
    private static SIMInfo readSIMSalesInfoJSONObject(JsonReader reader) throws IOException {
        SIMInfo simInfo = new SIMInfo();
        while(reader.hasNext()){
            String name = reader.nextName();

            if(name.equals("date") && reader.peek() != JsonToken.NULL){
                simInfo.date = reader.nextString();
            }else if (name.equals("simSalesCount") && reader.peek() != JsonToken.NULL){
                simInfo.simSalesCount = reader.nextString();
            }else{
                reader.skipValue();
            }
        }
        return simInfo;
    }
}
