/*
 * Binds app entries (Template objects) into list rows that show the stored app name, the package
 * name, the icon, the group name and an enabled or disabled marker. getView inflates list_item_app
 * only when no recycled row is given and caches its child views in a ViewHolder kept in the row's
 * tag. It then resolves the package through PackageManager, and when that fails it falls back to
 * the stored package name and a block icon. For entries with status 1 the group is loaded through
 * GroupDAO on first bind and cached on the entry. Rows whose group id equals mGroupId get their
 * own text colour.
 */
package com.belrorio.appdrawerplus.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.appdrawerplus.R;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.Constants;
import com.belrorio.appdrawerplus.util.Globals;

import java.util.List;

public class ListAppsAdapter extends BaseAdapter{
    public static final String TAG = ListAppsAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Template> mItems;
    private Resources res;
    private GroupDAO mGroupDao;
    /**
     * Group id compared with each enabled entry's group; a match switches both text colours to
     * colorLabelResult.
     */
    private long mGroupId = -1;
    /**
     * Status icon resource ids, resolved once in the constructor and reused for every row;
     * getIdentifier yields 0 when a name is not found.
     */
    int icon_disabled, icon_enabled;
    PackageManager pm;


    public ListAppsAdapter(Context context, List<Template> items, GroupDAO groupDAO, long groupId) {
        setItems(items);
        mInflater  = LayoutInflater.from(context);
        mContext = context;
        mGroupDao = groupDAO;
        mGroupId = groupId;

        res = context.getResources();
        pm = mContext.getPackageManager();

        // The fully qualified "package:type/entry" form carries type and package itself, so both
        // other arguments are null.
        icon_disabled = res.getIdentifier("com.belrorio.appdrawerplus:mipmap/ic_block_white_18dp", null, null);
        icon_enabled = res.getIdentifier("com.belrorio.appdrawerplus:mipmap/ic_check_white_18dp", null, null);
    }


    @Override
    public int getCount() {
        // A null list and an empty list both count as 0 rows.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Template getItem(int position) {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's database id, and falls back to the position only when the list is null
        // or empty.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position).get_id() : position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {

        // Any failure while binding is printed and the row is still returned, possibly only partly
        // filled.
        try{
            ViewHolder holder;

            // A null convertView means there is no row to recycle; attachToRoot is false because
            // the ListView adds the row itself.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_app, parent, false);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                holder.packageName = convertView.findViewById(R.id.packageName);
                holder.groupName = convertView.findViewById(R.id.groupName);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.status = convertView.findViewById(R.id.status);

                convertView.setTag(holder);
            }
            else{
                // Recycled rows already carry the holder stored in their tag, so the findViewById
                // lookups are skipped.
                holder = (ViewHolder)convertView.getTag();
            }

            Template entity = getItem(position);

            if (entity != null) {
                ApplicationInfo app_info = null;
                CharSequence name = res.getString(R.string.unavailable);

                // getApplicationInfo throws for a package that is not installed; app_info then
                // stays null, which selects the fallback branch further down.
                try{
                    app_info = pm.getApplicationInfo(entity.getPackage_name(), 0);
                    name = pm.getApplicationLabel(app_info);
                }
                catch (final Exception e){
                }

                String group = "";
                boolean isGroupSelector = false;

                // Only enabled entries (status 1) show a group; for status 0 group stays "", so
                // the group label is hidden.
                if(entity.getStatus() == 1) {
                    // The group is fetched only while the entry lacks one, then kept on the entry
                    // so later binds skip the DAO.
                    if(entity.getGroup() == null)
                        entity.setGroup(mGroupDao.getGroupById(entity.getGroup_id()));

                    if(entity.getGroup()!=null){
                        group = entity.getGroup().getName();
                        if(entity.getGroup().getId() == mGroupId)
                            isGroupSelector = true;
                    }
                }

                holder.name.setText(entity.getApp_name());
                holder.name.setTextColor(getNameTextColor(entity.getStatus(), isGroupSelector, mContext));
                holder.name.setTypeface(entity.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                // Package not resolvable: show the stored package name and a block icon instead of
                // the real ones.
                if(app_info == null){
                    holder.packageName.setText(entity.getPackage_name());
                    holder.icon.setImageResource(res.getIdentifier("ic_block_white_48dp", "mipmap", mContext.getPackageName()));
                }
                else{
                    holder.packageName.setText(app_info.packageName);

                    try{
                        holder.icon.setImageDrawable(pm.getApplicationIcon(app_info.packageName));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // The same status check sets the icon's transparency, so disabled apps look faded.
                holder.icon.setAlpha(entity.getStatus() == 1 ? Constants.ALPHA_ENABLED : Constants.ALPHA_DISABLED);
                holder.packageName.setTextColor(getPackageNameTextColor(entity.getStatus(), isGroupSelector, mContext));

                holder.groupName.setText(group);
                // Visibility follows Globals.isValidValue, so the empty group string of a disabled
                // entry hides the label.
                holder.groupName.setVisibility(Globals.isValidValue(group) ? View.VISIBLE : View.GONE);

                holder.status.setImageResource(entity.getStatus() == 1 ? icon_enabled : icon_disabled);
            }
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return convertView;
    }


    public List<Template> getItems() {
        return mItems;
    }

    public void setItems(List<Template> items) {
        this.mItems = items;
    }


    /**
     * Caches one row's child views so rebinding a recycled row needs no lookups.
     */
    class ViewHolder {
        private TextView name;
        private TextView packageName;
        private TextView groupName;
        private ImageView icon;
        private ImageView status;
    }


    /**
     * Status 0 gives colorLabel; otherwise colorLabelResult when the entry's group matches
     * mGroupId, else colorLabelAccent. If the lookup throws, 0 is returned, which as a colour int
     * is fully transparent.
     */
    public int getNameTextColor(int status, boolean isGroupSelector, Context context){
        int resource = 0;

        try{
            if(status == 0)
                resource = res.getColor(R.color.colorLabel);
            else{
                if(isGroupSelector)
                    resource = res.getColor(R.color.colorLabelResult);
                else
                    resource = res.getColor(R.color.colorLabelAccent);
            }
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return resource;
    }


    /**
     * Same choice as getNameTextColor, except status 0 gives colorLabelSecondary for the smaller
     * package line.
     */
    public int getPackageNameTextColor(int status, boolean isGroupSelector, Context context){
        int resource = 0;

        try{
            if(status == 0)
                resource = res.getColor(R.color.colorLabelSecondary);
            else{
                if(isGroupSelector)
                    resource = res.getColor(R.color.colorLabelResult);
                else
                    resource = res.getColor(R.color.colorLabelAccent);
            }
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return resource;
    }
}
