/*
 * Turns a recent-orders JSON response into RecentOrdersVo objects using android.util.JsonReader.
 * The class serves two roles: a wrapper holding status and the ordersVo list, and each order row
 * holding the order fields. recentOrdersJSONResponse reads the top-level object, opens each
 * recentOrders element, passes the reader to readRecentOrdersResponse and closes the element
 * again. On success the result list holds one wrapper.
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

public class RecentOrdersVo implements DataModel, Serializable {
    public String status;
    /**
     * Set only on the wrapper; it stays null when recentOrders is absent or null, and becomes an
     * empty list for [].
     */
    public List<RecentOrdersVo> ordersVo;
    public String orderDate;
    public String orderMSISDN;
    public String orderName;
    public String orderStatus;
    public String orderStatusInfo;
    public String orderToken;
    public String orderUserTempToken;
    public String orderUserId;
    /**
     * Stays false when the key is missing or null, whereas the String fields stay null.
     */
    public Boolean  documentUploadPending = false;
    public String activationStatus;
    public String documentApprovalStatus;

    @Override
    public DataType getDataType() {
        return DataType.RecentOrdersVo;
    }


    public static List<DataModel> recentOrdersJSONResponse(String response) throws IOException {
        InputStream in = new ByteArrayInputStream(response.getBytes("UTF-8"));
        JsonReader reader = new JsonReader(new InputStreamReader(in,"UTF-8"));

        List<DataModel> recentOrdersList = new ArrayList<>();
        // Wrapper whose status and ordersVo come from the top level; its order fields stay unset.
        RecentOrdersVo recentOrdersVo = new RecentOrdersVo();

        reader.beginObject();

        while (reader.hasNext() ) {
            String name = reader.nextName();

            if(name.equals("status") && reader.peek() != JsonToken.NULL) {
                recentOrdersVo.status = reader.nextString();
            } else if (name.equals("recentOrders")  && reader.peek() != JsonToken.NULL) {
                List<RecentOrdersVo> orderList = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()){
                    // Each array element must be an object; the order reader consumes only its
                    // pairs, so the object is opened and closed here.
                    reader.beginObject();
                    RecentOrdersVo ordersVo = readRecentOrdersResponse(reader);
                    orderList.add(ordersVo);
                    reader.endObject();
                }
                recentOrdersVo.ordersVo = orderList;
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }

        recentOrdersList.add(recentOrdersVo);
        reader.endObject();

        return recentOrdersList;
    }

    /**
     * Matches keys exactly and case-sensitively; unknown keys and null values are skipped, leaving
     * the field at its default. documentUploadPending is read as a JSON boolean and the rest as
     * strings. Example: {"orderToken":"t1","orderUserId":null,"extra":1} sets orderToken to t1 and
     * leaves orderUserId null.
     */
    private static RecentOrdersVo readRecentOrdersResponse(JsonReader reader) throws IOException {
        RecentOrdersVo ordersVo = new RecentOrdersVo();
        while(reader.hasNext()){
            String name = reader.nextName();

            if(name.equals("orderDate") && reader.peek() != JsonToken.NULL){
                ordersVo.orderDate = reader.nextString();
            }else if (name.equals("orderMSISDN") && reader.peek() != JsonToken.NULL){
                ordersVo.orderMSISDN = reader.nextString();
            }else if (name.equals("orderName") && reader.peek() != JsonToken.NULL){
                ordersVo.orderName = reader.nextString();
            }else if (name.equals("orderStatus") && reader.peek() != JsonToken.NULL){
                ordersVo.orderStatus = reader.nextString();
            }else if (name.equals("orderStatusInfo") && reader.peek() != JsonToken.NULL){
                ordersVo.orderStatusInfo = reader.nextString();
            }else if (name.equals("orderToken") && reader.peek() != JsonToken.NULL){
                ordersVo.orderToken = reader.nextString();
            }else if (name.equals("activationStatus") && reader.peek() != JsonToken.NULL){
                ordersVo.activationStatus = reader.nextString();
            }else if (name.equals("orderUserTempToken") && reader.peek() != JsonToken.NULL){
                ordersVo.orderUserTempToken = reader.nextString();
            }else if (name.equals("orderUserId") && reader.peek() != JsonToken.NULL){
                ordersVo.orderUserId = reader.nextString();
            }else if (name.equals("documentUploadPending") && reader.peek() != JsonToken.NULL){
                ordersVo.documentUploadPending = reader.nextBoolean();
            }else if (name.equals("documentApprovalStatus") && reader.peek() != JsonToken.NULL){
                ordersVo.documentApprovalStatus = reader.nextString();
            }else{
                reader.skipValue();
            }
        }
        return ordersVo;
    }
}
