/*
 * Fills a timeline list of Setcoin transactions, one row per transaction, reusing rows through a
 * tagged holder. For each row it formats a USD amount from cents and a currency amount, either
 * from the stored BTC value or converted from USD through BalanceUtils, then adjusts sign and info
 * text by action type. The last row hides the bottom timeline segment so the line ends at the
 * final entry.
 */
package com.obdanex.setcoins.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdanex.setcoins.R;
import com.obdanex.setcoins.models.SetcoinTransaction;
import com.obdanex.setcoins.util.BalanceUtils;

import java.text.DecimalFormat;
import java.util.List;

public class SetcoinTransactionAdapter extends BaseAdapter
{
    private static final String TAG = "SetcoinTransactionAdap";

    private List<SetcoinTransaction> transactions;
    private Context context;

    //==============================================================================================================
    // API
    //==============================================================================================================
    public SetcoinTransactionAdapter (Context context, List<SetcoinTransaction> transactions)
    {
        this.context = context;
        this.transactions = transactions;
    }

    /**
     * Only delegates to the base class; the adapter reads the list it was given, so changes to
     * that list show after this call.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.transactions.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position, not the transaction object.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View convertViewTemp = convertView;
        SetcoinTransaction transaction = this.transactions.get(position);
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        // New rows look up all child views once and keep them in the tag; recycled rows read the
        // holder back, so every view below is reassigned for each row.
        if (convertView == null)
        {
            convertViewTemp = inflater.inflate(R.layout.setcoin_transaction_tile_view, parent, false);
            holder = new ViewHolder();

            holder.timestamp = (TextView) convertViewTemp.findViewById(R.id.transaction_timestamp);
            holder.transactionAmountBtc = (TextView) convertViewTemp.findViewById(R.id.transaction_amount_btc);
            holder.transactionAmountUsd = (TextView) convertViewTemp.findViewById(R.id.transaction_amount_usd);
            holder.transactionType = (TextView) convertViewTemp.findViewById(R.id.transaction_type);
            holder.timelineImage = (ImageView) convertViewTemp.findViewById(R.id.timeline_image);
            holder.transactionInfo = (TextView) convertViewTemp.findViewById(R.id.transaction_info);
            holder.bottomTimeline = convertViewTemp.findViewById(R.id.timeline_segment_bottom);

            convertViewTemp.setTag(holder);
        }
        else
            holder = (ViewHolder) convertViewTemp.getTag();

        holder.timestamp.setText(transaction.getTimestamp());
        // Every row gets the same orange circle regardless of action type.
        holder.timelineImage.setBackgroundResource(R.drawable.setcoin_transaction_circle_orange);


        // Format information
        Double usd = Double.parseDouble(transaction.getTransactionAmountUsd());
        // USD arrives as a numeric string in cents: "1250" parses to 1250.0, divided by 100 gives
        // 12.5, shown as "$12.50". A non-numeric string makes parseDouble throw.
        String usdPretty = "$" + new DecimalFormat("0.00").format(usd/100);

        String transAmountBtcPretty;
        // When no BTC amount is stored, the displayed currency is derived from the parsed USD
        // value instead.
        if(transaction.getTransactionAmountBtc() != null)
        {
            Double btcD = Double.parseDouble(transaction.getTransactionAmountBtc());
            transAmountBtcPretty = BalanceUtils.formatSelectedCurrency(context, btcD);
        }
        else
        {
            transAmountBtcPretty = BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(context, usd);
        }

        // Amounts default to a "+" prefix; only the withdrawal case below rewrites them with "-".
        holder.transactionAmountBtc.setText("+ " + transAmountBtcPretty);
        holder.transactionAmountUsd.setText("+ " + usdPretty);

        // Got to assign transaction info selectively based on the action type
        switch (transaction.getActionType()) {
            case ("unlock"):
                holder.transactionInfo.setText(transaction.getVenueName());
                break;

            case ("withdrawal"):
                holder.transactionAmountBtc.setText("- " + transAmountBtcPretty);
                holder.transactionAmountUsd.setText("- " + usdPretty);
                holder.transactionInfo.setText(transaction.getWithdrawalAddress());
                break;

            case ("referral"):
                holder.transactionInfo.setText(transaction.getReferralEmail());
                break;
        }

        String actionType = transaction.getActionType();
        // Capitalizes the first letter, e.g. "withdrawal" becomes "Withdrawal"; an empty action
        // type makes substring(0, 1) throw.
        holder.transactionType.setText(actionType.substring(0, 1).toUpperCase() + actionType.substring(1));


        // Change the connecting timeline on the transaction list- if last item, remove connecting view
        if(position == this.getCount() - 1)
        {
            holder.bottomTimeline.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.bottomTimeline.setVisibility(View.VISIBLE);
        }

        return convertViewTemp;
    }

    //==============================================================================================================
    // View Holder
    //==============================================================================================================
    private static class ViewHolder
    {
        ImageView timelineImage;
        TextView timestamp;
        TextView transactionInfo;
        TextView transactionAmountBtc;
        TextView transactionAmountUsd;
        TextView transactionType;
        View bottomTimeline;
    }

}
