/*
 * Binds the reseller's WalletAccountTransactionLogVo requests to items_etopup_requests rows. Id,
 * requester, date and status come from the request, product and quantity from its first movement
 * request, with "N/A" for any missing value. Each bind also sets a click listener that starts
 * StartFulfilmentRequestActivity with the row's request in the "rowItem" extra.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.tangerine.activities.StartFulfilmentRequestActivity;

/**
 * Shows one request addressed to the reseller per row: who asked, when, for what and how many, and its status.
 * Tapping a row opens its fulfilment with the request as "rowItem".
 */
public class ResellerETopupRequestsListAdapter extends ArrayAdapter
{
    public Activity activity = null;

    public ResellerETopupRequestsListAdapter(@NonNull Activity activity, WalletAccountTransactionLogVo[] requestsArray)
    {
        super(activity, R.layout.items_etopup_requests, requestsArray);
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // New rows are inflated only when no recycled view is offered.
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.items_etopup_requests, null, true);
        }
        // Final so the click listener below can capture the item bound at this position.
        final WalletAccountTransactionLogVo rowItem = (WalletAccountTransactionLogVo) getItem(position);

        TextView requestId = rowView.findViewById(R.id.request_id);
        TextView requestedBy = rowView.findViewById(R.id.requested_by);
        TextView requestedOn = rowView.findViewById(R.id.requested_on);
        TextView product = rowView.findViewById(R.id.product_name);
        TextView quantity = rowView.findViewById(R.id.requested_quantity);
        TextView status = rowView.findViewById(R.id.request_status);

        requestId.setText(rowItem.requestId != null ? rowItem.requestId.toString() : "N/A");
        requestedBy.setText(rowItem.requestedBy != null ? rowItem.requestedBy : "N/A");
        requestedOn.setText(rowItem.requestedOn != null ? rowItem.requestedOn : "N/A");
        status.setText(rowItem.requestStatus != null ? rowItem.requestStatus : "N/A");
        // Only the first movement request is shown; a null or empty list leaves movement null, and
        // both product and quantity then read "N/A".
        WalletAccountTransactionLogVo.MovementRequest movement =
                rowItem.movementRequests != null && !rowItem.movementRequests.isEmpty() ? rowItem.movementRequests.get(0) : null;
        product.setText(movement != null && movement.productName != null ? movement.productName : "N/A");
        quantity.setText(movement != null && movement.inwardQuantity != null ? movement.inwardQuantity.toString() : "N/A");

        // The listener is set again on every bind, so a recycled row opens the request it now
        // shows, not the one it showed before.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, StartFulfilmentRequestActivity.class);
                intent.putExtra("rowItem", rowItem);
                activity.startActivity(intent);
            }
        });
        return rowView;
    }
}
