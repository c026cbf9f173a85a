/*
 * Feeds a ListView with transaction rows, each showing a bill number, amount and time taken from
 * three parallel lists at the same index. The bill number list is handed to ArrayAdapter as its
 * item list, so the row count follows that list, while the amount and date lists are only read in
 * getView; all three must therefore stay the same length. The fields keep the caller's list
 * objects rather than copies, so a caller that changes those lists and calls notifyDataSetChanged
 * sees the new rows.
 */
package com.evmelor.smartmall;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterTx extends ArrayAdapter<String> {


    private static ArrayList<String> billno;
    private static ArrayList<String> amount;
    private static ArrayList<String> transdate;
    private final Activity mainActivity;
    private LayoutInflater inflater = null;
    private String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);


    public ListAdapterTx(Activity mainactivity, ArrayList<String> billnolist, ArrayList<String> amountlist, ArrayList<String> transdatelist) {
        // Passing billnolist as the items makes getCount return the bill number list's size, so
        // positions in getView range over that list.
        super(mainactivity, R.layout.item_transaction, billnolist);

        this.mainActivity = mainactivity;

        billno = billnolist;
        amount = amountlist;
        transdate = transdatelist;

        inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row for each call and fills its three text views from the lists at the
        // same position; for example, position 0 shows the first entry of each list.
        View rowView = inflater.inflate(R.layout.item_transaction, parent, false);

        final TextView tvbillno = rowView.findViewById(R.id.billno);
        final TextView tvamount = rowView.findViewById(R.id.amount);
        final TextView tvtransdate = rowView.findViewById(R.id.time);


        tvbillno.setText(billno.get(position));
        tvamount.setText(amount.get(position));
        tvtransdate.setText(transdate.get(position));

        return rowView;
    }
}
