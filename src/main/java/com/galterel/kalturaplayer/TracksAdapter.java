/*
 * RecyclerView adapter that lists audio or text tracks and keeps a single selected row. The
 * constructor marks the row at defaultPosition selected. onBindViewHolder styles each row from its
 * item's selected flag and attaches a click handler. The handler reports the item to the listener
 * and moves the selection from selectedItemPosition to the clicked row through
 * triggerSelectionChange. The adapter type only chooses the fallback label shown for tracks
 * without a usable name.
 */
package com.galterel.kalturaplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.ViewHolder> {

    private ArrayList<TrackItem> data;
    private LayoutInflater layoutInflater;
    private OnTrackItemClickListener clickListener;
    private Context context;
    private TracksAdaterType tracksAdaterType;
    private int selectedItemPosition;

    public enum TracksAdaterType {
        AUDIO_ADAPTER,
        TEXT_ADAPTER
    }

    public interface OnTrackItemClickListener {
        void onTrackItemClick(TrackItem trackItem);
    }

    // data is passed into the constructor
    TracksAdapter(Context context, ArrayList<TrackItem> data, OnTrackItemClickListener onTrackItemClickListener,
                  TracksAdaterType tracksAdapterType, int defaultPosition) {
        this.data = data;
        this.context = context;
        this.clickListener = onTrackItemClickListener;
        this.layoutInflater = LayoutInflater.from(context);
        this.tracksAdaterType = tracksAdapterType;
        this.selectedItemPosition = defaultPosition;
        // defaultPosition must be a valid index into a non-null list, or this get throws; it also
        // becomes the row that the first click unselects.
        data.get(defaultPosition).setSelected(true);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_audio_and_text_track, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(TracksAdapter.ViewHolder holder, final int position) {
        final TrackItem trackItem = data.get(position);
        holder.textTrackName.setText(getTrackLabel(trackItem));
        if (trackItem.isSelected()) {
            // Selected rows get the selected color, bold text and a visible, tinted check icon.
            holder.textTrackName.setTextColor(context.getResources().getColor(R.color.track_color_selected));
            holder.textTrackName.setTypeface(holder.textTrackName.getTypeface(), Typeface.BOLD);
            holder.textTrackSelection.setVisibility(View.VISIBLE);
            holder.textTrackSelection.setColorFilter(context.getResources().getColor(R.color.track_color_selected));
        } else {
            holder.textTrackName.setTextColor(context.getResources().getColor(R.color.track_color_not_selected));
            // With style NORMAL, setTypeface(Typeface, int) would keep a bold typeface as it is.
            holder.textTrackName.setTypeface(Typeface.create(holder.textTrackName.getTypeface(), Typeface.NORMAL));
            // INVISIBLE rather than GONE keeps the icon's space, so selected and unselected rows
            // line up.
            holder.textTrackSelection.setVisibility(View.INVISIBLE);
            holder.textTrackSelection.setColorFilter(context.getResources().getColor(R.color.track_color_not_selected));
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a click does nothing, and the selection does not move either.
                if (clickListener != null) {
                    TrackItem currentItem = data.get(position);
                    clickListener.onTrackItemClick(currentItem);
                    // The position captured at bind time is used. For example, with row 0
                    // selected, clicking row 2 unselects item 0, selects item 2 and rebinds both
                    // rows. Clicking the selected row sets its flag false then true, so it stays
                    // selected.
                    triggerSelectionChange(selectedItemPosition, position);
                    selectedItemPosition = position;
                }
            }
        });
    }

    private String getTrackLabel(TrackItem trackItem) {
        String defaultLabel = "";
        // A null adapter type leaves the fallback label empty.
        if (tracksAdaterType == TracksAdapter.TracksAdaterType.AUDIO_ADAPTER) {
            defaultLabel = context.getString(R.string.track_label_default_audio_track_name);
        }
        if (tracksAdaterType == TracksAdapter.TracksAdaterType.TEXT_ADAPTER) {
            defaultLabel = context.getString(R.string.track_label_default_text_track_name);
        }
        // A missing name or the literal "none" shows the type's default label instead.
        if (TextUtils.isEmpty(trackItem.getTrackName()) || "none".equals(trackItem.getTrackName())) {
            return defaultLabel;
        } else {
            return trackItem.getTrackName();
        }
    }

    private void triggerSelectionChange(int fromPosition, int toPosition) {
        // Both rows are redrawn because binding reads only each item's selected flag.
        data.get(fromPosition).setSelected(false);
        data.get(toPosition).setSelected(true);
        notifyItemChanged(fromPosition);
        notifyItemChanged(toPosition);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView textTrackName;
        ImageView textTrackSelection;

        ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // Views are looked up once per holder and reused on every rebind.
            textTrackName = itemView.findViewById(R.id.text_track_name);
            textTrackSelection = itemView.findViewById(R.id.text_track_selection);
        }
    }
}
