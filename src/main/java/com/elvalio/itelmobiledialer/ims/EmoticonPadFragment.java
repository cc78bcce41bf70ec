/*
 * Shows every emoticon of Emoticons.list as a grid of icons and passes the index of a tapped one
 * to the host activity. The host must implement EmoticonListener. onAttach takes the host as the
 * listener and onDetach drops it, so taps are reported only while the fragment is attached. The
 * adapter reads the shared list on each call, so grid position and list index match.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.mobiledialer.inaani.R;

/**
 * Grid of every emoticon in Emoticons.list, each shown by its icon.
 * A tap reports the emoticon's index in the list to the host activity.
 */
public class EmoticonPadFragment extends Fragment {
    private EmoticonListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time, with a message naming
        // the host.
        try {
            listener = (EmoticonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EmoticonListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emoticon_pad, container, false);
        GridView grid = (GridView) rootView.findViewById(R.id.emoticon_grid);
        grid.setAdapter(new EmoticonAdapter(getActivity()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is null after detach, so a late tap is dropped.
                if (listener != null) {
                    listener.onEmoticonPicked(position);
                }
            }
        });
        return rootView;
    }

    private static class EmoticonAdapter extends BaseAdapter {
        private final Context context;

        EmoticonAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return Emoticons.list.size();
        }

        public Object getItem(int position) {
            return Emoticons.list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only when it is an ImageView, and every property is set
            // again below, so no old icon or size survives.
            ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
            // Cells are 40 dp square with an eighth of that as padding on each side; if 40 dp
            // comes out as 80 px, 60 px are left for the icon.
            int size = ImageUtils.dpToPx(40, context);
            cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
            cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.setPadding(size / 8, size / 8, size / 8, size / 8);
            cell.setImageResource(Emoticons.list.get(position).icon);
            // Accessibility services read the emoticon's code as the cell's description.
            cell.setContentDescription(Emoticons.list.get(position).code);
            return cell;
        }
    }

    public interface EmoticonListener {
        void onEmoticonPicked(int id);
    }
}
