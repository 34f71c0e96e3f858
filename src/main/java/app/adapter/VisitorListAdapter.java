/*
 * Lists visitor requests as cards, with drawing and clicks handled by VisitorCardViewHolder. Each
 * bind passes the request together with the adapter's currentView string, so the holder receives
 * both. The click listener is handed to each holder when it is created.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.List;

import adapters.VisitorCardViewHolder;
import app.model.VisitorRequest;

public class VisitorListAdapter extends RecyclerView.Adapter<VisitorCardViewHolder> {

    public List<VisitorRequest> visitors;
    public Context context;
    private VisitorCardViewHolder.VisitorCardListener listener;
    /**
     * Read on every bind. setCurrentView changes it without notifying the adapter, so only rows
     * bound after the change see the new value until the caller refreshes the list.
     */
    private String currentView;


    public VisitorListAdapter(Context context, List<VisitorRequest> visitors,
                              VisitorCardViewHolder.VisitorCardListener listener, String currentView) {
        this.context = context;
        this.visitors = visitors;
        this.listener = listener;
        this.currentView = currentView;
        // Debug log of the starting view value, with the tag "ContentValues".
        Log.d("ContentValues", "currentView VisitorListAdapter: " + currentView);
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VisitorCardViewHolder holder, int position) {
        holder.bind(visitors.get(position), currentView);
    }

    @NonNull
    @Override
    public VisitorCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_visitor_list, parent, false);
        return new VisitorCardViewHolder(view,listener);
    }

    public void setCurrentView(String view)
    {
        this.currentView = view;
    }
}
