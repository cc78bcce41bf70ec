/*
 * Shows a grid of four icon buttons and reports which one was tapped to the hosting activity,
 * which must implement OptionClickListener. onAttach stores the activity as the listener, and
 * onCreateView fills the grid through ShareAdapter. Each cell's click handler passes the cell's
 * grid position to that listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.inaani.R;

public class MultimediaShareFragment extends Fragment {
    private OptionClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, not at the first click, and the error is rethrown
            // with a message naming the activity.
            listener = (OptionClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OptionClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_multimedia_share, container, false);
        GridView sharingOptions = rootView.findViewById(R.id.multimedia_share_grid_view);
        // The activity is the adapter's context, used both to inflate cells and to read the
        // description strings.
        sharingOptions.setAdapter(new ShareAdapter(getActivity()));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private class ShareAdapter extends BaseAdapter {

        private Context context;

        /**
         * Order matters: position indexes this array, the multimedia_share_options string array
         * and the value sent to onOptionClicked, so reordering one means reordering all three and
         * the listener's handling.
         */
        public Integer[] icons = {
                R.drawable.device_access_camera,
                R.drawable.device_access_video,
                R.drawable.ic_content_picture,
                R.drawable.collections_collection
        };

        public ShareAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return icons.length;
        }

        public Object getItem(int position) {
            return icons[position];
        }

        /**
         * Every item reports id 0, so items can only be told apart by position.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // convertView is never reused, and a fresh cell is inflated on every call.
            convertView = layoutInflater.inflate(R.layout.multimedia_sharing_grid_item, parent, false);

            ImageButton shareButton = convertView.findViewById(R.id.sharing_icon);
            shareButton.setImageResource(this.icons[position]);
            // The string array needs at least as many entries as icons, or this index throws
            // ArrayIndexOutOfBoundsException.
            shareButton.setContentDescription(context.getResources().getStringArray(R.array.multimedia_share_options)[position]);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is never cleared here, so clicks after detach still reach
                    // the last attached activity.
                    listener.onOptionClicked(position);
                }
            });

            return convertView;
        }
    }

    public interface OptionClickListener {
        /**
         * The tag is the grid position, 0 to 3 for the four icons.
         */
        public void onOptionClicked(int tag);
    }
}
