/*
 * A dialog fragment that lists the labels of an effect's parameters as tappable rows. Releasing a
 * touch on a row sends that label to the SmartHDR activity and closes the dialog. showParamsDialog
 * passes the effect id under "fx_id". onCreate reads it, onCreateView inflates the layout, and
 * onActivityCreated fetches the effect config through the activity's effect manager and adds one
 * row per used label. The host activity must be a SmartHDR.
 */
package com.garveno.smarthdr;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EffectParamsDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
    final int kindZero = 0;
    final int kindOne = 1;
    final int kindTwo = 2;
    final int kindThree = 3;

    int fxId, selectedIndex;

    public EffectParamsDialog(){
        selectedIndex = 0;
        AppLogger.logInfo("EffectParamsDialog.EffectParamsDialog()",
                "Costruttore chiamato");
    }

    static EffectParamsDialog newInstance() {
        return new EffectParamsDialog();
    }

    /**
     * Returns false for the id -1 or when a dialog with this tag is already present. Returns true
     * only when a new dialog was shown.
     */
    static boolean showParamsDialog(FragmentActivity activity, int fxId){
        if (fxId == -1){
            return false;
        }
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("EffectParamsDialog");
        if (prev != null) {
            return false;
        }

        // Create and show the dialog.
        EffectParamsDialog dialog = EffectParamsDialog.newInstance();

        Bundle data = new Bundle();
        data.putInt("fx_id", fxId);
        dialog.setArguments(data);
        dialog.show(activity.getSupportFragmentManager(), "EffectParamsDialog");
        return true;
    }

    /**
     * Appends one row to the fragment's root view, so it can only run after onCreateView, and that
     * root must be a LinearLayout for the cast. Rows use 50 dp horizontal and 10 dp vertical
     * padding, and the text size comes from a dimension in raw pixels.
     */
    void addParamView(String caption){
        float scale = getResources().getDisplayMetrics().density;
        int marginPixels = AppUtils.dpToPx(getContext(), 6);
        LinearLayout layout = (LinearLayout)this.getView();
        TextView paramText = new TextView(getContext());
        paramText.setText(caption);
        paramText.setTextColor(ContextCompat.getColor( getContext(), R.color.colorPrimaryDark ));
        paramText.setSingleLine();
        paramText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.fx_setting_param));
        paramText.setClickable(true);
        paramText.setOnClickListener(this);
        // onClick only logs. The highlight and the choice itself are handled in onTouch.
        paramText.setOnTouchListener(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramText.setPadding(
                AppUtils.dpToPx(getContext(), 50),
                AppUtils.dpToPx(getContext(), 10),
                AppUtils.dpToPx(getContext(), 50),
                AppUtils.dpToPx(getContext(), 10)
        );

        paramText.setLayoutParams(layoutParams);
        layout.addView(paramText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.logInfo("EffectParamsDialog.onActivityCreated()",
                "onActivityCreated()");

        SmartHDR activity = (SmartHDR)getActivity();
        // The config for fxId must exist and hold at least one params entry, and only the first
        // entry is used.
        EffectConfig config = activity.getFxManager().getEffectConfig(fxId);

        EffectParams params = config.params.get(0);
        // A count of 3 adds label1, label2 and label3. A count above 4 still stops at four rows,
        // and 0 or less adds none.
        int paramsCount = params.paramCount;
        if (paramsCount > 0){
            addParamView(params.label1);
            --paramsCount;
        }

        if (paramsCount > 0){
            addParamView(params.label2);
            --paramsCount;
        }

        if (paramsCount > 0){
            addParamView(params.label3);
            --paramsCount;
        }

        if (paramsCount > 0){
            addParamView(params.label4);
        }
    }

    @Override
    public void onClick(View v) {
        TextView selected = (TextView)v;

        AppLogger.logInfo("EffectParamsDialog",
                "Click " + selected.getText());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logInfo("EffectParamsDialog.onCreate()",
                "onCreate()");

        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            fxId = getArguments().getInt("fx_id");
        }
        else {
            // Without arguments the id falls back to 0, not -1.
            fxId = 0;
        }
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AppLogger.logInfo("EffectParamsDialog.onCreateDialog()",
                "onCreateDialog()");
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.logInfo("EffectParamsDialog.onCreateView()",
                "onCreateView()");

        View v = inflater.inflate(R.layout.fx_params_dlg, container);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return v;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView view = (TextView)v;
        // The release clears the highlight, sends the label to the activity and closes the
        // dialog. A cancel only clears the highlight, and a move keeps it.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            // A semi-transparent tint marks the row while it is pressed.
            view.setBackgroundColor(0x3f000076);
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            view.setBackgroundColor(Color.TRANSPARENT);
            ((SmartHDR)getActivity()).updateParamLabel(view.getText().toString());
            // Allowing state loss lets the dialog close even when the activity has already saved
            // its state.
            dismissAllowingStateLoss();
        }

        int index = event.getActionIndex();

        AppLogger.logInfo("EffectParamsDialog", "motion event " + event.toString());
        // Returning false leaves the event unconsumed, so the view still processes it and the
        // click listener also fires.
        return false;
    }
}
