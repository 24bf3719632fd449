/*
 * Binds one row per file item and sets only the name text, using the list handed to the
 * constructor.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.FileItem;

import java.util.List;

/**
 * Files attached to a session, listed by name.
 */
public class DocumentsAdapter extends ImmutableListCustomViewAdapter<FileItem, DocumentsAdapter.ViewHolder> {

    /**
     * The base adapter keeps the given list as is, and swap replaces it as a whole.
     */
    public DocumentsAdapter(Context context, List<FileItem> files) {
        super(context, R.layout.adapter_item_document, files, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, FileItem item, int position, View convertView, ViewGroup parent) {
        holder.name.setText(item.name);
    }

    public static class ViewHolder {
        @InjectView(R.id.name_text_view)
        TextView name;
    }
}
