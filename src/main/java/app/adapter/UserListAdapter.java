/*
 * Lists User entries using the shared UserViewHolder and leaves all per-row display to that
 * holder's bind method. The adapter itself only maps positions to users.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapters.UserViewHolder;

import app.model.User;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerView.Adapter<UserViewHolder> {
    private UserViewHolder.UserClickListener listener;
    private Context context;
    private ArrayList<User> users;

    public UserListAdapter(Context context, ArrayList<User> users, UserViewHolder.UserClickListener listener) {
        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_user_list, parent, false);
        // The listener and context are handed to each holder when it is created, not on every
        // bind.
        return new UserViewHolder(view, listener, context);
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, final int i) {
        holder.bind(users.get(i));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
