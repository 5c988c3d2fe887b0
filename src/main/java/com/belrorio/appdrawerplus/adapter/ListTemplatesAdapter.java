/*
 * Binds a list of Template rows to recycled list_item_template views, showing each row's one-based
 * position, app name, package name, app icon and a status icon, all styled by status (1 is bold,
 * enabled colour and full alpha; any other value is dimmed). Each row's installed-app info is
 * looked up through PackageManager, and a missing package falls back to the stored package name
 * and a block icon. Row binding and the sort button both read static fields of
 * ListFavoritesActivity: sortingContext shows the button, and two taps fill templateToMove and
 * then templateToReorder, each sending a broadcast.
 */
package com.belrorio.appdrawerplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.appdrawerplus.ListFavoritesActivity;
import com.belrorio.appdrawerplus.R;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.Constants;
import com.belrorio.appdrawerplus.util.Globals;

import java.util.List;

/**
 * Adapter over a caller-supplied list; it keeps the list reference it is given, so the list must
 * not change behind the adapter without a refresh of the list view.
 */
public class ListTemplatesAdapter extends BaseAdapter {

    public static final String TAG = ListTemplatesAdapter.class.getSimpleName();

    private List<Template> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources res;
    PackageManager pm;

    /**
     * Resource ids of the status icons, resolved once by name in the constructor; getIdentifier
     * yields 0 when a name is not found.
     */
    int icon_disabled;
    int icon_enabled;

    public ListTemplatesAdapter(Context context, List<Template> items) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();

        pm = mContext.getPackageManager();

        // The fully qualified "package:type/name" form carries type and package in the string, so
        // both other arguments are null.
        icon_disabled = res.getIdentifier("com.belrorio.appdrawerplus:mipmap/ic_block_white_18dp", null, null);
        icon_enabled = res.getIdentifier("com.belrorio.appdrawerplus:mipmap/ic_check_white_18dp", null, null);
    }

    @Override
    public int getCount() {
        // A null or empty list reports zero rows, so getView is never asked to bind one.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Template getItem(int position) {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by the template's database _id rather than their position; position
        // is used only when there is no list.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position).get_id() : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final ViewHolder holder;
            // View holder pattern: child views are looked up once per inflated row and cached in
            // its tag, then reused when the row is recycled.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_template, parent, false);
                holder = new ViewHolder();
                holder.order = convertView.findViewById(R.id.order);
                holder.name = convertView.findViewById(R.id.name);
                holder.packageName = convertView.findViewById(R.id.packageName);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.status = convertView.findViewById(R.id.status);
                holder.indicator = convertView.findViewById(R.id.indicator);
                holder.sort = convertView.findViewById(R.id.sort);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Template item = getItem(position);
            if (item != null) {
                // The template records the position it is shown at.
                item.setPosition(position);

                holder.order.setText(String.valueOf(position + 1));

                ApplicationInfo ai = null;
                // Throws when the package is not installed, leaving ai null, which selects the
                // fallback display below.
                try {
                    ai = pm.getApplicationInfo(item.getPackage_name(), 0);
                    pm.getApplicationLabel(ai);
                } catch (Exception e) {
                }

                holder.name.setText(item.getApp_name());
                holder.name.setTextColor(getNameTextColor(item.getStatus(), mContext));

                // Status 1 means enabled; any other value, including 0, is drawn as disabled.
                holder.name.setTypeface(item.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                // No installed app: show the package name stored in the template and a block icon
                // in place of the app icon.
                if (ai == null) {
                    holder.packageName.setText(item.getPackage_name());

                    holder.icon.setImageResource(res.getIdentifier("ic_block_white_48dp", "mipmap", mContext.getPackageName()));
                } else {
                    holder.packageName.setText(ai.packageName);

                    try {
                        holder.icon.setImageDrawable(pm.getApplicationIcon(ai.packageName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                holder.icon.setAlpha(item.getStatus() == 1 ? Constants.ALPHA_ENABLED : Constants.ALPHA_DISABLED);

                holder.packageName.setTextColor(getPackageNameTextColor(item.getStatus(), mContext));

                holder.status.setImageResource(item.getStatus() == 1 ? icon_enabled : icon_disabled);

                // A new listener is attached on every bind because a recycled row may now show a
                // different template.
                holder.sort.setOnClickListener(new SortListener(item));

                holder.sort.setVisibility(ListFavoritesActivity.sortingContext ? View.VISIBLE : View.GONE);

                if(ListFavoritesActivity.sortingContext) {
                    int buttonBackground;
                    // Matched by _id rather than object identity, so the chosen row is still amber
                    // after the list is reloaded with new Template objects.
                    if (ListFavoritesActivity.templateToMove != null && ListFavoritesActivity.templateToMove.get_id() == item.get_id()) {
                        buttonBackground = res.getIdentifier("amber_500_circle_drawable", "drawable", mContext.getPackageName());
                    } else {
                        buttonBackground = res.getIdentifier("blue_500_circle_drawable", "drawable", mContext.getPackageName());
                    }
                    holder.sort.setBackgroundResource(buttonBackground);

                    holder.sort.setImageResource(res.getIdentifier("ic_unfold_more_white_18dp", "mipmap", mContext.getPackageName()));
                } else {
                    holder.sort.setBackgroundResource(res.getIdentifier("blue_500_circle_drawable", "drawable", mContext.getPackageName()));
                    holder.sort.setImageResource(android.R.color.transparent);
                }
                // A focusable button inside a ListView row would take focus from the row, so it is
                // turned off to keep row item clicks working.
                holder.sort.setFocusable(false);
            }

        } catch (Exception e) {
            // Any failure while binding is only logged; the possibly half-bound view is still
            // returned.
            e.printStackTrace();
        }

        return convertView;
    }

    class ViewHolder {
        private TextView order;
        private TextView name;
        private TextView packageName;
        private ImageView icon;
        private ImageView status;
        private ImageView indicator;
        private ImageButton sort;
    }

    /**
     * Two-step reorder selection: the first tap picks the template to move, and a tap on a
     * different row picks where it goes.
     */
    private final class SortListener implements View.OnClickListener {
        private final Template template;

        private SortListener(Template template) {
            this.template = template;
        }

        @Override
        public void onClick(View view) {
            // Taps outside sorting mode do nothing.
            if (view.getId() == R.id.sort && ListFavoritesActivity.sortingContext) {
                if (ListFavoritesActivity.templateToMove == null) {
                    // First tap: no template is being moved yet, so this row becomes it and the
                    // activity is told through a broadcast.
                    ListFavoritesActivity.templateToMove = this.template;

                    Intent intent = new Intent();
                    intent.setAction("com.belrorio.appdrawerplus.TEMPLATE_TO_MOVE_SELECTED");
                    mContext.sendBroadcast(intent);
                } else {
                    // Second tap: while a target is already set, further taps are ignored; tapping
                    // the same template again only shows a toast asking for a different position.
                    if (ListFavoritesActivity.templateToReorder == null) {
                        if (this.template.get_id() != ListFavoritesActivity.templateToMove.get_id()) {
                            ListFavoritesActivity.templateToReorder = this.template;

                            Intent intent = new Intent();
                            intent.setAction("com.belrorio.appdrawerplus.TEMPLATES_SORTING_CHANGED");
                            mContext.sendBroadcast(intent);
                        } else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }
                }
            }
        }
    }

    public List<Template> getItems() {
        return mItems;
    }

    public void setItems(List<Template> mItems) {
        this.mItems = mItems;
    }

    /**
     * Status 0 gives colorLabel and any other status colorLabelResult; if the lookup throws, 0 is
     * returned.
     */
    public int getNameTextColor(int status, Context context) {
        int color = 0;
        try {
            color = (status == 0) ? res.getColor(R.color.colorLabel) : res.getColor(R.color.colorLabelResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Same status rule as the name colour, with colorLabelSecondary for status 0.
     */
    public int getPackageNameTextColor(int status, Context context) {
        int color = 0;
        try {
            color = (status == 0) ? res.getColor(R.color.colorLabelSecondary) : res.getColor(R.color.colorLabelResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }
}
