/*
 * Stand-in for com.tiper.MaterialSpinner (a JitPack-only library): a plain AppCompatSpinner with
 * the library's listener shape, only the members the code calls.
 */
package com.tiper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {

    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner parent, View view, int position, long id);

        void onNothingSelected(MaterialSpinner parent);
    }

    private Typeface typeface;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The selected position (the library's name). */
    public int getSelection() {
        return getSelectedItemPosition();
    }

    /** Selects an existing choice only (an empty list has none to select or announce). */
    @Override
    public void setSelection(int position) {
        if (getAdapter() != null && position < getAdapter().getCount()) {
            super.setSelection(position);
        }
    }

    /** The prompt shown over the choices. */
    public void setHint(CharSequence hint) {
        setPrompt(hint);
    }

    /** The typeface of the shown choice. */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (typeface != null && getSelectedView() instanceof android.widget.TextView) {
            ((android.widget.TextView) getSelectedView()).setTypeface(typeface);
        }
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(MaterialSpinner.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(MaterialSpinner.this);
            }
        });
    }
}
