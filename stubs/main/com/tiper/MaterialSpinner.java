package com.tiper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Stand-in for com.tiper's MaterialSpinner (JitPack only), built on Android's Spinner with the
 * members the app calls. Like the original it starts with no selection (getSelection() is -1)
 * until an item is chosen, and reports choices to its own listener type.
 */
public class MaterialSpinner extends Spinner {

    private int selection = -1;
    private Typeface typeface;
    private OnItemSelectedListener listener;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The chosen position, or -1 while none has been chosen. */
    public int getSelection() {
        return selection;
    }

    /** Selects an existing choice only (an empty list has none to select or announce). */
    @Override
    public void setSelection(int position) {
        selection = position;
        if (getAdapter() != null && position >= 0 && position < getAdapter().getCount()) {
            super.setSelection(position);
        }
    }

    /** The prompt shown over the choices. */
    public void setHint(CharSequence hint) {
        setPrompt(hint);
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof TextView && typeface != null) {
                    ((TextView) view).setTypeface(typeface);
                }
                // a real Spinner selects no position beyond its items (Robolectric's shadow reports one)
                if (position == selection && position < getCount()) {
                    listener.onItemSelected(MaterialSpinner.this, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(MaterialSpinner.this);
            }
        });
    }

    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner parent, View view, int position, long id);

        void onNothingSelected(MaterialSpinner parent);
    }
}
