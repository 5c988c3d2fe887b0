/*
 * Binds groups into list rows with name, description, template count, an edit button and an
 * indicator icon. On every bind getView asks GroupDAO for the group's template count, stores that
 * count and the row position back on the Group, and styles the button from ListGroupsActivity's
 * static sorting state. In sorting mode, EditListener runs a two-tap reorder. The first tap picks
 * the group to move and broadcasts GROUP_TO_MOVE_SELECTED, and a tap on a different group picks
 * the target and broadcasts GROUPS_SORTING_CHANGED. Outside sorting mode the button opens
 * AddGroupActivity for that group.
 */
package com.belrorio.appdrawerplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.appdrawerplus.AddGroupActivity;
import com.belrorio.appdrawerplus.ListGroupsActivity;
import com.belrorio.appdrawerplus.R;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.util.Globals;

import java.util.List;

public class ListGroupsAdapter extends BaseAdapter {
    public static final String TAG = ListGroupsAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Group> mItems;
    private Resources res;
    private GroupDAO mGroupDao;


    public ListGroupsAdapter(Context context, List<Group> items, GroupDAO groupDAO) {
        setItems(items);
        mInflater  = LayoutInflater.from(context);
        mContext = context;

        res = context.getResources();

        mGroupDao = groupDAO;
    }


    @Override
    public int getCount() {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Group getItem(int position) {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the group's database id, and falls back to the position only when the list is null
        // or empty.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position).getId() : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_group, parent, false);

            holder = new ViewHolder();
            holder.tName = convertView.findViewById(R.id.tName);
            holder.tDescription = convertView.findViewById(R.id.tDescription);
            holder.tTemplates = convertView.findViewById(R.id.tTemplates);
            holder.bEdit = convertView.findViewById(R.id.bEdit);
            holder.iIndicator = convertView.findViewById(R.id.iIndicator);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        Group entity = getItem(position);

        if (entity != null) {
            // The current row position is written onto the group itself on each bind.
            entity.setPosition(position);

            holder.tName.setText(entity.getName());
            holder.tName.setVisibility( Globals.isValidValue(entity.getName()) ? View.VISIBLE : View.GONE );

            holder.tDescription.setText(entity.getDescription());
            holder.tDescription.setVisibility( Globals.isValidValue(entity.getDescription()) ? View.VISIBLE : View.GONE );

            // The count is queried on every bind; 0 leaves the count label empty instead of
            // showing "0".
            int number = mGroupDao.getTemplatesCount(entity);

            holder.tTemplates.setText(number > 0 ? String.valueOf(number) : "");

            entity.setNoTemplates(number);

            // A new listener is made per bind so a recycled button always acts on the group now
            // shown.
            holder.bEdit.setOnClickListener( new EditListener(entity) );

            // In sorting mode the button colour marks the selection: amber for the group picked to
            // move, blue grey for all others, with the edit icon cleared.
            if(ListGroupsActivity.sortingContext){
                if(ListGroupsActivity.groupToMove != null && ListGroupsActivity.groupToMove.getId() == entity.getId())
                    holder.bEdit.setBackgroundResource(res.getIdentifier("amber_700_square_drawable", "drawable", mContext.getPackageName()));
                else
                    holder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_700_square_drawable", "drawable", mContext.getPackageName()));

                holder.bEdit.setImageResource(android.R.color.transparent);
            }
            else{
                // The group's colour name builds the drawable name, so colour "red" looks up
                // "red_700_square_drawable"; an unknown name gives 0, which removes the
                // background.
                holder.bEdit.setBackgroundResource(res.getIdentifier(entity.getColor() + "_700_square_drawable", "drawable", mContext.getPackageName()));
                holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            }

            // A focusable button inside a list row would keep the row itself from receiving item
            // clicks.
            holder.bEdit.setFocusable(false);

            // A group with templates gets an arrow; an empty one gets a plus sign.
            holder.iIndicator.setImageResource( getIndicatorImageResource(number, mContext) );
        }

        return convertView;
    }


    public List<Group> getItems() {
        return mItems;
    }

    public void setItems(List<Group> items) {
        this.mItems = items;
    }


    class ViewHolder {
        TextView tName;
        TextView tDescription;
        TextView tTemplates;
        ImageButton bEdit;
        ImageView iIndicator;
    }



    private final class EditListener implements View.OnClickListener {
        private final Group group;

        private EditListener(Group group) {
            this.group = group;
        }

        @Override public void onClick(View v) {
            if (v.getId() == R.id.bEdit) {
                if(ListGroupsActivity.sortingContext){
                    // First tap sets groupToMove and second tap sets groupToReorder; once both are
                    // set, further taps do nothing here.
                    if(ListGroupsActivity.groupToMove == null) {
                        ListGroupsActivity.groupToMove = group;
                        Intent intent = new Intent();
                        intent.setAction("com.belrorio.appdrawerplus.GROUP_TO_MOVE_SELECTED");
                        mContext.sendBroadcast(intent);
                    }
                    else if(ListGroupsActivity.groupToReorder == null){
                        // Choosing the moving group again as its own target only shows a toast
                        // asking for a different position.
                        if(group.getId() != ListGroupsActivity.groupToMove.getId()){
                            ListGroupsActivity.groupToReorder = group;
                            Intent intent = new Intent();
                            intent.setAction("com.belrorio.appdrawerplus.GROUPS_SORTING_CHANGED");
                            mContext.sendBroadcast(intent);
                        }
                        else{
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("group", group);

                    // Passes the current row count and the index from
                    // ListGroupsActivity.getNextListIndex along with the group to edit.
                    bundle.putInt("extra_list_size", getCount());
                    bundle.putLong("extra_list_index", ListGroupsActivity.getNextListIndex(getItems()));

                    Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddGroupActivity.class);
                }
            }
        }
    }




    /**
     * Count above 0 picks the arrow icon and 0 or less picks the add icon; returns 0 if the lookup
     * throws.
     */
    public int getIndicatorImageResource(int count, Context context){
        int resource = 0;

        try{
            String groupIcon = count > 0 ? "ic_keyboard_arrow_right_white_18dp" : "ic_add_white_18dp";
            resource = res.getIdentifier(groupIcon, "mipmap", context.getPackageName());
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return resource;
    }
}
