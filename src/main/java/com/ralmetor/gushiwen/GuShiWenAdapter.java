/*
 * Binds each GuShiWen item to a row inflated from one item layout, showing its name, a
 * "dynasty·author" line and its content rendered from HTML. getView reuses a recycled row when the
 * list passes one in and reads back the view references cached in a ViewHolder on the row's tag,
 * so only newly inflated rows pay for the findViewById lookups.
 */
package com.ralmetor.gushiwen;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class GuShiWenAdapter extends ArrayAdapter<GuShiWen>
{
    /**
     * Layout id handed to the superclass and reused by getView whenever it has to inflate a new
     * row.
     */
    private int resource;

    public GuShiWenAdapter(@NonNull Context context,@NonNull List<GuShiWen> objects) {
        this(context, R.layout.item_gushiwen, objects);
    }

    private GuShiWenAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<GuShiWen> objects) {
        super(context, resource, objects);
        this.resource = resource;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        GuShiWen guShiWen = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the root layout parameters declared in the item
            // layout are not applied to the row.
            view = LayoutInflater.from(getContext()).inflate(resource, null);
            viewHolder = new ViewHolder(view);
            // The holder is stored on the row so a later call that receives this view as
            // convertView can read it back in the else branch.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvName.setText(guShiWen.getName());
        // Joins the two fields with a middle dot; for example dynasty "A" and author "B" give
        // "A·B".
        viewHolder.tvAuthor.setText(guShiWen.getDynasty() + "·" +guShiWen.getAuthor());
        // The content holds HTML markup taken from the parsed page, so it is converted to styled
        // text rather than shown raw.
        viewHolder.tvContent.setText(Html.fromHtml(guShiWen.getContent()));
        return view;
    }

    /**
     * Holds the three TextViews of one row so they are looked up once per inflated view.
     */
    private class ViewHolder
    {
        TextView tvName;
        TextView tvAuthor;
        TextView tvContent;

        public ViewHolder(View view) {
            tvName = view.findViewById(R.id.item_tv_name);
            tvAuthor = view.findViewById(R.id.item_tv_author);
            tvContent = view.findViewById(R.id.item_tv_content);
        }
    }
}
