/*
 * Shows each AccidentDetail's event title as one line of text in a banner. Item views are plain
 * TextViews built in code, with no layout file, and the holder keeps that same view as its title.
 * onBindView only swaps the text, so the view styling set at creation carries over to every item.
 */
package cn.velvirio.esubao.viewBase.newsListFragmetn;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.velvirio.esubao.R;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class AccidentBannerAdapter extends BannerAdapter<AccidentDetail, AccidentBannerAdapter.TitleHolder> {

    public AccidentBannerAdapter(List<AccidentDetail> datas) {
        super(datas);
    }

    @Override
    public TitleHolder onCreateHolder(ViewGroup viewGroup, int viewType) {
        TextView textView = new TextView(viewGroup.getContext());
        // Fills the whole banner page; a long title stays on one line and ends with an ellipsis.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(1);

        //  这里取色
        textView.setTextColor(viewGroup.getContext().getColor(R.color.text_hint_black));
        // The int overload takes scaled pixels (sp).
        textView.setTextSize(16);

        return new TitleHolder(textView);
    }

    @Override
    public void onBindView(TitleHolder holder, AccidentDetail data, int position, int size) {
        holder.title.setText(data.getEventTitle());
    }

    public class TitleHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public TitleHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateHolder only ever passes a TextView.
            title = (TextView) itemView;
        }
    }

}
