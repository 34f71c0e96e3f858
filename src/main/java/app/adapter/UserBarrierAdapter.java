/*
 * Lists AccessPoint entries as checkboxes labelled with their names, checked at bind time when the
 * access point is marked default. Every change is forwarded to a shared OnCheckedChangeListener
 * given at construction. Each checkbox is tagged with its access point id so the listener can tell
 * which one changed.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.main.AppUtils;
import app.model.AccessPoint;

import com.pelnetro.smartaccess.R;

import java.util.List;

public class UserBarrierAdapter extends RecyclerView.Adapter<UserBarrierAdapter.UserBarrierHolder> {
    public List<AccessPoint> items;
    public Context context;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public UserBarrierAdapter(Context context, List<AccessPoint> items, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.context = context;
        this.items = items;
        this.checkedListener = checkedListener;
    }

    @Override
    public UserBarrierAdapter.UserBarrierHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_user_barrier, parent, false);
        return new UserBarrierAdapter.UserBarrierHolder(view);
    }

    @Override
    public void onBindViewHolder(final UserBarrierAdapter.UserBarrierHolder holder, final int i) {
        holder.checkBox.setText(items.get(i).getName());
        holder.checkBox.setTypeface(AppUtils.mediumTypeface);
        // Clearing the listener first stops setChecked from reporting the default state as a user
        // change, including through a listener left over from the row's previous bind.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(items.get(i).isDefault());

        // Attached only after the initial state is set, so only later changes reach the shared
        // listener.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedListener.onCheckedChanged(buttonView, isChecked);
            }
        });


        // The tag links the checkbox to its access point id for the shared listener.
        holder.checkBox.setTag(items.get(i).getAccessPointId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * A single checkbox serves as both the row's label and its control.
     */
    public class UserBarrierHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;

        public UserBarrierHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
