/*
 * Feeds the pay-type picker list from CalberexSdk.payListConfig with one row per configured type.
 * The row whose type equals CalberexSdk.curPayType gets a check mark.
 */
package com.calberex.sdk.pay;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calberex.sdk.CalberexSdk;
import com.calberex.sdk.R;

class PayListAdapter extends BaseAdapter {

    private Context mContext = null;

    public PayListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // One row per map entry, so an empty map gives an empty list.
        return CalberexSdk.payListConfig.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects or ids. PayData maps a clicked position back to its type by
        // itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused as they are. Both text fields are overwritten below, so no
        // old check mark is left behind.
        if (convertView == null) {
            Log.i("info:", "没有缓存，重新生成" + position);
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_list_unit, null);
        } else {
            Log.i("info:", "有缓存，不需要重新生成" + position);
        }

        TextView payType = convertView.findViewById(R.id.payType);
        TextView isChosen = convertView.findViewById(R.id.isChosen);

        // Uses the same key-set position lookup as PayData's click handler, so row order and click
        // mapping agree.
        CalberexSdk.PayType curItem = (CalberexSdk.PayType) CalberexSdk.payListConfig.keySet().toArray()[position];

        payType.setText(curItem.getValue());
        if (curItem == CalberexSdk.curPayType) {
            isChosen.setText("√");
        } else {
            isChosen.setText("");
        }
        return convertView;
    }
}
