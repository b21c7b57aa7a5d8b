package com.norvabex.data;

import java.io.IOException;
import java.util.List;

/**
 * A stock answer (status and one detail per product listing) and one detail: the listing's stock by bin and lot,
 * which is also what a fulfilment sends with the quantities taken.
 */
public class StockAvailabilityDetailVo implements DataModel {
    public String status;
    public List<StockAvailabilityDetailVo> stockAvailabilityDetailVos;
    public Long productListingId;
    public List<WarehouseBinLotVo> stockBinLots;
    public Integer requestedCount;

    public static List<DataModel> stockAvailabilityDetailJSONResponse(String response) throws IOException {
        return JsonModel.readResponse(response, StockAvailabilityDetailVo.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.StockAvailabilityDetailVo;
    }
}
