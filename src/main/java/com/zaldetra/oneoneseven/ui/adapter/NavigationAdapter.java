/*
 * Backs a navigation list whose items can be hidden, where items with a null title render as
 * dividers. Positions count only visible items, and getItem maps a visible position to its index
 * in the full list by skipping hidden ones. selectItem records a selected id and refreshes, so
 * that row's title and icon are tinted with the primary color and the rest with the normal text
 * color. setItemVisible changes visibility without notifying, so the list shows it on its next
 * refresh.
 */
package com.zaldetra.oneoneseven.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.ui.drawable.TintedBitmapDrawable;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;

    private LayoutInflater inflater;
    private final List<Item> items;
    private Resources res;

    private final int colorNormal;
    private final int colorSelected;

    /**
     * -1 means no row is drawn as selected until selectItem finds a matching id.
     */
    private int selectedItemId = -1;

    public NavigationAdapter(Context context,List<Item> navigationItems) {
        this.inflater = LayoutInflater.from(context);
        this.res = context.getResources();
        this.items = navigationItems;
        colorNormal  = context.getResources().getColor(R.color.text_primary);
        colorSelected  = context.getResources().getColor(R.color.primary);
    }


    @Override
    public int getCount() {
        // Counts visible items only, so hidden items take no position.
        int count = 0;
        for(Item item : items){
            if(item.visible)
                count++;
        }
        return count;
    }

    @Override
    public NavigationAdapter.Item getItem(int position) {
        // Trace with [A visible, B hidden, C visible] and position 1: B's index 1 <= 1 + 0, so
        // hiddenCount becomes 1 and C at index 2 is returned.
        int hiddenCount = 0;
        for(Item item : items){
            if(!item.visible){
                // Hidden items up to the target slot shift it further down the list
                if(items.indexOf(item) <= position + hiddenCount){
                    hiddenCount++;
                }

            }
        }

        return items.get(position+hiddenCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = getItem(position);
        // Dividers and the collection item cannot be clicked.
        return item.title != null && item.id != R.id.navigation_item_collection;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep item rows and dividers from being recycled into each other.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).title != null ? TYPE_ITEM : TYPE_DIVIDER;
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        // Item rows reuse convertView, while dividers are inflated fresh on each call.
        if (getItemViewType(position) == TYPE_ITEM) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_navigation, parent, false);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_navigation_item_title);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_navigation_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item item = getItem(position);
            holder.tvTitle.setText(item.title);

            // A new tinted icon is built on every bind, in the selected or normal color.
            if(item.id == selectedItemId){
                holder.tvTitle.setTextColor(colorSelected);
                holder.ivIcon.setImageDrawable(new TintedBitmapDrawable(res,item.iconRes,colorSelected));
            }else{
                holder.tvTitle.setTextColor(colorNormal);
                holder.ivIcon.setImageDrawable(new TintedBitmapDrawable(res,item.iconRes,colorNormal));
            }
        } else {
            convertView = inflater.inflate(R.layout.item_divider, parent, false);
        }
        return convertView;
    }

    /**
     * An id that no item has leaves the selection unchanged and triggers no refresh.
     */
    public void selectItem(int id){
        for(Item item : items){
            if(item.id == id){
                selectedItemId = id;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * No refresh here, and a missing id is ignored.
     */
    public void setItemVisible(int id,boolean visible){
        for(Item item : items){
            if(item.id == id){
                item.visible = visible;
                break;
            }
        }
    }

    /**
     * Maps a visible position to the menu id of the item shown there.
     */
    public int getMenuId(int position){
        return getItem(position).id;
    }

    private static class ViewHolder {
        public TextView tvTitle;
        public ImageView ivIcon;
    }

    /**
     * A null title makes the item a divider; items start visible.
     */
    public static class Item {

        public String title;
        public int iconRes;
        public int id;
        public boolean visible = true;

        public Item(String title,int iconRes,int id){
            this.title = title;
            this.iconRes = iconRes;
            this.id = id;
        }

    }

}
