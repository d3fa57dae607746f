/*
 * Shows one message dialog at a time, tagged "error_dialog", with scrollable text and an OK button
 * that can also finish the host activity. showError passes the message and the finish flag through
 * the fragment arguments, and onCreateView reads them back when the view is built, so both survive
 * re-creation of the fragment.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialog extends DialogFragment {

    static ErrorDialog newInstance() {
        return new ErrorDialog();
    }

    /**
     * Returns false and shows nothing if an error dialog is already present, so a second message
     * is dropped rather than stacked.
     */
    static boolean showError( FragmentActivity activity, String msg, boolean bFinishActivity ) {
        Object existing = activity.getSupportFragmentManager().findFragmentByTag( "error_dialog" );
        if ( existing != null )
            return false;

        ErrorDialog fragment = ErrorDialog.newInstance();

        Bundle args = new Bundle();

        args.putString( "msg", msg );
        args.putBoolean( "finish", bFinishActivity );

        fragment.setArguments( args );
        fragment.show( activity.getSupportFragmentManager(), "error_dialog" );

        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setStyle( STYLE_NO_TITLE, getTheme() );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        return super.onCreateDialog( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate(R.layout.error_dlg, container, false);

        String msg = "";
        // Declared final so the click listener can read it; it falls back to false when there are
        // no arguments, and the message then stays empty.
        final boolean bFinishActivity;

        Bundle args = getArguments();
        if ( args != null ) {
            msg = args.getString( "msg" );
            bFinishActivity = args.getBoolean( "finish" );
        }
        else {
            bFinishActivity = false;
        }

        TextView textView = (TextView)v.findViewById( R.id.text_view );
        textView.setText( msg );
        // Lets a message longer than the text view scroll inside it.
        textView.setMovementMethod( new ScrollingMovementMethod() );

        Button btn = (Button)v.findViewById( R.id.ok_btn );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The activity is finished only when requested and still attached; the dialog is
                // dismissed in every case.
                if ( bFinishActivity && getActivity() != null ) {
                    getActivity().finish();
                }

                dismiss();
            }
        });

        // Transparent window background and no dimming, so only the error_dlg layout shows over
        // the screen.
        getDialog().getWindow().setBackgroundDrawableResource( R.color.transparent );
        getDialog().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        return v;
    }
}
