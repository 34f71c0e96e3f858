package com.tiper;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Stand-in for com.tiper's MaterialSpinner (JitPack only), built on Android's Spinner with the
 * members the app calls. Like the original it starts with no selection (getSelection() is -1)
 * and shows its hint (android:hint or setHint) until an item is chosen, and tells its own listener
 * type once of each choice.
 */
public class MaterialSpinner extends Spinner {

    private int selection = -1;
    private Typeface typeface;
    private CharSequence hint;
    private OnItemSelectedListener listener;
    private SpinnerAdapter adapter;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
        hint = a.getText(0);
        a.recycle();
    }

    /** The chosen position, or -1 while none has been chosen. */
    public int getSelection() {
        return selection;
    }

    /** Selects an existing choice only (an empty list has none to select or announce), and tells the listener. */
    @Override
    public void setSelection(int position) {
        selection = position;
        showSelection();
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            super.setSelection(position);
            if (listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, adapter.getItemId(position));
            }
        }
    }

    /** The shown view follows: the choice's text, or the hint. */
    private void showSelection() {
        if (getChildCount() > 0 && adapter != null) {
            super.getAdapter().getView(super.getSelectedItemPosition(), getChildAt(0), this);
        }
    }

    /** The app's adapter; the Spinner shows it through one that puts the hint in while nothing is chosen. */
    @Override
    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : new Shown(adapter));
    }

    /** The label shown while nothing is chosen, and the prompt over the choices. */
    public void setHint(CharSequence hint) {
        this.hint = hint;
        setPrompt(hint);
        showSelection();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection tells the listener of a choice, once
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

    /** The app's adapter as the Spinner shows it: the hint in place of an item while nothing is chosen. */
    private final class Shown implements SpinnerAdapter {
        private final SpinnerAdapter items;

        Shown(SpinnerAdapter items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = items.getView(position, convertView, parent);
            if (view instanceof TextView) {
                if (selection < 0) {
                    ((TextView) view).setText(null);
                    ((TextView) view).setHint(hint);
                }
                if (typeface != null) {
                    ((TextView) view).setTypeface(typeface);
                }
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return items.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            items.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            items.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return items.getCount();
        }

        @Override
        public Object getItem(int position) {
            return items.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return items.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return items.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return items.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return items.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }
    }
}
