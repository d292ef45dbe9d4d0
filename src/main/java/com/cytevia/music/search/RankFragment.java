/*
 * Shows a grid of ten chart covers and opens a RankDetailFragment for the tapped chart through the
 * host callback. The grid items are built in onFirstVisible, so the grid has an adapter only after
 * the page first becomes visible while added. The column count is re-read from resources whenever
 * the configuration changes.
 */
package com.cytevia.music.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.cytevia.music.R;
import com.cytevia.music.view.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐排行榜
 */
public final class RankFragment extends MusicReloadFragment {
    private GridView rankGrid;
    private RankAdapter rankAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.main_rank, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rankGrid = (GridView) view.findViewById(R.id.ranking);
        rankGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RankDetailFragment fragment = new RankDetailFragment();

                // The grid has no items until onFirstVisible sets rankAdapter, so it is non-null
                // whenever a tap arrives.
                RankItem rankItem = (RankItem) rankAdapter.getItem(position);
                Bundle args = new Bundle();
                // These keys must match what RankDetailFragment reads in initArguments: "bill_id"
                // and "name".
                args.putInt("bill_id", rankItem.billId);
                args.putString("name", rankItem.name);

                fragment.setArguments(args);
                notifyFragmentChanged(fragment);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rankGrid.setNumColumns(getResources().getInteger(R.integer.numColumns));
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        // coverRes, billIds and names are parallel by index, e.g. index 2 pairs rank_8 with bill 8
        // and "Billboard"; the loop's fixed count of 10 must match all three lengths.
        int[] coverRes = new int[]{
                R.drawable.rank_1,  //新歌榜
                R.drawable.rank_2,
                R.drawable.rank_8,
                R.drawable.rank_21,
                R.drawable.rank_20,
                R.drawable.rank_14,
                R.drawable.rank_23,
                R.drawable.rank_25,
                R.drawable.rank_22,
                R.drawable.rank_11
        };
        // Each id becomes the type parameter of the detail page's chart request.
        int[] billIds = new int[]{1, 2, 8, 21, 20, 14, 23, 25, 22, 11};
        String[] names = new String[]{"新歌", "热歌", "Billboard", "欧美", "华语", "影视", "情歌", "网络", "经典歌曲", "摇滚"};

        List<RankItem> rankItems = new ArrayList<>(10);
        for (int i = 0; i < 10; i++) {
            RankItem rankItem = new RankItem();
            rankItem.coverRes = coverRes[i];
            rankItem.billId = billIds[i];
            rankItem.name = names[i];
            rankItems.add(rankItem);
        }
        // A new adapter is made on every call, but loaded lets onFirstVisible run only once per
        // instance.
        rankAdapter = new RankAdapter(getContext());
        rankAdapter.addAll(rankItems);
        rankGrid.setAdapter(rankAdapter);
    }

    final class RankAdapter extends ArrayAdapter<RankItem> {
        RankAdapter(Context context) {
            // No item layout resource is given, because getView inflates its own layout and never
            // falls back to ArrayAdapter's default view.
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankViewHolder holder;
            View view;
            if (convertView == null) {
                view = View.inflate(getContext(), R.layout.rank_gridview_item, null);
                holder = new RankViewHolder();
                holder.coverView = (AsyncImageView) view.findViewById(R.id.rank_pic);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RankViewHolder) view.getTag();
            }

            RankItem rankItem = getItem(position);
            // Only the cover is drawn in the grid; the name is used as the detail page's toolbar
            // title.
            holder.coverView.loadImage(AsyncImageView.toDrawableUri(rankItem.coverRes));

            return view;
        }
    }

    static final class RankViewHolder {
        AsyncImageView coverView;
    }

    static final class RankItem {
        int coverRes;
        int billId;
        String name;
    }
}
