/*
 * Feeds a RecyclerView with document page bitmaps, one row per bitmap, reusing inflated
 * row_doc_preview views through ItemViewHolder. Binding sets the image, sends taps to the
 * PrintActivityManager's docPreviewTapped, and sizes each image view as a portrait or landscape
 * box based on the bitmap width. The item at index 5 is blurred or dimmed and shows its overlay.
 * Every bind first resets those effects because holders are recycled between positions.
 */
package com.prilavio.vpsxprint.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxFormat;

import java.util.List;

public class DocPreviewAdapter extends
        RecyclerView.Adapter<DocPreviewAdapter.ItemViewHolder> {

    /**
     * Looks up the three row views once per inflated row, so binding needs no further findViewById
     * calls.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ImageView itemImage;
        ImageView itemImageOverlay;

        ItemViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.layout);
            itemImage = view.findViewById(R.id.page);
            itemImageOverlay = view.findViewById(R.id.page_overlay);
        }
    }

    Context mContext;
    List<Bitmap> mItemList;
    PrintActivityManager manager;

    DocPreviewAdapter(Context context, PrintActivityManager manager, List<Bitmap> itemList) {
        mContext = context;
        this.manager = manager;
        mItemList = itemList;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @NonNull
    @Override
    public DocPreviewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_doc_preview, parent, false);

        return new DocPreviewAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Bitmap bitmap = mItemList.get(position);
        holder.itemImage.setImageBitmap(bitmap);
        holder.itemImage.setOnClickListener(v -> {
            manager.docPreviewTapped();
        });
        // Holders are recycled, so a holder that last showed index 5 would carry its overlay,
        // dimming and blur onto another page; these resets must run before the index-5 check.
        holder.itemImageOverlay.setVisibility(View.GONE);
        holder.itemImage.setAlpha(1.0F);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            holder.itemImage.setRenderEffect(null);
        }

        if (position == 5) {
            // Display page image with blur effect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                float radius = 5;

                // If building or applying the blur throws, the page falls back to 30% opacity, the
                // same look used below API 31 (Android 12), where RenderEffect is unavailable.
                try {
                    holder.itemImage.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL));
                } catch (Exception e) {
                    holder.itemImage.setAlpha(0.3f);
                }
            } else {
                holder.itemImage.setAlpha(0.3f);
            }

            holder.itemImageOverlay.setVisibility(View.VISIBLE);
        }

        // The default box is 150 wide by 200 tall, a portrait shape.
        holder.itemImage.getLayoutParams().width = (int)VxFormat.convertDpToPixels(this.mContext, 150);
        holder.itemImage.getLayoutParams().height = (int)VxFormat.convertDpToPixels(this.mContext, 200);

        // Bitmaps at least as wide as the converted 792 value swap to a 200 by 150 box. For
        // example, if that conversion returns 1584, a 1700-pixel-wide page gets the landscape box
        // and a 1200-pixel-wide page keeps the portrait one.
        if (bitmap.getWidth() >= (int)VxFormat.convertDpToPixels(mContext, 792)) {
            holder.itemImage.getLayoutParams().width = (int)VxFormat.convertDpToPixels(this.mContext, 200);
            holder.itemImage.getLayoutParams().height = (int)VxFormat.convertDpToPixels(this.mContext, 150);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
