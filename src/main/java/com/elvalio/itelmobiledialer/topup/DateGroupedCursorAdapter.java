/*
 * Base adapter that turns a cursor of dated rows into a list with a header row before each run of
 * rows on the same day. The constructor walks the cursor once. It records, for every list
 * position, whether it is a header and how many headers lie at or above it, and it records a label
 * for each header position. Subclasses call getItem only to move the cursor to the right row;
 * getItem itself always returns null. getItemViewType separates header and data views.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class DateGroupedCursorAdapter extends BaseAdapter
{
    
    protected Cursor cursor;
    /**
     * Keyed by the list position of each header row; the value is "Today", "Yesterday" or the
     * formatted date.
     */
    protected HashMap<Integer, String> headerLabels;
    /**
     * For each list position, the number of headers up to and including that row's own group
     * header; subtracting it from the position gives the cursor row.
     */
    protected ArrayList<Integer> rowPositions;
    
    /**
     * True at header positions; always the same length as rowPositions.
     */
    private ArrayList<Boolean> headerFlags;
    
    public DateGroupedCursorAdapter(Cursor cursor, String dateColumn)
    {
        this.cursor = cursor;
        headerLabels = new HashMap<Integer, String>(); 
        rowPositions = new ArrayList<Integer>();
        headerFlags = new ArrayList<Boolean>();
        
        // Uses the default locale and time zone, so grouping and labels follow the device
        // settings.
        DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        
        String lastDate = "";
        int rowPos = 0;
        int headerRowPos = 0;
        
        // A null or empty cursor leaves all three collections empty, so getCount returns 0.
        if (this.cursor != null && this.cursor.moveToFirst())
        {
            do
            {
                // dateColumn must exist in the cursor and hold epoch milliseconds.
                long timeLong = this.cursor.getLong(this.cursor.getColumnIndex(dateColumn));
                String strDate = dateFormat.format(new Date(timeLong));
                
                // A header is added only when the day differs from the previous row's, so rows
                // must come sorted by date; days A, B, A would give day A two headers.
                if (!lastDate.equals(strDate))
                {
                    // Labels are computed against the clock when the adapter is built and are not
                    // refreshed if the day changes later.
                    if (strDate.equals(dateFormat.format(new Date())))
                    {
                        headerLabels.put(rowPos, "Today");
                    }
                    else if (strDate.equals(dateFormat.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000))))
                    {
                        headerLabels.put(rowPos, "Yesterday");
                    }
                    else
                    {
                        headerLabels.put(rowPos, strDate);
                    }
                    
                    // header row for this date; every following row is shifted by one more
                    rowPositions.add(headerRowPos);
                    headerFlags.add(true);
                    rowPos++;
                    headerRowPos++;
                    
                    lastDate = strDate;
                }
                
                // data row; stores the number of headers above it
                rowPositions.add(headerRowPos);
                headerFlags.add(false);
                rowPos++;
            }
            while (this.cursor.moveToNext());
        }
    }
    
    @Override
    public int getCount()
    {
        return rowPositions.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        if (this.cursor != null)
        {
            // Example with days A, A, B: positions map to 0,1,1,1,2, so position 4 minus 2 gives
            // cursor row 2, and header position 3 minus 1 gives row 2, the first row of its group.
            this.cursor.moveToPosition(position - rowPositions.get(position));
        }
        return null;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // 1 marks a header, 0 a data row, which fits the view type count of 2 below.
        return headerFlags.get(position) ? 1 : 0;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
}
