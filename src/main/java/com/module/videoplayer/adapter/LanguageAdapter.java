/*
 * Builds list rows for LanguageData items, each row a radio button labelled with the language name
 * and checked when its enabled value is 1. getView inflates its own fixed row layout rather than
 * the resource id given to the constructor.
 */
package com.module.videoplayer.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.data.LanguageData;

public class LanguageAdapter extends ArrayAdapter<LanguageData> {

    private Context context;

    public LanguageAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; only a missing one is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listview_popupitem_subtitle_select, null);
        }

        LanguageData language = getItem(position);
        if (language != null) {
            AppCompatRadioButton radioButton = (AppCompatRadioButton)view.findViewById(R.id.popupitem_rb_text);
            // Only an enabled value of exactly 1 checks the button; any other value leaves it
            // unchecked.
            radioButton.setChecked(language.getEnabled()==1);
            radioButton.setText(language.getLanguageName());
        }
        return view;
    }
}
