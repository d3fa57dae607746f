/*
 * Shows a message in a title-less dialog fragment. The static helpers put the text into the
 * fragment arguments, which the system keeps when it recreates the fragment, while the OK listener
 * lives only in a plain field. onCreateView reads the text back from the arguments and wires the
 * OK button.
 */
package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A message with an OK button; OK tells the listener, when there is one, and closes the dialog. */
public class InfoDialog extends DialogFragment {

    interface OnOkListener {
        void onOk();
    }

    /**
     * Held only in memory: a fragment the system recreates gets null here, and OK then only closes
     * the dialog.
     */
    private OnOkListener listener = null;

    static void showInfo( FragmentActivity activity, String msg ) {
        // Cancelable with no listener, so back or a tap outside also closes it.
        showInfoWithListener( activity, msg, null, true );
    }

    static void showInfoWithListener( FragmentActivity activity, String msg, OnOkListener listener, boolean cancelable ) {
        InfoDialog fragment = new InfoDialog();
        Bundle args = new Bundle();
        args.putString( "msg", msg );
        fragment.setArguments( args );
        fragment.listener = listener;
        fragment.setCancelable( cancelable );
        // Every dialog shown this way uses the same tag info_dialog.
        fragment.show( activity.getSupportFragmentManager(), "info_dialog" );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setStyle( STYLE_NO_TITLE, getTheme() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate( R.layout.info_dlg, container, false );
        ( (TextView)v.findViewById( R.id.text_view ) ).setText( getArguments().getString( "msg" ) );
        v.findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The dialog is dismissed before the listener runs.
                dismiss();
                if ( listener != null )
                    listener.onOk();
            }
        });
        return v;
    }
}
