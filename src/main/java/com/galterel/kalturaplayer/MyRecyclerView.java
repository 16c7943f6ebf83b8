package com.galterel.kalturaplayer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The tracks panel's list, whose rows can be redrawn from its adapter after a selection changes.
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateData() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }
}
