/*
 * Binds each Group into a row with its name, its template count and a horizontal strip of app
 * shortcuts built in code. On every bind, initFavoritesView clears the scroll container and builds
 * a fresh horizontal LinearLayout. That layout holds one AppLink (icon above label) per template,
 * then an edit button opening ListFavoritesActivity when the group has templates, then an add
 * button opening ListAppsActivity. Sizes and paddings come from dimension resources read once in
 * the constructor and shared by the inner view classes AppView, AppIcon, AppName and AppLink.
 * Tapping an installed app's shortcut opens the app and long-pressing opens its app info, while
 * the extra buttons launch an Intent carrying the group and list extras.
 */
package com.belrorio.appdrawerplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrorio.appdrawerplus.ListAppsActivity;
import com.belrorio.appdrawerplus.ListFavoritesActivity;
import com.belrorio.appdrawerplus.R;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.Globals;

import java.util.List;

public class ListDrawersAdapter extends BaseAdapter {
    public static final String TAG = ListDrawersAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Group> mItems;
    private Resources res;

    PackageManager pm;
    /**
     * Pixel sizes read in the constructor; the inner view classes read these fields when they are
     * built, so the values must be set before any row is bound.
     */
    int itemDimension, itemPadding, textPadding, textMaxWidth;


    public ListDrawersAdapter(Context context, List<Group> items) {
        setItems(items);
        mInflater  = LayoutInflater.from(context);
        mContext = context;

        res = context.getResources();
        pm = mContext.getPackageManager();

        // getDimensionPixelSize converts each dimension to a whole number of pixels.
        itemDimension = res.getDimensionPixelSize(R.dimen.header_circle_radius);
        itemPadding = res.getDimensionPixelSize(R.dimen.notification_module_padding);
        textPadding = res.getDimensionPixelSize(R.dimen.notification_module_padding_medium);
        textMaxWidth = res.getDimensionPixelSize(R.dimen.item_max_width);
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
            convertView = mInflater.inflate(R.layout.list_item_drawer, parent, false);

            holder = new ViewHolder();
            holder.tName = convertView.findViewById(R.id.tName);
            holder.hFavorites = convertView.findViewById(R.id.hFavorites);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        Group entity = getItem(position);

        if (entity != null) {
            // A group named "Games" with 3 templates shows "Games (3)".
            String info = entity.getName() + " (" + entity.getTemplates().size() + ")";
            holder.tName.setText(info);
            // The label is hidden when the name fails Globals.isValidValue, even though its text
            // was just set.
            holder.tName.setVisibility( Globals.isValidValue(entity.getName()) ? View.VISIBLE : View.GONE );

            // The strip is rebuilt on every bind because a recycled row still holds the previous
            // group's buttons.
            initFavoritesView(entity, entity.getTemplates(), holder.hFavorites, mContext);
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
        HorizontalScrollView hFavorites;
        TextView tName;
    }


    private void initFavoritesView(final Group group, List<Template> templates, HorizontalScrollView container, final Context context){
        // HorizontalScrollView accepts only one direct child, so the old strip must be removed
        // before the new one is added.
        container.removeAllViews();

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);

        if(templates!=null && !templates.isEmpty())
            for(int i = 0; i < templates.size(); i++){
                // getAppButton returns null when building fails, and such entries are left out of
                // the strip.
                LinearLayout appButton = getAppButton(context, templates, i);

                if ( appButton != null )
                    toolbar.addView(appButton);
            }

        // The edit button appears only when there are templates, while the add button below is
        // always added.
        if(templates!=null && !templates.isEmpty())
            toolbar.addView( getExtraButton(context,
                    getExtraIntent(group, templates, ListFavoritesActivity.class, context),
                    "ic_edit_white_18dp",
                    res.getString(R.string.edit)) );

        toolbar.addView( getExtraButton(context,
                getExtraIntent(group, templates, ListAppsActivity.class, context),
                "ic_add_circle_outline_white_18dp",
                res.getString(R.string.add)) );

        container.addView(toolbar);
    }


    /**
     * The label starts as the package name and is replaced by the installed app's label when the
     * package resolves. If the package does not resolve, a block icon is shown and no listeners
     * are attached. Returns null if anything else throws.
     */
    private LinearLayout getAppButton(final Context context, final List<Template> list, int index){
        LinearLayout result = null;

        try {
            CharSequence name = list.get(index).getPackage_name();
            ApplicationInfo app_info = null;

            try {
                app_info = pm.getApplicationInfo(list.get(index).getPackage_name(), 0);
                name = pm.getApplicationLabel(app_info);
            }
            catch (final Exception e) {}

            RelativeLayout appView = new AppView(context);

            ImageView appIcon = new AppIcon(context);

            if(app_info == null)
                appIcon.setImageResource(res.getIdentifier("ic_block_white_48dp", "mipmap", context.getPackageName()));
            else{
                try{
                    appIcon.setImageDrawable(pm.getApplicationIcon(app_info.packageName));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            appView.addView(appIcon);

            TextView appName = new AppName(context);
            appName.setText(name);

            result = new AppLink(context);
            // The index is kept in the tag so the handlers can find the entry again: a tag of 2
            // becomes "2", then 2, then list.get(2).
            result.setTag(index);

            // Listeners are attached only for resolved packages, so shortcuts for uninstalled apps
            // do nothing when tapped.
            if(app_info!=null) {
                result.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(String.valueOf(v.getTag()));
                        Globals.openApp(context, list.get(position).getPackage_name());
                    }
                });

                result.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = Integer.parseInt(String.valueOf(v.getTag()));
                        Globals.openAppInfo(context, list.get(position).getPackage_name());
                        // Returning true consumes the long press, so a normal click does not also
                        // fire.
                        return true;
                    }
                });
            }

            result.addView(appView);
            result.addView(appName);
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Builds the same icon-over-label button as an app shortcut, taking the mipmap icon by name;
     * tapping it starts the given Intent. Returns null if building throws.
     */
    private LinearLayout getExtraButton(final Context context, final Intent i, String iconName, String name){
        LinearLayout result = null;

        try {
            RelativeLayout appView = new AppView(context);

            ImageView appIcon = new AppIcon(context);
            appIcon.setImageResource(res.getIdentifier(iconName, "mipmap", context.getPackageName()));

            appView.addView(appIcon);

            TextView appName = new AppName(context);
            appName.setText(name);

            result = new AppLink(context);

            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(i);
                }
            });

            result.addView(appView);
            result.addView(appName);

            // Dims the edit and add buttons so they stand apart from the app shortcuts.
            result.setAlpha(0.3F);
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Packs the whole group (serialized) and also its id, name and colour as separate extras. It
     * adds the list size, which is 0 for a null list, and the index from
     * ListFavoritesActivity.getLastListIndex, then targets the given activity class.
     */
    private Intent getExtraIntent(final Group group, List<Template> templates, Class<?> action, final Context context){
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_key_selected_group", group);
        bundle.putLong("extra_key_selected_group_id", group.getId());
        bundle.putString("extra_key_selected_group_name", group.getName());
        bundle.putString("extra_key_selected_group_color", group.getColor());

        bundle.putInt("extra_list_size", templates!=null ? templates.size() : 0);
        bundle.putLong("extra_list_index", ListFavoritesActivity.getLastListIndex(templates));

        Intent intent = new Intent(context, action);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * Square frame itemDimension pixels on each side that centres the icon.
     */
    class AppView extends RelativeLayout {
        public AppView(Context context) {
            super(context);

            setLayoutParams(new ViewGroup.LayoutParams(itemDimension, itemDimension));
            setGravity(Gravity.CENTER);
        }
    }


    /**
     * RelativeLayout params with CENTER_IN_PARENT are used because the icon's parent is an
     * AppView.
     */
    class AppIcon extends AppCompatImageView {
        public AppIcon(Context context) {
            super(context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            setLayoutParams(params);
        }
    }


    /**
     * Label kept to one line, capped at textMaxWidth and cut with an ellipsis at the end;
     * setTextSize(12) is in scaled pixels.
     */
    class AppName extends AppCompatTextView {
        public AppName(Context context) {
            super(context);

            this.setPadding(0, textPadding, 0, 0);

            this.setSingleLine(false);
            this.setEllipsize(TextUtils.TruncateAt.END);
            this.setLines(1);
            this.setTextSize(12);

            this.setGravity(Gravity.CENTER);
            this.setTextColor(res.getColor(R.color.colorLabel));

            setLayoutParams(new ViewGroup.LayoutParams(textMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * Stacks the icon frame above the label, centred, with itemPadding on every side.
     */
    class AppLink extends LinearLayout {
        public AppLink(Context context) {
            super(context);

            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER);

            this.setPadding(itemPadding,itemPadding,itemPadding,itemPadding);
        }
    }
}
