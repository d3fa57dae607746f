/*
 * Runs the image export from a dialog that lets the user pick an output scale, shows per-effect
 * progress, and on success opens the Export activity. ExportState drives the views: DEFAULT shows
 * the scale controls, EXPORTING shows progress and a stop button, and SHARING launches Export and
 * dismisses. ExportTask runs inside the retained, view-less ExportTaskFragment, and the fragment
 * finds the dialog by its "ExportDialogPreview" tag to forward progress and the result. A result
 * that arrives while the fragment is not resumed is held and delivered in onResume.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class ExportDialogPreview extends DialogFragment implements View.OnClickListener {
    final int codeDefault = 0;
    final int codeExporting = 1;
    final int codeSharing = 2;
    final int codeSpare = 3;

    // state
    enum ExportState {
        DEFAULT_STATE,
        EXPORTING_STATE,
        SHARING_STATE
    }

    int resolutionIndex = 0;

    //******************************************************************************************
    // Export Task Fragment
    //******************************************************************************************
    public static class ExportTaskFragment extends Fragment {
        /**
         * The headless fragment owns the task and is retained with setRetainInstance, so the
         * running task and its result outlive re-creation of the dialog and the activity.
         */
        ExportTask exportTask = null;
        /**
         * Set when the task ends while the fragment is not resumed; onResume then delivers
         * exportResult to the dialog and clears it.
         */
        boolean pendingCompletion = false;
        boolean exportResult = false;
        /**
         * Filled by setRequestedSize and copied into each new task by startExport.
         */
        Point requestedSize = new Point();

        //******************************************************************************************
        // Export task
        //******************************************************************************************

        class ExportTask extends AsyncTask<Void, Integer, Boolean> { // Params, Progress, Result
            /**
             * Written on the background thread and read in onProgressUpdate on the UI thread to
             * build the progress text.
             */
            String currentEffectName = "";
            String currentEffectCategory = "";
            int slotIndex;
            int progressIndex;
            Point exportSize = new Point();
            boolean finished = false;
            boolean started = false;

            /**
             * Copies the coordinates, so changes to the caller's Point after this call don't reach
             * the task.
             */
            void setExportSize( Point size ) {
                exportSize.x = size.x;
                exportSize.y = size.y;
            }

            public ExportTask() {
                super();
            }

            /**
             * Starts a native export at exportSize, then runs the queued effects one by one,
             * publishing progress before each. Returns false if StartExport fails or an effect
             * returns 0; returns true when the queue ends, when an effect has an empty name or
             * category, or when an effect returns 2.
             */
            protected Boolean doInBackground( Void... params ) {
                AppLogger.logInfo("ExportTask.doInBackground()", "calling Export() method");

                // lower the processing thread priority
                android.os.Process.setThreadPriority(9);

                ImageLib.PrintStackedEffects();

                started = true;
                progressIndex = 0;

                // get the selected image slot
                slotIndex = ImageLib.GetSelectedImageSlot();

                // call the actual export process
                if ( !ImageLib.StartExport( exportSize.x, exportSize.y) )
                    return false;

                // Each pass reads the current effect's name and category, publishes progress, then
                // executes that effect; the return code decides whether to continue.
                while ( ImageLib.ExportHasNextEffect() ) {
                    // retrieve the current effect name and category
                    currentEffectName = ImageLib.GetCurrentExportEffectName();
                    currentEffectCategory = ImageLib.GetCurrentExportEffectCategory();

                    // only effects with a valid name and category will be processed
                    if ( currentEffectName.equals( "" ) || currentEffectCategory.equals( "" ) )
                        break;

                    // recall the onProgressUpdate method to change the progress value
                    publishProgress( 0 );

                    // execute the next effect
                    int ret = ImageLib.ExportExecuteNextEffect();

                    // in case of an error end the export session and return false
                    if ( ret == 0 ) {
                        // StopExport is called here as on the normal exit, so each started export
                        // session is ended on this path as well.
                        ImageLib.StopExport();
                        return false;
                    }

                    // in case the execution must terminate immediately stop the loop
                    if ( ret == 2 )
                        break;

                    // Counts the effects that have finished; after two effects it holds 2, and the
                    // label for the next effect shows 3.
                    progressIndex++;
                }

                // Also reached on a break, so a run stopped by return code 2 still returns true
                // and leads the dialog to the sharing state.
                ImageLib.StopExport();

                finished = true;
                return true;
            }

            @Override
            protected void onCancelled( Boolean result ) {
                AppLogger.logInfo("ExportTask.onCancelled( Boolean )", "");
            }

            protected void onCancelled() {
                AppLogger.logInfo("ExportTask.onCancelled()", "");
            }

            protected void onPreExecute() {
                AppLogger.logInfo("ExportTask.onPreExecute()", "");
            }

            /**
             * Runs on the UI thread; the published value is ignored and the text comes from the
             * task's fields.
             */
            protected void onProgressUpdate( Integer... progress ) {
                AppLogger.logInfo("ExportTask.onProgressUpdate()", "progress " + progress);

                // Skips updates that carry no effect name or category.
                if ( currentEffectName.equals( "" ) || currentEffectCategory.equals( "" ) )
                    return;

                forwardProgress( currentEffectName, currentEffectCategory, progressIndex, slotIndex );
            }

            /**
             * Runs on the UI thread and hands the result to the enclosing fragment, which decides
             * whether the dialog can receive it now.
             */
            protected void onPostExecute( Boolean result ) {
                AppLogger.logInfo( "ExportTask.onPostExecute()", "" );

                notifyTaskExecuted( result );
            }
        }

        public ExportTaskFragment() {
            super();
        }

        /**
         * Each call creates a new task sized from requestedSize, so setRequestedSize must come
         * first, as onClick does.
         */
        void startExport() {
            AppLogger.logInfo( "ExportTaskFragment.Export()", "Starting ExportTask()" );

            pendingCompletion = false;

            exportTask = new ExportTask();
            exportTask.setExportSize( requestedSize );
            exportTask.execute();
        }

        void setRequestedSize( Point size ) {
            requestedSize.x = size.x;
            requestedSize.y = size.y;
        }

        /**
         * Updates arriving while the fragment is not resumed are dropped, not queued; the label
         * changes again only with the next effect. The fourth argument comes from the task's
         * slotIndex.
         */
        void forwardProgress( String effectName, String effectCategory, int currentIndex, int slotCount ) {
            // check if the dialog fragment is not attached to an activity
            if ( !isResumed() )
                return;

            // get a reference to the activity
            SmartHDR activity = (SmartHDR)getContext();

            // get a reference to the output dialog
            ExportDialogPreview dialog =
                    (ExportDialogPreview) activity.getSupportFragmentManager().findFragmentByTag( "ExportDialogPreview" );
            if ( dialog == null )
                return;

            AppLogger.logInfo("ExportTaskFragment.UpdateExportingStatus()", "");

            // forward the call
            dialog.updateProgress( effectName, effectCategory, currentIndex, slotCount  );
        }

        /**
         * Stores the result before checking state, so onResume can deliver it if the fragment
         * isn't resumed now.
         */
        void notifyTaskExecuted( boolean result ) {
            AppLogger.logInfo( "ExportTaskFragment.TaskExecuted()", "result " + result + " - fragment isResumed()=" + isResumed() );

            exportResult = result;

            // check if the dialog fragment is not attached to an activity
            if ( !isResumed() ) {
                // The result stays in exportResult until onResume finds pendingCompletion set.
                AppLogger.logInfo( "ExportTaskFragment.TaskExecuted()", "fragment not resumed" );

                pendingCompletion = true;
                return;
            }

            // get a reference to the activity
            SmartHDR activity = (SmartHDR)getContext();

            // get a reference to the output dialog
            ExportDialogPreview dialog =
                    (ExportDialogPreview) activity.getSupportFragmentManager().findFragmentByTag( "ExportDialogPreview" );
            // With no dialog showing, the result is dropped and the pending flag is cleared
            // anyway.
            if ( dialog != null ) {
                AppLogger.logInfo("ExportTaskFragment.TaskExecuted()", "calling dialog.ExportCompleted()");

                // forward the result
                dialog.onExportFinished( result );
            }

            pendingCompletion = false;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            AppLogger.logInfo( "ExportTaskFragment.onActivityCreated()", "" );
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            AppLogger.logInfo("ExportTaskFragment.onAttach()", "");
        }

        /**
         * Because the instance is retained, onCreate runs once per fragment rather than on each
         * re-creation, so these resets don't wipe a running task.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            AppLogger.logInfo("ExportTaskFragment.onCreate()", "");

            pendingCompletion = false;
            exportResult = false;
            exportTask = null;

            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            AppLogger.logInfo("ExportTaskFragment.onDestroy()", "");
        }

        @Override
        public void onDetach() {
            super.onDetach();

            AppLogger.logInfo("ExportTaskFragment.onDetach()", "");
        }

        @Override
        public void onPause() {
            super.onPause();

            AppLogger.logInfo("ExportTaskFragment.onPause()", "");
        }

        @Override
        public void onResume() {
            super.onResume();

            AppLogger.logInfo("ExportTaskFragment.onResume()", "");

            // Delivers a result that arrived while paused; it is dropped if the dialog is gone by
            // now.
            if ( pendingCompletion ) {
                SmartHDR activity = (SmartHDR)getContext();

                ExportDialogPreview dialog = (ExportDialogPreview)activity.getSupportFragmentManager().findFragmentByTag( "ExportDialogPreview" );
                if ( dialog != null ) {
                    AppLogger.logInfo("ExportTaskFragment.onResume()", "calling dialog.ExportCompleted()");

                    dialog.onExportFinished( exportResult );
                }

                pendingCompletion = false;
            }
        }
    }

    // state
    private Point imageSize = null;
    /**
     * Saved in onSaveInstanceState and restored in onCreateView before the views are set up.
     */
    ExportState state = ExportState.DEFAULT_STATE;

    public ExportDialogPreview() {
        AppLogger.logInfo("ExportDialogPreview.ExportDialogPreview()", "Costruttore chiamato");
    }

    static ExportDialogPreview newInstance() {
        return new ExportDialogPreview();
    }

    /**
     * The info message needs an attached activity and a non-null text; the dialog is dismissed
     * either way.
     */
    private void showErrorAndDismiss(String errorMsg) {
        SmartHDR activity = (SmartHDR)getActivity();
        if (activity != null && errorMsg != null)
            InfoDialog.showInfo(activity, errorMsg);

        dismissAllowingStateLoss();
    }

    /**
     * Returns false if a dialog with this tag already exists, keeping one export dialog at a time.
     */
    static boolean showDialog( FragmentActivity activity ) {
        Object existing = activity.getSupportFragmentManager().findFragmentByTag( "ExportDialogPreview" );
        if ( existing != null )
            return false;

        ExportDialogPreview fragment = ExportDialogPreview.newInstance();

        fragment.show( activity.getSupportFragmentManager(), "ExportDialogPreview" );

        return true;
    }

    /**
     * Shows the same width and height that computeTargetSize will request. Example: 3000x2000 at
     * 25% gives 1.5e6 pixels, ratio 1.5, height 1000 and width 1500, shown as "1500 x 1000".
     */
    private boolean updateResolutionLabel( View v ) {
        if ( imageSize == null )
            return false;

        double dScale = getSelectedScale();

        SmartHDR activity = (SmartHDR) getActivity();
        int maxPixelCount = ImageLib.GetMaxImageResolution();

        double pixelCount = imageSize.x * imageSize.y;
        double width = imageSize.x;
        double height = imageSize.y;

        // Caps the pixel count at the native maximum before scaling, so the selected percentage
        // applies to the capped size.
        if ( pixelCount > maxPixelCount )
            pixelCount = maxPixelCount;

        double ratio = width / height;

        // The scale applies to area, so each side changes by its square root; 25% halves both
        // sides.
        double resultHeight = Math.sqrt( ( pixelCount * dScale ) / ratio );
        double resultWidth = resultHeight * ratio;

        TextView resolutionLabel = (TextView)v.findViewById( R.id.image_resolution );
        resolutionLabel.setText( String.valueOf( (int)Math.floor( resultWidth ) ) + " x " +
                                 String.valueOf( (int)Math.floor( resultHeight ) ) );
        return true;
    }

    /**
     * Sets visibility and cancelability for the current state; the sharing state instead opens the
     * Export activity for the image URI and dismisses.
     */
    void updateViewsForState( View v ) {
        if ( state == ExportState.DEFAULT_STATE ) {
            ( v.findViewById( R.id.start_exporting_layout ) ).setVisibility( View.VISIBLE );
            ( v.findViewById( R.id.effect_name ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.stop_exporting ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.exporting_progress ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.close_export ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.share_image ) ).setVisibility( View.GONE );

            View hdSwitch = v.findViewById( R.id.hd_switch );
            // The HD switch is shown only when premium is not unlocked.
            if ( Export.isPremiumUnlocked( getActivity() ) ) {
                hdSwitch.setVisibility( View.GONE );
            }
            else {
                hdSwitch.setVisibility( View.VISIBLE );
            }

            View imageSizeView = v.findViewById( R.id.image_size );
            imageSizeView.setVisibility( View.VISIBLE );

            // Only the default state can be cancelled by back or an outside tap; exporting sets
            // this to false.
            setCancelable( true );
        }
        else if ( state == ExportState.EXPORTING_STATE ) {
            ( v.findViewById( R.id.start_exporting_layout ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.close_export ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.share_image ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.effect_name ) ).setVisibility( View.VISIBLE );
            ( v.findViewById( R.id.stop_exporting ) ).setVisibility( View.VISIBLE );
            ( v.findViewById( R.id.exporting_progress ) ).setVisibility( View.VISIBLE );
            ( v.findViewById( R.id.image_size ) ).setVisibility( View.GONE );
            ( v.findViewById( R.id.hd_switch ) ).setVisibility( View.GONE );
            setCancelable( false );
        }
        else if ( state == ExportState.SHARING_STATE ) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), Export.class);
            intent.setData(((SmartHDR)getActivity()).imageUri);
            // Started on the host activity with request code 10, so the result goes to SmartHDR
            // rather than to this dialog.
            getActivity().startActivityForResult( intent, 10 );

            dismissAllowingStateLoss();
        }
    }

    /**
     * getView must not be null, so this can be called only after onCreateView has returned.
     */
    void setState( ExportState newState ) {
        state = newState;

        // setup the status
        View v = getView();
        updateViewsForState( v );
    }

    /**
     * Example: index 0, count 2 and effect Blur give "Processing 1/2 : Blur...".
     */
    void updateProgress( String effectName, String effectCategory, int currentIndex, int slotCount ) {
        TextView effectNameView = ( TextView ) getView().findViewById( R.id.effect_name );

        effectNameView.setText( "Processing " + ( currentIndex + 1 ) + "/" + slotCount + " : " + effectName + "..." );
    }

    /**
     * Success moves to sharing, which launches Export; failure returns to the default controls so
     * the user can retry.
     */
    void onExportFinished( boolean result ) {
        if ( result ) {
            setState( ExportState.SHARING_STATE );
        }
        else {
            setState( ExportState.DEFAULT_STATE );
        }
    }

    /**
     * Returns the spinner index to preselect: 0 up to 5,000,000 pixels (after capping), otherwise
     * the resolution entry nearest the percentage that brings the image to about 5,000,000 pixels.
     */
    int findDefaultResolutionIndex() {
        if ( imageSize == null ) {
            return 0;
        }

        SmartHDR activity = (SmartHDR)getActivity();
        if ( activity == null ) {
            return 0;
        }

        int maxPixelCount = ImageLib.GetMaxImageResolution();

        // retrieve the current width and height
        int width = ImageLib.GetOriginalImageWidth();
        int height = ImageLib.GetOriginalImageHeight();
        // Uses the original image size from the native library and caps it at the native maximum,
        // as the size labels do.
        int pixels = width * height;

        if ( pixels > maxPixelCount ) {
            pixels = maxPixelCount;
        }

        // if the image is larger than 5MP, pick the entry closest to the target scale
        if ( pixels > 5000000 ) {
            // 500000000 is 5,000,000 pixels times 100 percent; a 10,000,000-pixel image gives 50,
            // so a "50%" entry wins with zero error.
            double targetScale = 500000000.0 / pixels;

            Resources res = getResources();
            String[] resolutions = res.getStringArray( R.array.image_resolution_entries );
            int bestResIndex = -1;
            // Any finite squared error beats this start value, so a non-empty array always sets
            // bestResIndex.
            double leastError = Float.MAX_VALUE;
            for ( int i = 0; i < resolutions.length; i++ ) {
                String resString = resolutions[i];
                // Entries must end in a single % after a whole number, or parseInt throws.
                resString = resString.substring( 0, resString.length() - 1 ); // remove the %
                int resValue = Integer.parseInt( resString );
                double error = resValue - targetScale;
                double squareErr = error * error;
                // Strict less-than keeps the earlier entry when two are equally close.
                if ( squareErr < leastError ) {
                    leastError = squareErr;
                    bestResIndex = i;
                }
            }

            // An empty entry array leaves the index at -1 and falls back to the first entry.
            if ( bestResIndex == -1 ) {
                return 0;
            }

            return bestResIndex;
        }

        return 0;
    }

    /**
     * Reads the original image width and height from the native library each time it is called.
     */
    Point readImageSize() {
        Point size = new Point();
        size.x = ImageLib.GetOriginalImageWidth();
        size.y = ImageLib.GetOriginalImageHeight();
        return size;
    }

    /**
     * Reads the spinner's selected text, removes the % and divides by 100, so "75%" becomes 0.75;
     * it needs the view to exist.
     */
    double getSelectedScale() {
        View v = getView();
        Spinner resolutionSpinner = (Spinner)v.findViewById(R.id.ir_list);

        String selectedResolution = resolutionSpinner.getSelectedItem().toString();
        selectedResolution = selectedResolution.replace( "%","" );

        double dResolution = Double.valueOf( selectedResolution );
        dResolution = dResolution / 100.0;

        return dResolution;
    }

    /**
     * Example with a 4000x3000 image under the cap at 50%: 6e6 pixels, ratio 1.333, height
     * sqrt(4.5e6) about 2121.3 and width about 2828.4, floored to 2828x2121.
     */
    Point computeTargetSize() {
        double dScale = getSelectedScale();

        // compute the target size
        int maxPixelCount = ImageLib.GetMaxImageResolution();

        // compute the resolution modifier
        double resolutionMod = imageSize.x * imageSize.y;
        if ( resolutionMod > maxPixelCount )
            resolutionMod = maxPixelCount;

        double size = resolutionMod * dScale;

        // compute the dimensions
        double ratio = (double)imageSize.x / (double)imageSize.y;

        double newHeight = Math.sqrt( size / ratio );
        double newWidth = newHeight * ratio;

        Point newSize = new Point();
        newSize.x = (int)Math.floor( newWidth );
        newSize.y = (int)Math.floor( newHeight );

        return newSize;
    }

    ExportState getState() {
        return state;
    }

    /**
     * Adds the task fragment only if none exists, so a retained fragment from an earlier instance
     * is reused. The commit is asynchronous; the fragment is looked up only later, in onClick.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLogger.logInfo( "ExportDialogPreview.onActivityCreated()", "onActivityCreated()" );

        SmartHDR activity = (SmartHDR) getActivity();

        Object existing = activity.getSupportFragmentManager().findFragmentByTag( "ExportTaskFragment" );
        if ( existing == null ) {
            AppLogger.logInfo( "ExportDialogPreview.onActivityCreated()", "Adding a new ExportTaskFragment" );

            ExportTaskFragment exportTaskFragment = new ExportTaskFragment();
            activity.getSupportFragmentManager().beginTransaction().add( exportTaskFragment, "ExportTaskFragment" ).commit();
        }

        // read image info
        imageSize = readImageSize();
        // Needs imageSize set before findDefaultResolutionIndex and updateResolutionLabel, which
        // both return early without it.
        if ( imageSize == null ) {
            showErrorAndDismiss("Error while retrieving image details...");
            return;
        }

        View v = getView();
        Spinner resolutionSpinner = (Spinner) v.findViewById( R.id.ir_list );
        // Picks the default scale; the spinner's selection listener also refreshes the label when
        // it fires.
        resolutionSpinner.setSelection( findDefaultResolutionIndex() );

        if ( !updateResolutionLabel( v ) ) {
            showErrorAndDismiss("Error while retrieving image details...");
            return;
        }
    }

    /**
     * Shared handler for the ok, cancel, stop and close buttons registered in onCreateView.
     */
    @Override
    public void onClick( View v ) {
        AppLogger.logInfo( "ExportDialogPreview.onClick()", "" );

        int id = v.getId();

        if ( id == R.id.ok_btn ) {
            setState(ExportState.EXPORTING_STATE);

            Point size = computeTargetSize();
            // Unless the native side reports an immediate export at this size, an interstitial is
            // shown 500 ms later through a Handler on the UI thread.
            if ( !ImageLib.IsExportingImmediate( size.x, size.y ) ) {
                final SmartHDR activity = ( SmartHDR ) getActivity();

                final String status = getString( R.string.adu_exporting );

                final Handler handler = new Handler();
                final Runnable showInterstitialTask = new Runnable() {
                    public void run() {
                        activity.getAdManager().showInterstitial( status, null );
                    }
                };
                handler.postDelayed( showInterstitialTask, 500 );
            }

            // retrieve the fragment and start the render
            ExportTaskFragment exportTaskFragment = (ExportTaskFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ExportTaskFragment");
            // The size is handed to the retained fragment, so the export continues if the dialog
            // is re-created.
            exportTaskFragment.setRequestedSize( size );
            exportTaskFragment.startExport();
        }
        else if ( id == R.id.stop_exporting ) {
            // Switches the views back before asking the native side to stop; the task's own result
            // then passes through onExportFinished.
            setState(ExportState.DEFAULT_STATE);

            //stop current processing
            ImageLib.StopCurrentProcessing();
        }
        else if ( id == R.id.close_export || id == R.id.cancel_btn ) {
            // close the dialog
            dismissAllowingStateLoss();
        }
    }

    /**
     * Titleless style applied before the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logInfo( "ExportDialogPreview.onCreate()", "onCreate()" );

        super.onCreate(savedInstanceState);
        setStyle( STYLE_NO_TITLE, getTheme() );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLogger.logInfo("ExportDialogPreview.onCreateDialog()", "onCreateDialog()");

        return super.onCreateDialog( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logInfo("ExportDialogPreview.onCreateView()", "onCreateView()");

        // inflate the layout
        final View v = inflater.inflate(R.layout.export_dialog_preview, container);

        // Removes the dimming behind the dialog window.
        getDialog().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        View okBtn = v.findViewById( R.id.ok_btn );
        okBtn.setOnClickListener( this );

        View cancelBtn = v.findViewById( R.id.cancel_btn );
        cancelBtn.setOnClickListener( this );

        View stopExportingBtn = v.findViewById( R.id.stop_exporting );
        stopExportingBtn.setOnClickListener( this );

        View closeExportBtn = v.findViewById( R.id.close_export );
        closeExportBtn.setOnClickListener( this );

        SwitchCompat hdSwitch = (SwitchCompat)v.findViewById( R.id.hd_switch );

        // Hides the switch for unlocked users; onStart repeats the check each time the dialog
        // starts.
        if ( Export.isPremiumUnlocked( getContext() ) ) {
            hdSwitch.setVisibility( View.GONE );
        }

        hdSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                SmartHDR activity = ( SmartHDR ) getActivity();
                // The switch never stays on: any toggle resets it and opens product page 0
                // instead.
                buttonView.setChecked( false );

                activity.openProductPage( 0 );
            }
        });

        // check if the fragment is being re-created
        if ( savedInstanceState != null ) {
            // Restored before updateViewsForState so a re-created dialog shows the saved state's
            // views.
            state = (ExportState)savedInstanceState.get( "dialog_state" );
        }

        // setup the dialog state
        updateViewsForState( v );

        // Each new selection recomputes the label; failing that, the dialog shows an error and
        // closes.
        Spinner resolutionSpinner = (Spinner)v.findViewById(R.id.ir_list);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l) {
                if (!updateResolutionLabel( v ) )
                    showErrorAndDismiss("Error while retrieving image details...");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Creates an ARGB bitmap sized to the selected image's thumbnail, which the native library
        // then fills for the preview.
        Bitmap bmpThumb = Bitmap.createBitmap( ImageLib.GetSelectedImageThumbnailWidth(),
                                               ImageLib.GetSelectedImageThumbnailHeight(),
                                               Bitmap.Config.ARGB_8888 );
        ImageLib.GetSelectedImageThumbnail( bmpThumb );

        ImageView iv = (ImageView)v.findViewById( R.id.preview_image );
        iv.setImageBitmap( bmpThumb );

        return v;
    }

    @Override
    public void onDestroy() {
        AppLogger.logInfo("ExportDialogPreview.onDestroy()", "");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.logInfo("ExportDialogPreview.onSaveInstanceState()", "");

        // ExportState is an enum and so Serializable, which lets it go into the bundle directly.
        outState.putSerializable( "dialog_state", getState() );
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-checks premium status whenever the dialog starts, so the HD switch hides after an unlock
     * made while away.
     */
    @Override
    public void onStart() {
        super.onStart();

        if ( getView() == null )
            return;

        SwitchCompat hdSwitch = (SwitchCompat)getView().findViewById( R.id.hd_switch );
        if ( Export.isPremiumUnlocked( getContext() ) ) {
            hdSwitch.setVisibility( View.GONE );
        }
    }
}
