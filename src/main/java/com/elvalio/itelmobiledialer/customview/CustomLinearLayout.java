package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.inaani.R;

import java.util.ArrayList;

/**
 * Extends LinearLayout.
 * Custom LinearLayout holding index characters for fast scrolling of lists
 */
public class CustomLinearLayout extends LinearLayout {

    private ArrayList<Object[]> indexItems = new ArrayList<Object[]>();

    /**
     * Constructor
     *
     * @param context The application's environment.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds and returns list of starting indices and ends of changing first characters for a specified column in given Cursor
     *
     * @param cursor Containing data
     * @param column Column name indicating which column to ask for
     * @return List of starting indices and ends of changing first characters
     */
    public ArrayList<Object[]> buildIndexFromCursor(Cursor cursor, String column) {
        // Same layout as buildIndexFromList. Values are read from the cursor column, and every
        // leading digit is grouped under "#".
        ArrayList<Object[]> stringList = new ArrayList<Object[]>();
        int first = 0;
        int count = 0;
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(column);
        String word = "";
        Log.d("column Index", "" + columnIndex);
        if (cursor.moveToFirst()) {
            do {
                String item = cursor.getString(columnIndex);
                // A row with a null or empty value joins no group but keeps its position.
                if (item == null || item.length() == 0) {
                    count++;
                    continue;
                }
                String newWord = item.substring(0, 1);
                if (newWord.charAt(0) >= '0' && newWord.charAt(0) <= '9') {
                    newWord = "#";
                    if (!newWord.equalsIgnoreCase(word)) {
                        Object[] element = new Object[]{word.toUpperCase(), first - 1, count - 1};
                        first = count + 1;
                        stringList.add(element);
                        word = newWord;
                    }
                } else if (!newWord.equalsIgnoreCase(word)) {
                    Object[] element = new Object[]{word.toUpperCase(), first - 1, count - 1};
                    first = count + 1;
                    stringList.add(element);
                    word = newWord;
                }
                count++;
            } while (cursor.moveToNext());
        }
        // Closes the last group at the cursor's final row.
        Object[] element = new Object[]{word.toUpperCase(), first - 1, cursor.getCount() - 1};
        stringList.add(element);
        if (stringList.size() > 0) {
            stringList.remove(0);
        }
        return stringList;
    }

    /**
     * Builds and returns list of starting indices and ends of changing first characters in the given list
     *
     * @param list Sorted strings
     * @return List of starting indices and ends of changing first characters
     */
    public ArrayList<Object[]> buildIndexFromList(ArrayList<String> list) {
        // Each entry is {upper-cased first character, start index, end index}; "first" always
        // holds start+1, so "first - 1" is the start. For ["Al","Bo","Bu"] the result is A:0..0
        // and B:1..2.
        ArrayList<Object[]> stringList = new ArrayList<Object[]>();
        String word = "";
        int first = 0;
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            String newWord = item.substring(0, 1);
            // The comparison ignores case, so "a" and "A" fall into one group. The entry recorded
            // here closes the group of the previous character.
            if (!newWord.equalsIgnoreCase(word)) {
                Object[] element = new Object[]{word.toUpperCase(), first - 1, i - 1};
                first = i + 1;
                stringList.add(element);
                word = newWord;
            }
        }
        // The last group is never closed inside the loop, so it is closed here, ending at the last
        // list index.
        Object[] element = new Object[]{word.toUpperCase(), first - 1, list.size() - 1};
        stringList.add(element);
        // Drops the first entry. It is always the placeholder {"", -1, -1} made when the first
        // item differs from the initial empty word.
        if (stringList.size() > 0) {
            stringList.remove(0);
        }
        return stringList;
    }


    public void loadSideIndex(ArrayList<Object[]> list) {
        Log.v("In method", "Load Side Index");
        int height = getHeight();
        Log.d("Side Index Height", "" + height);
        // Before layout the height is 0, so the list is only stored; onSizeChanged calls this
        // again with it.
        this.indexItems = list;
        if (height <= 0) return;
        removeAllViews();
        Log.d("Index List Size", "" + list.size());
        int size = list.size();
        Log.d("Index List Size", "Index List Size : " + size);
        if (size > 0) {
            double step;
            // halve the number of shown entries until they fit, about 20px each
            int newSize = (int) Math.floor(getHeight() / 20);
            while (size > newSize) {
                size /= 2;
            }
            if (size <= 0) return;
            step = list.size() / size;
            // Walks the list every "step" entries, starting from the first entry.
            for (double i = 1; i <= list.size(); i += step) {
                String item = list.get((int) i - 1)[0].toString();
                TextView t = new TextView(getContext());
                t.setText(item);
                t.setGravity(Gravity.CENTER);
                t.setTextSize(12);
                t.setTextColor(getResources().getColor(R.color.sidebar_text_color));
                t.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
                addView(t);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the labels for the new height, using the last list stored.
        loadSideIndex(indexItems);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
