/*
 * Popup list of Spinner.Model entries opened by Spinner. Construction inflates the layout, builds
 * and immediately shows an inner AlertDialog, wires the add button, and then resizes and offsets
 * that dialog's window. Rows come from the private Adapter, which marks the row whose name matches
 * the current name and loads each avatar through the ImageLoader created in Events. Row and
 * add-button touches go to listeners set after construction; touches that arrive before
 * ListViewClick or AddButtonClick is called are dropped. show and dismiss act on the inner dialog.
 */
package com.melrazo.seekbarpreference;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrazo.seekbarpreference.Loaders.ImageLoader;

import java.util.ArrayList;

public class SpinnerOpenDialog extends AlertDialog {

    private Context context;
    private ListView list;
    private ArrayList<Spinner.Model> listNames;
    private Adapter adapter;
    private Dialog dialog;
    private TextView button;
    private OnListViewClick listViewClick;
    private AddButtonClick addButtonClick;
    private ImageLoader imageLoader;
    private String nowName;

    /**
     * Elements must run before Events, because Events attaches to the button that Elements finds.
     * The window parameters are applied last, to the dialog Elements has already shown. Example:
     * widthDialog 300 at density 2 gives a width of 300 + 80 = 380 pixels, and X 95 and Y 490
     * become offsets of -95 and -490.
     */
    protected SpinnerOpenDialog(@NonNull Context context, ArrayList<Spinner.Model> names, String nowName, int widthDialog, int X, int Y) {
        super(context);
        this.context = context;
        listNames = names;
        this.nowName = nowName;
        Elements(new AlertDialog.Builder(context));
        Events();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps gravity and the other window settings, so
        // only the size and position change.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = (int) (widthDialog + (40 * context.getResources().getDisplayMetrics().density));
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.x = -(X);
        params.y = -(Y);
        dialog.getWindow().setAttributes(params);

    }


    private void Events() {

        imageLoader = new ImageLoader(context);

        // The callback runs for each touch event the button receives, not once per click.
        // Returning false passes the event on to the view's own handling.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (addButtonClick != null) {
                    addButtonClick.ListViewClick();
                }
                return false;
            }
        });
    }

    private void Elements(AlertDialog.Builder alertDialog) {

        View view = LayoutInflater.from(alertDialog.getContext()).inflate(R.layout.spinner_dialog, null);

        list = (ListView) view.findViewById(R.id.listView);
        button = (TextView) view.findViewById(R.id.add);
        adapter = new Adapter(context, listNames);
        list.setAdapter(adapter);
        dialog = alertDialog.setView(view).create();
        // The dialog is shown here, during construction, so creating the object is enough to
        // display it.
        dialog.show();
    }

    @Override
    public void show() {

        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * A new adapter is built so the rows and the selection mark are redrawn from the new list and
     * name.
     */
    public void invalidateListView(ArrayList<Spinner.Model> names, String nowName) {
        this.listNames = names;
        this.nowName = nowName;
        adapter = new Adapter(context, listNames);
        list.setAdapter(adapter);
    }

    public void ListViewClick(OnListViewClick onClick) {
        listViewClick = onClick;
    }

    public void AddButtonClick(AddButtonClick onClick) {
        addButtonClick = onClick;
    }

    interface AddButtonClick {
        void ListViewClick();
    }

    interface OnListViewClick {
        void ListViewClick(int posClick);
    }

    /**
     * Adapter over the model list; getItem returns null and getItemId returns 0 for every row, so
     * callers can rely only on positions.
     */
    private class Adapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        /**
         * These view fields are overwritten on each getView call and refer only to the most
         * recently built row.
         */
        TextView textView;
        ArrayList<Spinner.Model> names;
        ImageView imageMark, imageAva;

        public Adapter(Context c, ArrayList<Spinner.Model> names) {
            context = c;
            inflater = LayoutInflater.from(c);

            this.names = names;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows.
            return names!=null && names.size() > 0 ? names.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewGroup) {

            // A new row is inflated on every call, and the recycled view passed in is ignored.
            view = inflater.inflate(R.layout.spinner_list_view_li, null);
            textView = (TextView) view.findViewById(R.id.name);
            textView.setText("" + names.get(pos).Name);
            imageMark = (ImageView) view.findViewById(R.id.mark);
            imageAva = (ImageView) view.findViewById(R.id.profile);

            // The match ignores case, so several rows can be marked if their names differ only in
            // case; a null nowName marks none.
            if (names.get(pos).Name.equalsIgnoreCase(nowName)) {

                // Below API 23 the drawable is loaded through Resources; from API 23 on, through
                // Context.getDrawable.
                if (Build.VERSION.SDK_INT < 23) {
                    imageMark.setImageDrawable(context.getResources().getDrawable(R.drawable.mark));
                } else
                    imageMark.setImageDrawable(context.getDrawable(R.drawable.mark));
                imageMark.setVisibility(View.VISIBLE);
            } else {
                imageMark.setVisibility(View.GONE);
            }
            // Only a null Uri skips loading; an empty Uri is still passed to the loader.
            if (names.get(pos).Uri != null) {
                imageLoader.DisplayImage(names.get(pos).Uri, imageAva);

            }
            // Only touches on the name text report the position, and, as with the add button, the
            // report is sent for each touch event.
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (listViewClick != null){
                        listViewClick.ListViewClick(pos);
                    }
                    return false;
                }
            });

            return view;

        }
    }
}
