/*
 * Binds a list of two-channel rows to list items and turns taps on either channel's physical-value
 * cell into a listener callback. getView reuses recycled rows through a holder cached in the view
 * tag and fills the ID, wavelength and physical-value texts from ViewData. It also attaches a
 * TagData to each physical-value cell, so the listener set through setOnInnerItemOnClickListener
 * can read the tapped channel, raw wavelength and tag from the view it receives. Rows alternate
 * between two translucent grey backgrounds.
 */
package com.midator.lasermonitor.dataView;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midator.lasermonitor.R;

import java.util.List;

public class DataAdapter extends BaseAdapter implements View.OnClickListener {

    private List<ViewData> mLstData;
    private Context context;
    private InnerItemOnclickListener mListener;

    public void setOnInnerItemOnClickListener(InnerItemOnclickListener listener){
        this.mListener = listener;
    }

    public DataAdapter(List<ViewData> data, Context context)
    {
        this.mLstData = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mLstData.size();
    }

    @Override
    public Object getItem(int arg){
        return mLstData.get(arg);
    }

    @Override
    public long getItemId(int arg){
        // The position doubles as the ID, so IDs are not stable when the list changes.
        return arg;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are ignored.
        if(mListener != null){
            mListener.InnerItemClick(v);
        }
    }

    public interface InnerItemOnclickListener{
        void InnerItemClick(View v);
    }

    private class ViewHolder
    {
        TextView txtID;
        TextView txtWav1;
        TextView txtPhy1;
        TextView txtWav2;
        TextView txtPhy2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null)
        {
            // The holder is created only with a freshly inflated view; recycled views carry it in
            // their tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.content_listview, null);
            holder = new ViewHolder();

            holder.txtID = (TextView) convertView.findViewById(R.id.SeqID);

            holder.txtWav1 = (TextView) convertView.findViewById(R.id.chn_wav1);
            holder.txtPhy1 = (TextView) convertView.findViewById(R.id.chn_phy1);
            holder.txtWav2 = (TextView) convertView.findViewById(R.id.chn_wav2);
            holder.txtPhy2 = (TextView) convertView.findViewById(R.id.chn_phy2);
            convertView.setTag(holder);
        }
        else
            holder=(ViewHolder) convertView.getTag();

        ViewData dat = mLstData.get(position);

        holder.txtID.setText(String.valueOf(dat.getId()));

        holder.txtWav1.setText(dat.getWav(0));
        holder.txtPhy1.setText(dat.getPhy(0));
        // The tag is replaced on every bind, so a recycled view never reports the previous row's
        // channel data.
        holder.txtPhy1.setTag(new TagData(0, dat.getWavRaw(0), dat.getTag(0)));
        holder.txtPhy1.setOnClickListener(this);

        holder.txtWav2.setText(dat.getWav(1));
        holder.txtPhy2.setText(dat.getPhy(1));
        holder.txtPhy2.setTag(new TagData(1, dat.getWavRaw(1), dat.getTag(1)));
        holder.txtPhy2.setOnClickListener(this);

        // Odd positions get the denser grey (alpha 0xAF) and even positions the lighter one
        // (0x5F).
        if(position%2 == 1)
            convertView.setBackgroundColor(Color.parseColor("#AFCCCCCC"));
        else
            convertView.setBackgroundColor(Color.parseColor("#5FCCCCCC"));

        return convertView;
    }
}
