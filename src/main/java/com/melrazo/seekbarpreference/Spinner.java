/*
 * Compound view that shows a title and an arrow and, on each tap, opens a new SpinnerOpenDialog
 * listing Model entries. The caller supplies the list and the selected name through setAdapter,
 * setNamesNow or inValidateDialog. These values are read when a tap builds the dialog;
 * inValidateDialog also refreshes a dialog that has already been opened. Row taps and add-button
 * touches in the dialog are forwarded to the handlers registered with ListViewOnClick and
 * AddButtonOnClick.
 */
package com.melrazo.seekbarpreference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Spinner extends LinearLayout {

    private TextView caption;
    private ImageView image;
    private String nowName;
    private Context context;
    private RelativeLayout rel;
    /**
     * Holds the dialog from the latest tap; it stays null until the first tap and is not cleared
     * on dismissal.
     */
    private SpinnerOpenDialog dialog;
    private ListViewClickHandler listViewEventHandler;
    private AddButtonClickHandler addButtonClickHandler;
    private ArrayList<Model> list;

    public Spinner(Context context) {
        super(context);
        this.context = context;
        initControl(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initControl(context);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initControl(context);
    }

    /**
     * The spinner layout is inflated into this view itself, so Elements can find the children by
     * id. Events must run after Elements because it uses rel.
     */
    private void initControl(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner, this);
        Elements();
        Events();
    }

    private void Events() {

        rel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog width follows the tapped view, and the offsets are computed from the
                // screen size in density units. Example: on a 1080x1920 screen at density 3, X =
                // 1080/2/3 - 85 = 95. With a view 150 pixels high, Y = 1920/3 - 150 = 490.
                // SpinnerOpenDialog negates both values as window offsets.
                dialog = new SpinnerOpenDialog(context, list, nowName, v.getWidth(),
                        (int) (getResources().getDisplayMetrics().widthPixels / 2 / getResources().getDisplayMetrics().density - 85),
                        (int) (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density) - v.getHeight());

                dialog.ListViewClick(new SpinnerOpenDialog.OnListViewClick() {

                    @Override
                    public void ListViewClick(int PosClick) {

                        // Without a registered handler, a row tap neither closes the dialog nor
                        // reports anything. With a handler, the dialog is dismissed before the
                        // position is passed on.
                        if (listViewEventHandler != null) {
                            dialog.dismiss();
                            listViewEventHandler.onClick(PosClick);
                        }
                    }
                });

                dialog.AddButtonClick(new SpinnerOpenDialog.AddButtonClick() {
                    @Override
                    public void ListViewClick() {
                        // This path does not dismiss the dialog; the handler can close it through
                        // DialogDismiss.
                        if (addButtonClickHandler != null) {
                            addButtonClickHandler.onClick();
                        }
                    }
                });

            }
        });
    }

    private void Elements() {

        caption = (TextView) this.findViewById(R.id.name);
        image = (ImageView) this.findViewById(R.id.image);
        rel = (RelativeLayout) this.findViewById(R.id.rel_spinner_layout);
        if (Build.VERSION.SDK_INT < 21) {
            image.setImageDrawable(context.getResources().getDrawable(R.drawable.spinner_arrow));
        } else
            image.setImageDrawable(context.getDrawable(R.drawable.spinner_arrow));

    }

    public void setTitle(String title) {

        // Concatenating with an empty string turns a null title into the text "null".
        caption.setText("" + title);
    }

    public void setNamesNow(String names) {

        this.nowName = names;

    }

    /**
     * Only stores the list; it is read the next time the spinner is tapped.
     */
    public void setAdapter(ArrayList<Model> names) {

        this.list = names;

    }

    public void setAdapter(ArrayList<Model> names, String nowName) {

        this.nowName = nowName;
        this.list = names;

    }

    public void setAdapter(ArrayList<Model> names, String nowName, String Title) {

        // A null list leaves the list, the selected name and the title all unchanged.
        if (names != null) {

            this.nowName = nowName;
            this.list = names;
            this.setTitle(Title);
        }
    }

    /**
     * One dialog row: Name is both the shown label and the key matched against the selected name,
     * and Uri is the avatar source.
     */
    public static class Model {

        public String Name;
        public String Uri;

        public Model(String name, String uri){

            // After both steps, Name is empty whenever uri is null or empty, or name is null or
            // empty; otherwise it is the given name. Uri is stored exactly as passed.
            name = name==null || name.length() == 0 ? "" : name;
            name = uri==null || uri.length() == 0 ? "" : name;

            Name = name;
            Uri = uri;
        }

    }

    /**
     * Updates the stored data and, if any dialog has been opened, rebuilds its rows. The kept
     * reference is not cleared on dismissal, so a closed dialog gets rebuilt too.
     */
    public void inValidateDialog(ArrayList<Model> names, String nowName) {

        this.nowName = nowName;
        this.list = names;
        if (dialog != null)
            dialog.invalidateListView(names, nowName);

    }

    /**
     * Closes the dialog from the latest tap; before the first tap it does nothing.
     */
    public void DialogDismiss() {

        if (dialog != null)
            dialog.dismiss();
    }

    public void ListViewOnClick(ListViewClickHandler eventHandler) {
        listViewEventHandler = eventHandler;
    }

    public void AddButtonOnClick(AddButtonClickHandler eventHandler) {
        addButtonClickHandler = eventHandler;
    }

    public interface ListViewClickHandler {
        void onClick(int posClick);
    }
    public interface AddButtonClickHandler {
        void onClick();
    }

}
