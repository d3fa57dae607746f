/*
 * Shows a non-cancelable dialog while an effect runs on the FXView bitmap, then switches the view
 * to match the result. showDialog adds it under the tag "EffectRunningDialog" with a Bundle like
 * the one EffectArgs.createArguments builds. onCreateView reads that Bundle, picks a layout by
 * preview mode and starts an EffectAsyncTask whose callback is this dialog. The task reports back
 * through onTaskExecuted, which checks the attached flag kept by onAttach and onDetach before
 * touching the activity. finishExecution then shows the effect image or the current image and
 * dismisses.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

public class EffectRunningDialog extends DialogFragment {
    // objects
    EffectAsyncTask effectTask = null;

    // boolean
    boolean attached = false;
    /**
     * Set together with pendingResultValue when onTaskExecuted arrives while the fragment is
     * detached, so the outcome is stored instead of touching a missing activity.
     */
    boolean hasPendingResult = false;
    boolean pendingResultValue = false;

    public EffectRunningDialog() {
        super();

        AppLogger.logInfo("EffectRunningDialog.EffectRunningDialog()", "Constructor called");
    }

    static EffectRunningDialog newInstance() {
        return new EffectRunningDialog();
    }

    // function for dismissing the dialog
    static void dismissDialog( FragmentActivity activity ) {
        // The tag must match the one used in showDialog; finding nothing means no dialog is
        // showing and the call does nothing.
        DialogFragment dialog = (DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("EffectRunningDialog");

        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Returns false without showing anything when params is null or a dialog with the same tag
     * already exists, so at most one effect dialog runs at a time.
     */
    static boolean showDialog( FragmentActivity activity, Bundle params ) {
        if ( params == null )
            return false;

        Object existing = activity.getSupportFragmentManager().findFragmentByTag( "EffectRunningDialog" );
        if ( existing != null )
            return false;

        AppLogger.logInfo("EffectRunningDialog.showNewInstance()", "no prev instances");

        EffectRunningDialog fragment = EffectRunningDialog.newInstance();
        fragment.setArguments( params );
        fragment.show( activity.getSupportFragmentManager(), "EffectRunningDialog" );

        return true;
    }

    /**
     * Must run only while attached, since it casts getActivity() to SmartHDR and dereferences it;
     * onTaskExecuted checks both the attached flag and a null activity first.
     */
    void finishExecution( boolean result ) {
        AppLogger.logInfo( "EffectRunningDialog.FinalizeExecution()", "result " + result );

        // get a reference to the activity
        SmartHDR activity = (SmartHDR)getActivity();

        // A true result switches FXView to the effect image and shows the effect preview; false
        // goes back to the current image and hides the preview; both then dismiss.
        if ( result ) {
            // show the effect image
            FXView imageView = (FXView)activity.findViewById( R.id.FXView );
            imageView.setMode( ImageType.EffectImage );
            imageView.renderImage( 1 );

            // show effect preview
            activity.showEffectImage( true );

            // dismissAllowingStateLoss lets the dismissal go through even if the activity's state
            // has already been saved when the task finishes.
            dismissAllowingStateLoss();
        }
        else {
            // show the image without effects
            FXView imageView = (FXView)activity.findViewById( R.id.FXView );
            imageView.setMode( ImageType.CurrentImage );
            imageView.renderImage( 1 );

            // hide the effect preview
            activity.showEffectImage( false );

            dismissAllowingStateLoss();
        }
    }

    /**
     * Callback from the EffectAsyncTask started in onCreateView, which assigns this dialog as its
     * callback.
     */
    public void onTaskExecuted( boolean result ) {
        AppLogger.logInfo( "EffectRunningDialog.TaskExecuted()", "result " + result );

        if ( !attached ) {
            hasPendingResult = true;
            pendingResultValue = result;
            return;
        }

        // get a reference to the activity
        SmartHDR activity = (SmartHDR)getActivity();

        // check if the activity was destroyed
        if ( activity == null ) {
            // Attached but with no activity, only the dialog is dismissed and the FXView is left
            // unchanged.
            dismissAllowingStateLoss();
            return;
        }

        finishExecution( result );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLogger.logInfo("EffectRunningDialog.onActivityCreated()", "");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read by onTaskExecuted to decide whether the result can be applied now or must be
        // stored.
        attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logInfo("EffectRunningDialog.onCreate()", "");

        super.onCreate( savedInstanceState );
        setStyle( STYLE_NO_TITLE, getTheme() );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AppLogger.logInfo("EffectRunningDialog.onCreateDialog()", "");

        return super.onCreateDialog( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Without arguments the base view is returned and no task starts; with a null fx_name the
        // layout is shown but no task starts either.
        View v;

        AppLogger.logInfo( "EffectRunningDialog.onCreateView()", "" );

        Bundle args = getArguments();
        if ( args == null )
            return super.onCreateView( inflater, container, savedInstanceState );

        String fx_name = args.getString( "fx_name" );
        String fx_cat_name = args.getString( "fx_cat_name" );
        float param1 = args.getFloat( "fx_param1" );
        float param2 = args.getFloat( "fx_param2" );
        float param3 = args.getFloat( "fx_param3" );
        float param4 = args.getFloat( "fx_param4" );

        boolean preview_mode = args.getBoolean( "preview_mode" );

        // Preview mode uses apply_dialog2 and gets no stop-button handler; apply_dialog is used
        // otherwise and gets the stop handler below.
        if ( preview_mode )
            v = inflater.inflate( R.layout.apply_dialog2, container, false );
        else
            v = inflater.inflate( R.layout.apply_dialog, container, false );

        if ( fx_name == null )
            return v;
        
        Context ctx = getActivity().getBaseContext();

        // Back presses and outside taps can't dismiss the dialog; it closes only through
        // finishExecution or onTaskExecuted.
        setCancelable( false );

        if ( !preview_mode ) {
            // add an onclick handler for the stop button
            Button stopBtn = (Button) v.findViewById(R.id.stop_btn);
            stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logInfo("EffectRunningDialog - Stop", "Stopping the dialog...");

                    // stop the current fx processing
                    ImageLib.StopCurrentProcessing();

                    // wait for the fx to terminate
                    while (ImageLib.IsEffectRunning()) {
                        // Polls every 200 ms until the native side reports no running effect, so
                        // FXView is reset only after the effect has stopped.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    AppLogger.logInfo("effect running dialog", "fx stopped");

                    // show the image without effects
                    FXView imageView = (FXView) getActivity().findViewById(R.id.FXView);
                    imageView.setMode( ImageType.CurrentImage );
                    imageView.renderImage( 1 );
                }
            });
        }

        // Runs the effect on the image shown in FXView; the result comes back through
        // onTaskExecuted.
        effectTask = new EffectAsyncTask();
        // The task works on the bitmap field of the FXView found in the activity, so that view
        // must exist when the dialog is created.
        effectTask.image = ( (FXView) getActivity().findViewById( R.id.FXView ) ).bitmap;
        effectTask.fxName = fx_name;
        effectTask.fxCatName = fx_cat_name;
        // param1 to param4 map in order to strength, contrast, saturation and brightness.
        effectTask.strength = param1;
        effectTask.contrast = param2;
        effectTask.saturation = param3;
        effectTask.brightness = param4;
        effectTask.callback = this;
        effectTask.execute();

        // Transparent background and no dimming, so only the inflated layout is drawn over the
        // image.
        getDialog().getWindow().setBackgroundDrawableResource( R.color.transparent );
        getDialog().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        return v;
    }

    @Override
    public void onDestroy() {
        AppLogger.logInfo("EffectRunningDialog.onDestroy()", "calling onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so a result arriving from now on is stored instead of
        // applied.
        attached = false;

        super.onDetach();
    }

    @Override
    public void onPause() {
        AppLogger.logInfo("EffectRunningDialog.onPause()", "");
        super.onPause();
    }

    @Override
    public void onStart() {
        AppLogger.logInfo( "EffectRunningDialog.onStart()", "" );
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLogger.logInfo("EffectRunningDialog.onStop()", "");
        super.onStop();
    }
}
