/*
 * A dialog fragment with no title and no background dimming, showing a message with OK and Cancel
 * buttons. Each button runs its listener, if one is set, and then dismisses the dialog.
 * showDoubleChoice keeps a single instance under the tag "double_choice_dialog" and returns the
 * existing one instead of adding a second. The message comes from the "msg" argument when
 * arguments exist, otherwise from setMessage.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class DoubleChoiceDialog extends DialogFragment {
    /**
     * The listeners live only in fields and are not stored in the arguments. After the fragment is
     * recreated they are null, and the buttons then only dismiss.
     */
    ChoiceListener okListener = null, cancelListener = null;
    String message = "";

    public interface ChoiceListener {
        void onChoice();
    }

    static DoubleChoiceDialog newInstance() {
        DoubleChoiceDialog f = new DoubleChoiceDialog();
        
        f.cancelListener = null;
        f.okListener = null;

        return f;
    }

    static DoubleChoiceDialog showDoubleChoice(FragmentActivity activity, String message){
        // When a dialog with this tag already exists, it is returned as-is and the new message is
        // ignored.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("double_choice_dialog");
        if (prev != null) {
            return (DoubleChoiceDialog)prev;
        }

        // Create and show the dialog.
        DoubleChoiceDialog dialog = DoubleChoiceDialog.newInstance();

        Bundle data = new Bundle();
        data.putString("msg", message);
        dialog.setArguments(data);
        dialog.show(activity.getSupportFragmentManager(), "double_choice_dialog");
        return dialog;
    }

    public DoubleChoiceDialog showIn(FragmentManager fm){
        // Unlike showDoubleChoice, this shows the dialog without checking for an existing one
        // under the same tag.
        this.show(fm, "double_choice_dialog");
        return this;
    }

    public DoubleChoiceDialog setOkListener(ChoiceListener listener){
        this.okListener = listener;
        return this;
    }

    public DoubleChoiceDialog setMessage(String msg){
        this.message = msg;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.double_choice, container);
        Bundle data = getArguments();
        if (data != null) {
            // Arguments win over setMessage. A bundle with no "msg" key yields a null message,
            // which leaves the text view empty.
            this.message = data.getString("msg");
        }

        TextView textview = (TextView) v.findViewById(R.id.text_view);
        textview.setText(this.message);

        Button okButton = (Button)v.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null){
                    okListener.onChoice();
                }
                dismiss();
            }
        });

        Button cancelButton = (Button)v.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null){
                    cancelListener.onChoice();
                }
                dismiss();
            }
        });

        // Clearing this flag keeps the screen behind the dialog undimmed.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return v;
    }

}
