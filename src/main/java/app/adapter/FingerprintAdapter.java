/*
 * Lists FingerprintRecord entries by finger name, with an optional delete control on each row. The
 * enableDeletion flag given at construction decides, for every row, whether the delete view is
 * shown and wired to the OnDeleteListener. When the flag is off, the view is hidden and its click
 * handler cleared. The adapter only reports which record to delete and never removes anything from
 * its own list.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fingerprint.sync.FingerprintRecord;

import com.pelnetro.smartaccess.R;

import java.util.List;

public class FingerprintAdapter extends RecyclerView.Adapter<FingerprintAdapter.FingerprintHolder> {

    private List<FingerprintRecord> items;
    private OnDeleteListener listener;
    private boolean showDelete;

    public FingerprintAdapter(List<FingerprintRecord> fpRecord, boolean enableDeletion, OnDeleteListener listener) {
        this.items = fpRecord;
        this.listener = listener;
        this.showDelete = enableDeletion;
    }

    @Override
    public FingerprintHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_fingerprint, parent, false);
        return new FingerprintHolder(view);
    }

    @Override
    public void onBindViewHolder(final FingerprintHolder holder, final int i) {
        holder.name.setText(items.get(i).getFingerName());
        // Visibility and the click handler follow the same flag, so a reused row never keeps a
        // handler from an earlier bind while deletion is off.
        holder.deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(showDelete?v->{
            onDeleteClicked(i, v);
        }:null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    static class FingerprintHolder extends RecyclerView.ViewHolder {

        TextView name;
        View deleteButton;

        FingerprintHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Passes the record at the bound position to the listener.
     */
    private void onDeleteClicked(int i, View view) {
        listener.onDelete(this.items.get(i));
    }

    public interface OnDeleteListener {
        void onDelete(FingerprintRecord record);
    }
}
